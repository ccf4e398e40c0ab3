/*
 * Tests the go.mod code vision that links to a Go release's notes, and the tracker that decides
 * how long it shows after a version upgrade. gp is created with each test instance and closed
 * after each test; its root go.mod says go 1.27 and a/go.mod says go 1.26.
 */
package com.selradex.vgo.mod.codeInsight.modernizer

import com.intellij.codeInsight.codeVision.ui.model.CodeVisionPredefinedActionEntry
import com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry
import com.intellij.codeInsight.hints.codeVision.DaemonBoundCodeVisionProvider
import com.intellij.codeInsight.hints.settings.language.INLAY_SETTINGS_EDITOR
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiManager
import com.selradex.GoProject
import com.selradex.statistics.GoSyntaxUpdateUsageCollector
import com.selradex.vgo.mod.codeInsight.modernizer.VgoModernizerVersionTracker.*
import com.selradex.vgo.mod.psi.VgoFile
import java.util.concurrent.TimeUnit
import kotlin.test.*

class VgoModernizerTest {
  private val gp = GoProject(mapOf("go.mod" to "module m\n\ngo 1.27\n", "a/go.mod" to "module a\ngo 1.26\n"))

  @AfterTest
  fun close() = gp.close()

  private fun psi(path: String) = PsiManager.getInstance(gp.project).findFile(gp.file(path))!!

  @Test
  fun whatsNewHint() {
    val provider = ExtensionPointName<DaemonBoundCodeVisionProvider>("com.intellij.codeInsight.daemonBoundCodeVisionProvider")
      .extensionList.single()
    fun hints(path: String) = EditorImpl(FileDocumentManager.getInstance().getDocument(gp.file(path))!!, gp.project)
      .let { it to provider.computeForEditor(it, psi(path)) }
    val (editor, list) = hints("go.mod")
    val (range, entry) = list.single()
    // The hint's range covers the text of the go directive.
    assertEquals("go 1.27", range.substring(editor.document.text))
    assertEquals("What's New in Go 1.27", (entry as TextCodeVisionEntry).text)
    // a/go.mod, at go 1.26, gets no hint.
    assertEquals(emptyList(), hints("a/go.mod").second)

    val events = GoSyntaxUpdateUsageCollector.getGroup().loggedEvents
    val before = events.toList()
    BrowserUtil.browsedUrls.clear()
    (entry as CodeVisionPredefinedActionEntry).onClick(editor)
    val preview = DocumentImpl("").apply { putUserData(INLAY_SETTINGS_EDITOR, true) }
    entry.onClick(EditorImpl(preview, gp.project))
    assertEquals(listOf("https://tip.golang.org/doc/go1.27"), BrowserUtil.browsedUrls)
    assertEquals(before + "whats.new.code.vision.clicked", events)
  }

  @Test
  fun thirtyDayWindow() {
    val file = psi("go.mod") as VgoFile
    val t = VgoModernizerVersionTracker.getInstance(gp.project)
    fun shows(days: Long, version: String = "1.27"): Boolean {
      val ts = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)
      // Each call replaces the tracker state with one upgrade, to the given version, made the
      // given number of days ago.
      t.loadState(State().apply { upgrades[file.virtualFile.path] = VersionUpgradeInfo(version, ts) })
      return t.shouldShowUI(file)
    }
    // The UI shows for an upgrade to the file's version made less than 30 days ago, and stops at
    // 30 days. A record naming another version still shows at 30 days.
    assertTrue(shows(29))
    assertTrue(shows(30, "1.26"))
    assertFalse(shows(30))
    assertTrue(shows(1))
    // dismissUI hides it even inside the window.
    t.dismissUI(file)
    assertFalse(t.shouldShowUI(file))
  }
}
