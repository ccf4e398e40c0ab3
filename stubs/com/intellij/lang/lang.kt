// Stand-in for the IDE platform's API, written for this project: languages and parser definitions.
package com.intellij.lang

import com.intellij.psi.*

open class Language(val id: String)

interface ParserDefinition {
  fun createFile(viewProvider: FileViewProvider): PsiFile
}
