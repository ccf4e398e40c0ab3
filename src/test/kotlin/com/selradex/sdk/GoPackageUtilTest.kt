/*
 * Tests package lookup in a module with a plain file, an external test file, a windows-only file
 * and an ignored file. A second project whose module targets windows changes which files count.
 */
package com.selradex.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.ResolveState
import com.selradex.GOROOT
import com.selradex.GoProject
import com.selradex.project.GoBuildTargetSettings
import com.selradex.project.GoModuleSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GoPackageUtilTest {
  @Test
  fun `packages of a directory and of import paths`() = GoProject(mapOf(
    "go.mod" to "module example.com/m\n\ngo 1.19\n", "p/a.go" to "package p\n", "p/a_test.go" to "package p_test\n",
    "p/w_windows.go" to "package pw\n", "p/i.go" to "//go:build ignore\n\npackage p\n",
  ), trusted = false).use { p ->
    GoProject(trusted = false).use { win ->
      val psi = PsiManager.getInstance(p.project)
      val dir = psi.findDirectory(p.file("p"))!!
      val a = psi.findFile(p.file("p/a.go"))!!
      GoModuleSettings.getInstance(win.module).buildTargetSettings = GoBuildTargetSettings().apply { os = "windows" }
      fun names(module: Module?, canonical: Boolean) = GoPackageUtil.getAllPackagesInDirectory(dir, module, canonical)
      // canonical leaves out p_test, and the windows target adds pw.
      assertEquals(setOf("p", "p_test"), names(null, false))
      assertEquals(setOf("p"), names(p.module, true))
      assertEquals(setOf("p", "p_test", "pw"), names(win.module, false))
      assertEquals(setOf("p", "pw"), names(win.module, true))
      // An external test file's canonical package is the package it tests.
      assertEquals("p", GoPackageUtil.findCanonicalPackageName(psi.findFile(p.file("p/a_test.go"))!!))
      assertEquals(listOf("p"), GoPackageUtil.findByImportPath("example.com/m/p", p.project, p.module, null).map { it.name })
      // Standard library import paths resolve under GOROOT/src.
      val fmt = GoPackageUtil.findByImportPath("fmt", p.project, p.module, null).first { it.name == "fmt" }
      assertEquals("$GOROOT/src/fmt", fmt.directory.virtualFile.path)
      assertEquals(p.file("p/a.go"), GoPackageUtil.findFileByImportPath("example.com/m/p/a.go", p.project, p.module))
      val files = mutableListOf<String>()
      // Only a.go is buildable here, and the processor returns true from add so that the walk goes
      // on.
      assertTrue(GoPackageUtil.processBuildableFilesInPackage("example.com/m/p", a, p.module, ResolveState.initial()) { f: PsiFile -> files.add(f.name) })
      assertEquals(listOf("a.go"), files)
      assertEquals("example.com/m/p", GoPackageUtil.findFirstImportPath(dir, false))
      assertFalse(GoPackageUtil.isBuiltinPackage(dir))
      // GOROOT's builtin directory counts as the builtin package.
      assertTrue(GoPackageUtil.isBuiltinPackage(psi.findDirectory(LocalFileSystem.getInstance().findFileByPath("$GOROOT/src/builtin")!!)))
    }
  }
}
