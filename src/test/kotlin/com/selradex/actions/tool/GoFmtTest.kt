/*
 * Tests the Go Fmt action and the Go fmt commit check. The action test edits a document without
 * saving it, then runs the action on a Go file in another directory, the edited file and a text
 * file. It checks the editor text, the files on disk, the local history label, undo, and when the
 * action is disabled. Another test drives applyPatch directly with line diffs, and a helper runs
 * the commit check through its checkin handler factory.
 */
package com.selradex.actions.tool

import com.intellij.history.LocalHistory
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.diff.tools.util.text.LineOffsetsUtil
import com.intellij.openapi.vcs.checkin.*
import com.intellij.openapi.vcs.ex.RangesBuilder
import com.intellij.openapi.vfs.VirtualFile
import com.selradex.GoProject
import com.selradex.project.GoModuleSettings
import javax.swing.JCheckBox
import kotlin.io.path.readText
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class GoFmtTest {
  @Test
  fun `action formats selected Go files undoably`() = GoProject(mapOf("a.go" to "package a\nvar  x=1\n", "d/d.go" to "package d\nvar  z=3\n", "b.txt" to "x")).use { p ->
    val action = ActionManager.getInstance().getAction("GoFmtFileAction")!!
    val a = p.file("a.go")
    // The event's data context answers only the project and the selected files, looked up by their
    // data key names.
    fun event(vararg f: VirtualFile) = AnActionEvent({ mapOf("project" to p.project, "virtualFileArray" to f)[it] },
      Presentation().apply { text = action.templatePresentation.text })
    val doc = FileDocumentManager.getInstance().getDocument(a)!!
    // This unsaved line must be formatted too and end up on disk, as the asserts on both the
    // document and a.go show.
    doc.insertString(doc.textLength, "var y  =2\n")
    val e = event(p.file("d/d.go"), a, p.file("b.txt"))
    action.update(e)
    assertTrue(e.presentation.isEnabled)
    action.actionPerformed(e)
    val formatted = "package a\n\nvar x = 1\nvar y = 2\n"
    assertEquals(formatted, doc.text)
    assertEquals(formatted, p.dir.resolve("a.go").readText())
    assertEquals("package d\n\nvar z = 3\n", p.dir.resolve("d/d.go").readText())
    assertEquals("Go Fmt", LocalHistory.labels.last())
    UndoManager.getInstance(p.project).undo()
    // A single undo restores the whole text from before formatting, including the unsaved line.
    assertEquals("package a\nvar  x=1\nvar y  =2\n", doc.text)
    // A selection with no Go file, or a module with Go support turned off, disables the action.
    assertFalse(event(p.file("b.txt")).also(action::update).presentation.isEnabled)
    GoModuleSettings.getInstance(p.module).setGoSupportEnabled(false)
    assertFalse(event(a).also(action::update).presentation.isEnabled)
  }

  @Test
  fun `applyPatch inserts, deletes and modifies with shifted ranges`() {
    // In the first case two lines are inserted after a, so the deletion of c lands two lines lower
    // in the document and e becomes E further down. The other cases append a line and delete the
    // first line.
    listOf("a\nb\nc\nd\ne" to "a\nXyz\nY\nb\nd\nE", "a" to "a\nb", "a\nb" to "b").forEach { (old, new) ->
      val doc = DocumentImpl(old)
      val o1 = LineOffsetsUtil.create(old)
      val o2 = LineOffsetsUtil.create(new)
      GoExternalToolsAction.applyPatch(RangesBuilder.compareLines(old, new, o1, o2), doc, o1, new, o2)
      assertEquals(new, doc.text)
    }
  }

  private fun check(p: GoProject, vararg files: String): Pair<CommitCheck, CommitProblem?> {
    val factory = ExtensionPointName<CheckinHandlerFactory>("com.intellij.checkinHandlerFactory").extensionList.single()
    val h = factory.createHandler(object : CheckinProjectPanel { override val project = p.project }, CommitContext())
    (h.getBeforeCheckinConfigurationPanel()!!.getComponent() as JCheckBox).isSelected = files.isNotEmpty()
    val c = h as CommitCheck
    return c to runBlocking { c.runCheck(CommitInfo(files.map(p::file))) }
  }

  @Test
  fun `commit check formats per directory and reports failures`() {
    GoProject(mapOf("a/a.go" to "package a\nvar  x=1\n", "b/b.go" to "package b\nvar  y=2\n", "c/c.go" to "package c\nfunc {")).use { p ->
      val (c, problem) = check(p, "a/a.go", "b/b.go")
      assertTrue(c.isEnabled())
      assertNull(problem)
      assertEquals("package b\n\nvar y = 2\n", p.dir.resolve("b/b.go").readText())
      assertEquals("package a\n\nvar x = 1\n", p.dir.resolve("a/a.go").readText())
      // c.go does not parse, so the check reports a problem instead of throwing.
      assertEquals("Go fmt failed on the committed files", check(p, "c/c.go").second!!.text)
      assertFalse(check(p).first.isEnabled())
    }
    // Without an SDK, the problem text gives the reason the tool could not start.
    GoProject(mapOf("a.go" to "package a\n"), sdk = false).use { p ->
      val problem = check(p, "a.go").second as GoFmtCheckinFactory.GoFmtCommitProblem
      assertEquals("Go fmt could not start: No Go SDK is set up", problem.text)
    }
  }
}
