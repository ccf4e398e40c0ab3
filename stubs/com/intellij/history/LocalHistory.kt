// Stand-in for the IDE platform's API, written for this project: local history, which keeps its labels.
package com.intellij.history

import com.intellij.openapi.project.Project

class Label(val name: String)

object LocalHistory {
  val labels = java.util.concurrent.CopyOnWriteArrayList<String>()
  @JvmStatic fun getInstance() = this
  fun putSystemLabel(project: Project?, name: String) = Label(name).also { labels += name }
}
