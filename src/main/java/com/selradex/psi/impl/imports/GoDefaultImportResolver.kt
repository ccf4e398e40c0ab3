/*
 * Collects candidate directories for an import path and turns each one into its Go packages. One
 * candidate is the SDK's src tree, looked up only when a home URL is set. Others come from content
 * roots of Go-enabled modules whose go.mod gives a module path equal to the import path or a
 * prefix of it. Duplicates, non-directories and external test packages are dropped, and an empty
 * result becomes null.
 */
package com.selradex.psi.impl.imports

import com.selradex.psi.impl.GoPackage
import com.selradex.sdk.GoSdkService
import com.selradex.sdk.GoSdkUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.ResolveState

/** Resolves an import path to the SDK's src/<path> and to directories of the project's Go modules (a go.mod at a content root). */
class GoDefaultImportResolver : GoImportResolver {
  override fun resolve(importPath: String, project: Project, module: Module?, resolveState: ResolveState?): Collection<GoPackage>? {
    val dirs = mutableListOf<VirtualFile>()
    val homeUrl = GoSdkService.getInstance(project).getSdk(module).getHomeUrl()
    if (homeUrl.isNotEmpty()) {
      LocalFileSystem.getInstance().findFileByPath(VfsUtilCore.urlToPath(homeUrl))?.findFileByRelativePath("src/$importPath")?.let { dirs += it }
    }
    for (goModule in GoSdkUtil.getGoModules(project)) {
      for (root in ModuleRootManager.getInstance(goModule).contentRoots) {
        // Roots without a go.mod, or whose go.mod yields no path, are skipped.
        val modulePath = root.findChild("go.mod")?.let { GoPackage.goModulePath(it) } ?: continue
        when {
          importPath == modulePath -> dirs += root
          // With module path a/b and import path a/b/c/d, the prefix and its slash are cut,
          // leaving c/d under the root; requiring the slash keeps a/bc from matching.
          importPath.startsWith("$modulePath/") -> root.findFileByRelativePath(importPath.substring(modulePath.length + 1))?.let { dirs += it }
        }
      }
    }
    val psiManager = PsiManager.getInstance(project)
    return dirs.filter { it.isDirectory }.distinct().mapNotNull { psiManager.findDirectory(it) }.flatMap { GoPackage.`in`(it) }
      // an external test package (name_test) cannot be imported
      .filterNot { it.name.endsWith("_test") }.ifEmpty { null }
  }
}
