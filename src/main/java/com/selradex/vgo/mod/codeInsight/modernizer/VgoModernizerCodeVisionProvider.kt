/*
 * Computes at most one code vision hint for a go.mod file, anchored on the range of its go version
 * directive. A hint appears only if the file declares a go version, that version reduces to a
 * major version with a features page, the editor has a project, and the project's version tracker
 * still allows the UI. Subclasses supply the entry through createEntry, which gets the major
 * version rather than the raw directive value. Every failed check returns an empty list.
 */
package com.selradex.vgo.mod.codeInsight.modernizer

import com.selradex.sdk.GoSdkUtil
import com.selradex.vgo.mod.psi.VgoFile
import com.selradex.vgo.mod.psi.VgoGoVersionDirective
import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.codeInsight.hints.codeVision.DaemonBoundCodeVisionProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Provides a CodeVision entry (code vision hint) for go.mod files,
 * placed at the `go` directive.
 */
abstract class VgoModernizerCodeVisionProvider : DaemonBoundCodeVisionProvider {

  override val groupId: String
    get() = "go.modernizer"

  override val defaultAnchor: CodeVisionAnchorKind
    get() = CodeVisionAnchorKind.Right

  override val relativeOrderings: List<CodeVisionRelativeOrdering>
    get() = emptyList()

  override fun computeForEditor(editor: Editor, file: PsiFile): List<Pair<TextRange, CodeVisionEntry>> {
    if (file !is VgoFile) return emptyList()

    val goVersion = file.goVersion ?: return emptyList()
    val majorVersion = GoSdkUtil.getSdkMajorVersion(goVersion) ?: return emptyList()

    if (!GoFeaturesPages.hasPage(majorVersion)) return emptyList()

    val project = editor.project ?: return emptyList()
    val tracker = VgoModernizerVersionTracker.getInstance(project)
    // This check comes after the cheaper ones because shouldShowUI can write state: for a file
    // with a newly seen major version it records the current time, which starts the tracker's
    // 30-day window.
    if (!tracker.shouldShowUI(file)) return emptyList()

    val goVersionPsi = file.findChildByClass(VgoGoVersionDirective::class.java) ?: return emptyList()
    val range = goVersionPsi.textRange

    val entry = createEntry(file, project, majorVersion)
    return listOf(range to entry)
  }

  protected abstract fun createEntry(file: VgoFile, project: Project, goVersion: String): CodeVisionEntry

}
