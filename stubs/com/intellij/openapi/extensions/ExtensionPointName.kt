// Stand-in for the IDE platform's API, written for this project: extension points, from every META-INF/plugin.xml on the class path.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.rethrowControlFlowException
import java.util.function.Predicate
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.*

class ExtensionPointName<T : Any>(val name: String) {
  // Extensions keep plugin.xml file order, and the order attribute that the platform honours is
  // ignored.
  val extensionList get() = PluginXml.ext(name).map { it.instance as T }
  // A predicate that throws is skipped silently here, while the platform logs the error.
  fun findFirstSafe(predicate: Predicate<T>) = extensionList.firstOrNull {
    try {
      predicate.test(it)
    } catch (e: Exception) {
      rethrowControlFlowException(e)
      false
    }
  }
}

/** Extensions by point (NS.tagName), actions by id. */
internal object PluginXml {
  class Ext(val attrs: Map<String, String>) {
    val instance: Any by lazy {
      val c = load(attrs["implementation"] ?: attrs["implementationClass"] ?: attrs["serviceImplementation"]!!)
      attrs["fieldName"]?.let { c.getField(it).get(null) } ?: create(c)
    }
    fun list(attr: String) = attrs[attr]?.split(';').orEmpty()
  }

  private val loader = Thread.currentThread().contextClassLoader ?: javaClass.classLoader
  private val points = HashMap<String, MutableList<Ext>>()
  val actions = HashMap<String, Map<String, String>>()

  init {
    for (url in loader.getResources("META-INF/plugin.xml")) url.openStream().use { input ->
      val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
      for (x in doc.getElementsByTagName("extensions").elements()) {
        val ns = x.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
        for (e in x.childNodes.elements()) points.getOrPut("$ns.${e.tagName}") { mutableListOf() } += Ext(attrs(e))
      }
      for (a in doc.getElementsByTagName("action").elements()) actions[a.getAttribute("id")] = attrs(a)
    }
  }

  fun ext(point: String): List<Ext> = points[point].orEmpty()
  fun load(name: String): Class<*> = Class.forName(name, true, loader)
  fun create(c: Class<*>): Any = c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  private fun attrs(e: Element) = (0 until e.attributes.length).associate { e.attributes.item(it).run { nodeName to nodeValue } }
  private fun NodeList.elements() = (0 until length).map(::item).filterIsInstance<Element>()
}
