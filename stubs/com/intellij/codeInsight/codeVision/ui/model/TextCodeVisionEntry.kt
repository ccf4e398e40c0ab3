// Stand-in for the IDE platform's API, written for this project: a text code vision entry and its click.
package com.intellij.codeInsight.codeVision.ui.model

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.openapi.editor.Editor
import javax.swing.Icon

open class TextCodeVisionEntry(val text: String, providerId: String, icon: Icon?, longPresentation: String, tooltip: String) :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip)

interface CodeVisionPredefinedActionEntry {
  fun onClick(editor: Editor)
}
