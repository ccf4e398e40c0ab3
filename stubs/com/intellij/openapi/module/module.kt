// Stand-in for the IDE platform's API, written for this project: modules.
package com.intellij.openapi.module

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.*
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*

interface Module : ComponentManager {
  val name: String
  val project: Project
}

class ModuleManager(val modules: Array<Module>) {
  companion object {
    /**
     * A new one-module manager per call; the platform keeps one manager per project.
     */
    @JvmStatic fun getInstance(project: Project) = ModuleManager(arrayOf((project as ProjectImpl).module))
  }
}

object ModuleUtilCore {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project) =
    ModuleManager.getInstance(project).modules.firstOrNull { ModuleRootManager.getInstance(it).fileIndex.isInContent(file) }
  @JvmStatic fun findModuleForPsiElement(element: PsiElement) =
    ((element as? PsiFileSystemItem) ?: element.containingFile)?.let { findModuleForFile(it.virtualFile, element.project) }
}
