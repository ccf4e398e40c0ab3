package com.selradex.actions.tool

import com.selradex.util.GoExecutor
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Runs `go fmt` on the files, in the first file's directory; open documents are patched, so it can be undone. */
open class GoFmtFileAction : GoExternalToolsAction() {
  override fun isUndoTransparentAction(): Boolean = true

  override fun createExecutor(project: Project, module: Module?, files: Collection<VirtualFile>,
                              toolExecutionTitle: String, vararg arguments: String): GoExecutor =
    GoExecutor.`in`(project, module)
      .withPresentableName(toolExecutionTitle)
      .withWorkDirectory(getFirstParentPath(files))
      .withParameters("fmt", *arguments)
}
