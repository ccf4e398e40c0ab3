package com.selradex.vgo.mod.psi

import com.selradex.vgo.mod.VgoFileType
import com.selradex.vgo.mod.VgoLanguage
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement

/** A go.mod file. Its children are its `go` directives, read from the text. */
class VgoFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, VgoLanguage) {
  override fun getFileType(): FileType = VgoFileType

  /** The version that the `go` directive names, e.g. "1.27.3". */
  val goVersion: String?
    get() = findChildByClass(VgoGoVersionDirective::class.java)?.version

  override fun getChildren(): Array<PsiElement> =
    GO_DIRECTIVE.findAll(text).map {
      val range = it.groups[1]!!.range
      VgoGoVersionDirective(this, TextRange(range.first, range.last + 1), it.groupValues[1])
    }.toList().toTypedArray()

  public override fun <T> findChildByClass(aClass: Class<T>): T? = super.findChildByClass(aClass)

  private companion object {
    val GO_DIRECTIVE = Regex("""(?m)^[ \t]*(go[ \t]+[^\s/]+)""")
  }
}
