// Stand-in for the IDE platform's API, written for this project: projects: a directory with one module.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.*
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.*

interface Project : ComponentManager {
  val name: String
  val basePath: String?
}

interface DumbAware

abstract class DumbAwareAction @JvmOverloads constructor(text: String? = null) : AnAction(text), DumbAware

internal class ProjectImpl(dir: VirtualFile) : ComponentManagerImpl("project"), Project {
  override val name = dir.name
  override val basePath = dir.path
  val module = ModuleImpl(this, dir).also { Disposer.register(this, it) }
}

internal class ModuleImpl(override val project: Project, val contentRoot: VirtualFile) : ComponentManagerImpl("module"), Module {
  override val name = contentRoot.name
}

object ProjectManager {
  @JvmStatic fun getInstance() = this
  fun loadAndOpenProject(path: String): Project? = LocalFileSystem.findFileByPath(path)?.takeIf { it.isDirectory }?.let(::ProjectImpl)
  /**
   * Always returns true here, while the platform returns false when the close is cancelled.
   */
  fun closeAndDispose(project: Project) = true.also { Disposer.dispose(project) }
}
