// Stand-in for the IDE platform's API, written for this project: content roots.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ModuleImpl
import com.intellij.openapi.vfs.*

class ModuleRootManager(module: Module) {
  val contentRoots = arrayOf((module as ModuleImpl).contentRoot)
  val fileIndex = ModuleFileIndex { f -> f != null && contentRoots.any { VfsUtilCore.isAncestor(it, f, false) } }
  companion object {
    @JvmStatic fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

fun interface ModuleFileIndex {
  fun isInContent(file: VirtualFile?): Boolean
}
