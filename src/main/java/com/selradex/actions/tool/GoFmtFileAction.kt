package com.selradex.actions.tool

import com.selradex.util.GoExecutor
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Runs `go fmt` once per directory of the files, as it takes files of one directory; open documents are patched, so it can be undone. */
open class GoFmtFileAction : GoExternalToolsAction() {
  override fun isUndoTransparentAction(): Boolean = true

  override fun runTool(files: Collection<VirtualFile>, module: Module?, project: Project, title: String): Boolean =
    files.groupBy { it.parent }.values.map { super.runTool(it, module, project, title) }.all { it }

  override fun createExecutor(project: Project, module: Module?, files: Collection<VirtualFile>,
                              toolExecutionTitle: String, vararg arguments: String): GoExecutor =
    GoExecutor.`in`(project, module)
      .withPresentableName(toolExecutionTitle)
      .withWorkDirectory(getFirstParentPath(files))
      .withParameters("fmt", *arguments)
}
