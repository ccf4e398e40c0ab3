package com.selradex.vgo.mod.psi

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement

/** A `go 1.N` directive of a go.mod file; [range] is where it stands in the file. */
class VgoGoVersionDirective(private val file: VgoFile, private val range: TextRange, private val directiveText: String) :
  UserDataHolderBase(), PsiElement {
  val version: String get() = directiveText.removePrefix("go").trim()

  override fun getParent() = file
  override fun getContainingFile() = file
  override fun getTextRange() = range
  override fun getText() = directiveText
}
