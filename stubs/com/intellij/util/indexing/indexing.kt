// Stand-in for the IDE platform's API, written for this project: file-based indexes, as plugin.xml registers them.
package com.intellij.util.indexing

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.KeyDescriptor

class ID<K, V>(val name: String) {
  companion object {
    @JvmStatic fun <K, V> create(name: String) = ID<K, V>(name)
  }
}

abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>
  abstract fun getIndexer(): DataIndexer<K, V, FileContent>
  abstract fun getKeyDescriptor(): KeyDescriptor<K>
  abstract fun getInputFilter(): FileBasedIndex.InputFilter
  abstract fun dependsOnFileContent(): Boolean
  abstract fun getVersion(): Int
}

abstract class ScalarIndexExtension<K> : FileBasedIndexExtension<K, Void>()

fun interface DataIndexer<K, V, I> {
  fun map(inputData: I): Map<K, V>
}

class FileContent(val file: VirtualFile) {
  val contentAsText = LoadTextUtil.loadText(file)
}

class DefaultFileTypeSpecificInputFilter(private vararg val fileTypes: FileType) : FileBasedIndex.InputFilter {
  override fun acceptInput(file: VirtualFile) = file.fileType in fileTypes
}

object FileBasedIndex {
  fun interface InputFilter {
    fun acceptInput(file: VirtualFile): Boolean
  }
  @JvmStatic fun getInstance() = this
  /** The index registered for [id], run on the file's content if its input filter takes the file. */
  fun <K, V> getFileData(id: ID<K, V>, file: VirtualFile, project: Project): Map<K, V> {
    // Looks the extension up on each call and runs its indexer on the file anew, ignoring project,
    // version and dependsOnFileContent; the platform reads stored index data instead, and an id
    // nobody registered makes first throw.
    val index = ExtensionPointName<FileBasedIndexExtension<K, V>>("com.intellij.fileBasedIndex").extensionList.first { it.getName().name == id.name }
    return if (index.getInputFilter().acceptInput(file)) index.getIndexer().map(FileContent(file)) else emptyMap()
  }
}
