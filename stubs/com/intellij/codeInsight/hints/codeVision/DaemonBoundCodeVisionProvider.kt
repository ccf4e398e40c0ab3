// Stand-in for the IDE platform's API, written for this project: a code vision provider computed per file.
package com.intellij.codeInsight.hints.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

interface DaemonBoundCodeVisionProvider {
  val groupId: String
  val defaultAnchor: CodeVisionAnchorKind
  val relativeOrderings: List<CodeVisionRelativeOrdering>
  fun computeForEditor(editor: Editor, file: PsiFile): List<Pair<TextRange, CodeVisionEntry>>
}
