/*
 * Tests module Go settings: the cached target system and what replaces it, the Go support checkbox
 * dialog and the listener events these fire. It also covers which files a build target allows, SDK
 * version parsing and GOEXPERIMENT merging.
 */
package com.selradex.project

import com.intellij.psi.PsiManager
import com.intellij.util.ThreeState
import com.selradex.GOROOT
import com.selradex.GoProject
import com.selradex.configuration.GoModuleSettingsConfigurable
import com.selradex.psi.impl.GoPsiImplUtil
import com.selradex.sdk.GoSdk
import com.selradex.sdk.GoSdkService
import com.selradex.sdk.GoSdkUtil
import com.selradex.util.GoExecutor
import com.selradex.util.GoUtil
import javax.swing.JCheckBox
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class GoModuleSettingsTest {
  @Test
  fun `support, build target, target system and dialog`() = GoProject(trusted = false).use { p ->
    val settings = GoModuleSettings.getInstance(p.module)
    val events = mutableListOf<String>()
    p.project.messageBus.connect(p.project).apply {
      subscribe(GoModuleSettings.GO_SUPPORT_TOPIC, GoModuleSettings.GoSupportListener { _, _ -> events += "support" })
      subscribe(GoModuleSettings.BUILD_TARGET_TOPIC, GoModuleSettings.BuildTargetListener { _, _ -> events += "target" })
    }
    // With no SDK and default settings, the target is the host OS and arch with no compiler and
    // cgo on.
    val t = settings.targetSystem
    assertEquals(listOf(GoUtil.systemOS(), GoUtil.systemArch(), null), listOf(t.os, t.arch, t.compiler))
    assertEquals(ThreeState.YES, t.cgo)
    // The target is cached until something it depends on changes, as the SDK change below shows.
    assertSame(t, settings.targetSystem)
    GoSdkService.getInstance(p.project).setSdk(GoSdk("file://$GOROOT"))
    val t2 = settings.targetSystem
    assertNotSame(t, t2)
    settings.buildTargetSettings = GoBuildTargetSettings().apply { os = "windows"; compiler = "gc" }
    val t3 = settings.targetSystem
    assertNotSame(t2, t3)
    // Setting only os and compiler keeps the host arch, and cgo comes out NO for this target.
    assertEquals(listOf("windows", GoUtil.systemArch(), "gc"), listOf(t3.os, t3.arch, t3.compiler))
    assertEquals(ThreeState.NO, t3.cgo)
    val dialog = GoModuleSettingsConfigurable(p.module, false)
    val box = dialog.createComponent() as JCheckBox
    assertTrue(box.isSelected)
    box.isSelected = false
    assertTrue(dialog.isModified())
    dialog.apply()
    assertFalse(settings.isGoSupportEnabled)
    assertFalse(dialog.isModified())
    settings.isGoSupportEnabled = true
    dialog.reset()
    assertTrue(box.isSelected)
    // Only the build target change and the two support toggles publish events; setting the SDK
    // published none here.
    assertEquals(listOf("target", "support", "support"), events)
  }

  @Test
  fun `files allowed for the target, sdk versions, experiments`() = GoProject(mapOf(
    "w_windows.go" to "package a\n", "l_linux_amd64_test.go" to "package a\n", "x_arm64.go" to "package a\n",
    "b.go" to "//go:build (linux || darwin) && amd64 && cgo\n\npackage a\n", "n.go" to "//go:build !linux\n\npackage a\n",
    "p.go" to "// +build linux,!cgo\n\npackage a\n", "c.go" to "package a\n\nimport \"C\"\n",
  ), trusted = false).use { p ->
    val names = listOf("w_windows.go", "l_linux_amd64_test.go", "x_arm64.go", "b.go", "n.go", "p.go", "c.go")
    val files = names.map { PsiManager.getInstance(p.project).findFile(p.file(it))!! }
    fun allowed() = files.filter { GoPsiImplUtil.allowed(it, null, p.module) }.map { it.name }
    // On the host target only the linux amd64 test file, the tag line needing cgo and the cgo file
    // pass, so this expects a linux amd64 host with cgo.
    assertEquals(listOf("l_linux_amd64_test.go", "b.go", "c.go"), allowed())
    GoModuleSettings.getInstance(p.module).buildTargetSettings = GoBuildTargetSettings().apply { os = "windows"; arch = "arm64" }
    // For windows arm64, c.go, which imports C, drops out; file name suffixes and !linux decide
    // the rest.
    assertEquals(listOf("w_windows.go", "x_arm64.go", "n.go"), allowed())
    // With no module given, even the windows-only file is allowed.
    assertTrue(GoPsiImplUtil.allowed(files[0], null, null))
    // The major version is the first two dot parts, with an optional go prefix and suffixes such
    // as rc1 dropped. Any other prefix, or null, gives null.
    assertEquals(listOf("1.27", "1.27", "1.27", null, null), listOf("1.27.3", "go1.27", "1.27rc1", "x1.27", null).map(GoSdkUtil::getSdkMajorVersion))
    // Experiments are split on commas, trimmed, deduplicated and joined in first-seen order, and
    // empty entries vanish.
    assertEquals("a,b,c", GoExecutor.mergeGoExperiments("a, b", arrayOf("b,c", "")))
  }
}
