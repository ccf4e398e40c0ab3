/*
 * Defines the go.mod language under the ID vgo, its file type with extension mod and no icon, and
 * a parser definition that wraps each file's view provider in a VgoFile.
 */
package com.selradex.vgo.mod

import com.selradex.vgo.mod.psi.VgoFile
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.FileViewProvider
import javax.swing.Icon

/** The language of go.mod files. */
object VgoLanguage : Language("vgo")

object VgoFileType : LanguageFileType(VgoLanguage) {
  override fun getName() = "go.mod"
  override fun getDescription() = "Go module file"
  override fun getDefaultExtension() = "mod"
  override fun getIcon(): Icon? = null
}

class VgoParserDefinition : ParserDefinition {
  override fun createFile(viewProvider: FileViewProvider) = VgoFile(viewProvider)
}
