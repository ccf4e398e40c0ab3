package com.selradex.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

// Files a Go tool is rewriting: their documents are patched afterwards instead of reloaded.
private val suspendedFiles: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()

fun suspendFileDocumentSynchronization(files: Collection<VirtualFile>) {
  suspendedFiles.addAll(files)
}

/** Resuming files that are not suspended does nothing. */
fun resumeFileDocumentSynchronization(files: Collection<VirtualFile>) {
  suspendedFiles.removeAll(files.toSet())
}

class GoFileDocumentSynchronizationVetoer : FileDocumentSynchronizationVetoer() {
  override fun mayReloadFileContent(file: VirtualFile, document: Document): Boolean = file !in suspendedFiles
}
