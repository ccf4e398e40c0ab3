// Stand-in for the IDE platform's API, written for this project: sets of files.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope {
  abstract fun contains(file: VirtualFile): Boolean
  companion object {
    private fun of(p: (VirtualFile) -> Boolean) = object : GlobalSearchScope() {
      override fun contains(file: VirtualFile) = p(file)
    }
    @JvmField val EMPTY_SCOPE = of { false }
    @JvmStatic fun union(scopes: Array<GlobalSearchScope>) = of { f -> scopes.any { it.contains(f) } }
    /**
     * This stub ignores project, which the real scope keeps as its project.
     */
    @JvmStatic fun filesScope(project: Project, files: Collection<VirtualFile>) = files.toSet().let { s -> of { it in s } }
  }
}
