// Stand-in for the IDE platform's API, written for this project: tool windows; none is registered here.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindow {
  fun activate(runnable: Runnable?, autoFocusContents: Boolean)
}

object ToolWindowId {
  const val RUN = "Run"
}

object ToolWindowManager {
  @JvmStatic fun getInstance(project: Project) = this
  fun getToolWindow(id: String?): ToolWindow? = null
}
