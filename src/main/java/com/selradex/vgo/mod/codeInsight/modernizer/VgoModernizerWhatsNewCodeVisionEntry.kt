package com.selradex.vgo.mod.codeInsight.modernizer

import com.selradex.i18n.GoBundle
import com.selradex.statistics.GoSyntaxUpdateUsageCollector
import com.intellij.codeInsight.codeVision.ui.model.CodeVisionPredefinedActionEntry
import com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry
import com.intellij.codeInsight.hints.settings.language.isInlaySettingsEditor
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Code hint entry "What's New in Go 1.N" that opens the internal tab when available,
 * or a web page otherwise. The URL follows the pattern `https://tip.golang.org/doc/go1.27`.
 */
class VgoModernizerWhatsNewCodeVisionEntry(
  private val project: Project,
  private val goVersion: String,
) : TextCodeVisionEntry(
  GoBundle.message("code.vision.modernizer.whats.new.text", goVersion),
  "Go modernizer whats new",
  AllIcons.Ide.External_link_arrow,
  GoBundle.message("code.vision.modernizer.whats.new.text", goVersion),
  GoBundle.message("code.vision.modernizer.whats.new.tooltip", goVersion),
), CodeVisionPredefinedActionEntry {

  override fun onClick(editor: Editor) {
    // Clicks in the inlay settings preview do nothing.
    if (isInlaySettingsEditor(editor)) return
    GoSyntaxUpdateUsageCollector.logWhatsNewCodeVisionClicked()

    // The in-IDE tab is preferred; the web page opens only when no opener is available or it
    // threw.
    if (GoFeaturesTabOpener.openTab(project, goVersion)) return

    // Fallback: open web page
    val url = "https://tip.golang.org/doc/go$goVersion"
    BrowserUtil.browse(url)
  }
}
