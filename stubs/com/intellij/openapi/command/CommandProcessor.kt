// Stand-in for the IDE platform's API, written for this project: commands, which record the document's text for undo.
package com.intellij.openapi.command

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

object CommandProcessor {
  @JvmStatic fun getInstance() = this
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?, document: Document?) {
    val before = document?.text
    command.run()
    if (project != null && before != null && document!!.text != before) UndoManager.getInstance(project).done += document to before
  }
}
