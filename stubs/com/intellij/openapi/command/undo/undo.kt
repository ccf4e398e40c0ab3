// Stand-in for the IDE platform's API, written for this project: undo: a document gets its text from before the last command.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.*
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class UndoManager {
  internal val done = java.util.concurrent.CopyOnWriteArrayList<Pair<Document, String>>()
  var isUndoInProgress = false
    private set
  val isRedoInProgress get() = false
  fun undo() {
    val (document, text) = done.removeLastOrNull() ?: return
    isUndoInProgress = true
    try {
      document.setText(text)
    } finally {
      isUndoInProgress = false
    }
  }
  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}

object UndoUtil {
  @JvmStatic fun forceUndoIn(file: VirtualFile, runnable: Runnable) = runnable.run()
}
