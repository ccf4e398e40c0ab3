// Stand-in for the IDE platform's API, written for this project: actions, as plugin.xml registers them.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Lacks the platform's deprecated OLD_EDT value.
 */
enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction @JvmOverloads constructor(text: String? = null) {
  val templatePresentation = Presentation().also { it.text = text }
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

class Presentation {
  var text: String? = null
  var isEnabled = true
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation) {
  val project get() = getData(CommonDataKeys.PROJECT)
  fun <T> getData(key: DataKey<T>) = dataContext.getData(key.name) as T?
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String)

object CommonDataKeys {
  @JvmField val PROJECT = DataKey<Project>("project")
  @JvmField val VIRTUAL_FILE_ARRAY = DataKey<Array<VirtualFile>>("virtualFileArray")
}

/** One instance per id, its text in the template presentation. */
object ActionManager {
  private val actions = HashMap<String, AnAction>()
  @JvmStatic fun getInstance() = this
  @Synchronized fun getAction(id: String) = PluginXml.actions[id]?.let { a ->
    actions.getOrPut(id) { (PluginXml.create(PluginXml.load(a["class"]!!)) as AnAction).apply { a["text"]?.let { templatePresentation.text = it } } }
  }
}
