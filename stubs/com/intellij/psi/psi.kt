// Stand-in for the IDE platform's API, written for this project: the PSI manager, view providers, directories and plain files.
package com.intellij.psi

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.*
import com.intellij.openapi.components.*
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import com.intellij.openapi.vfs.VirtualFile

/** One PSI item per file; files get it from their language's parser definition, else a plain one. */
@Service(Service.Level.PROJECT)
class PsiManager(val project: Project) {
  /**
   * In this file it moves only when dropResolveCaches is called; the platform's PSI tracker also
   * counts every PSI change.
   */
  val modificationTracker = SimpleModificationTracker()
  private val items = HashMap<VirtualFile, PsiFileSystemItem>()
  fun findFile(vf: VirtualFile) = if (vf.isDirectory || !vf.isValid) null else item(vf) as PsiFile
  fun findDirectory(vf: VirtualFile) = if (!vf.isDirectory || !vf.isValid) null else item(vf) as PsiDirectory
  fun dropResolveCaches() = modificationTracker.incModificationCount()
  @Synchronized private fun item(vf: VirtualFile) = items.getOrPut(vf) {
    if (vf.isDirectory) return@getOrPut PsiDirectoryImpl(this, vf)
    val language = (vf.fileType as? LanguageFileType)?.language?.id
    val definition = PluginXml.ext("com.intellij.lang.parserDefinition").firstOrNull { it.attrs["language"] == language }?.instance
    SingleRootFileViewProvider(this, vf).let { (definition as ParserDefinition?)?.createFile(it) ?: PlainPsiFile(it) }
  }
  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.service()
  }
}

interface FileViewProvider {
  val virtualFile: VirtualFile
  val manager: PsiManager
  val document: Document?
  val contents: CharSequence
}

class SingleRootFileViewProvider(override val manager: PsiManager, override val virtualFile: VirtualFile) : FileViewProvider {
  override val document get() = FileDocumentManager.getDocument(virtualFile)
  override val contents get() = document?.charsSequence ?: LoadTextUtil.loadText(virtualFile)
}

object ResolveState {
  @JvmStatic fun initial() = this
}

private class PlainPsiFile(provider: FileViewProvider) : PsiFileBase(provider, Language("TEXT")) {
  override fun getFileType() = virtualFile.fileType
}

private class PsiDirectoryImpl(private val manager: PsiManager, private val file: VirtualFile) : UserDataHolderBase(), PsiDirectory {
  override fun getManager() = manager
  override fun getVirtualFile() = file
  override fun getName() = file.name
  override fun getText() = ""
  override fun isValid() = file.isValid
  override fun getContainingFile(): PsiFile? = null
  override fun getParent() = file.parent?.let(manager::findDirectory)
  override fun getFiles() = file.children.mapNotNull(manager::findFile).toTypedArray()
  override fun findFile(name: String) = file.findChild(name)?.let(manager::findFile)
}
