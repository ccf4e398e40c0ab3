/*
 * Makes the platform wrap each Go file's view provider in a GoFile PSI root.
 */
package com.selradex

import com.selradex.psi.GoFile
import com.intellij.lang.ParserDefinition
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile

class GoParserDefinition : ParserDefinition {
  override fun createFile(viewProvider: FileViewProvider): PsiFile = GoFile(viewProvider)
}
