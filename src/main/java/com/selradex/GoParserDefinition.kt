package com.selradex

import com.intellij.lang.ParserDefinition
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.selradex.psi.GoFile

class GoParserDefinition : ParserDefinition {
  override fun createFile(viewProvider: FileViewProvider): PsiFile = GoFile(viewProvider)
}
