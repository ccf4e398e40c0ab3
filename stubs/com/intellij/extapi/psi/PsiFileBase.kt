// Stand-in for the IDE platform's API, written for this project: the base of a language's PSI files.
package com.intellij.extapi.psi

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.*

/** Its text is the document's, else the file's. */
abstract class PsiFileBase(private val viewProvider: FileViewProvider, val language: Language) : UserDataHolderBase(), PsiFile {
  abstract override fun getFileType(): FileType
  override fun getViewProvider() = viewProvider
  override fun getManager() = viewProvider.manager
  override fun getVirtualFile() = viewProvider.virtualFile
  override fun getName() = virtualFile.name
  override fun getText() = viewProvider.contents.toString()
  override fun isValid() = virtualFile.isValid
  override fun getParent() = containingDirectory
  override fun getContainingDirectory() = virtualFile.parent?.let(manager::findDirectory)
  override fun getChildren(): Array<PsiElement> = PsiElement.EMPTY_ARRAY
  protected open fun <T> findChildByClass(aClass: Class<T>) = children.firstOrNull(aClass::isInstance)?.let(aClass::cast)
}
