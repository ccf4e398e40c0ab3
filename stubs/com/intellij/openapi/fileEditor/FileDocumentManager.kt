// Stand-in for the IDE platform's API, written for this project: one document per file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.*
import com.intellij.testFramework.LightVirtualFile
import java.nio.file.Files

object FileDocumentManager {
  /**
   * Documents are held strongly here, while the platform keeps unmodified documents only weakly.
   */
  private val documents = LinkedHashMap<VirtualFile, Document>()
  private val stored = HashMap<Document, Long>() // modification stamp when last loaded or saved
  private val vetoers get() = ExtensionPointName<FileDocumentSynchronizationVetoer>("com.intellij.fileDocumentSynchronizationVetoer").extensionList
  private fun modified(d: Document) = stored[d] != d.modificationStamp
  @JvmStatic fun getInstance() = this
  /**
   * Only directories give null here, while the platform also gives null for binary and too-large
   * files.
   */
  @Synchronized fun getDocument(file: VirtualFile) = if (file.isDirectory) null else
    documents.getOrPut(file) { DocumentImpl(LoadTextUtil.loadText(file)).also { stored[it] = 0 } }
  @Synchronized fun getFile(document: Document) = documents.entries.firstOrNull { it.value === document }?.key
  @Synchronized fun isFileModified(file: VirtualFile) = documents[file]?.let(::modified) == true
  val unsavedDocuments @Synchronized get() = documents.values.filter(::modified).toTypedArray()
  fun saveAllDocuments() = unsavedDocuments.forEach(::saveDocument)

  @Synchronized fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (!modified(document) || vetoers.any { !it.maySaveDocument(document, true) }) return
    if (file is LightVirtualFile) file.content = document.text else Files.writeString(file.toNioPath(), document.text)
    stored[document] = document.modificationStamp
  }

  @Synchronized fun reloadFromDisk(document: Document) {
    document.setText(LoadTextUtil.loadText(getFile(document) ?: return))
    stored[document] = document.modificationStamp
  }

  /** After [root] is refreshed: unmodified documents under it that differ from disk are reloaded, unless a vetoer refuses. */
  @Synchronized internal fun reloadChanged(root: VirtualFile) {
    for ((f, d) in documents.entries.toList()) if (VfsUtilCore.isAncestor(root, f, false) && f.isValid && !modified(d) &&
      d.text != LoadTextUtil.loadText(f).toString() && vetoers.all { it.mayReloadFileContent(f, d) }) reloadFromDisk(d)
  }
}

abstract class FileDocumentSynchronizationVetoer {
  open fun maySaveDocument(document: Document, isSaveExplicit: Boolean) = true
  open fun mayReloadFileContent(file: VirtualFile, document: Document) = true
}
