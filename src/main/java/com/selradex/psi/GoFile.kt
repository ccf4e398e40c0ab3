/*
 * The PSI root of a Go file: it belongs to the Go language and reports the Go file type.
 */
package com.selradex.psi

import com.selradex.GoFileType
import com.selradex.GoLanguage
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider

class GoFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, GoLanguage) {
  override fun getFileType(): FileType = GoFileType
}
