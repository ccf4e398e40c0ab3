/*
 * Registers Go as a language file type named "Go" with extension "go" and no icon.
 */
package com.selradex

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object GoFileType : LanguageFileType(GoLanguage) {
  override fun getName() = "Go"
  override fun getDescription() = "Go"
  override fun getDefaultExtension() = "go"
  override fun getIcon(): Icon? = null
}
