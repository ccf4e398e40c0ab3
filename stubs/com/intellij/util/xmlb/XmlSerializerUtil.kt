// Stand-in for the IDE platform's API, written for this project: copying beans.
package com.intellij.util.xmlb

object XmlSerializerUtil {
  /** Copies every non-static field, private ones and those of superclasses too. */
  @JvmStatic fun <T : Any> copyBean(from: T, to: T) = generateSequence<Class<*>>(from.javaClass) { it.superclass }
    .flatMap { it.declaredFields.asSequence() }.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
    .forEach { it.isAccessible = true; it.set(to, it.get(from)) }
}
