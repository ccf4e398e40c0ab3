// Stand-in for the IDE platform's API, written for this project: file types, as plugin.xml registers them.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface FileType {
  fun getName(): String
  fun getDescription(): String
  fun getDefaultExtension(): String
  fun getIcon(): Icon?
}

abstract class LanguageFileType(val language: Language) : FileType

object FileTypeRegistry {
  @JvmStatic fun getInstance() = this
  fun isFileOfType(file: VirtualFile, type: FileType) = file.fileType == type
  /** By registered file name, else by registered extension. */
  fun getFileTypeByFileName(name: String): FileType {
    val types = PluginXml.ext("com.intellij.fileType")
    val e = types.firstOrNull { name in it.list("fileNames") } ?: types.firstOrNull { name.substringAfterLast('.', "") in it.list("extensions") }
    return e?.instance as FileType? ?: UnknownFileType.INSTANCE
  }
}

class UnknownFileType private constructor() : FileType {
  override fun getName() = "UNKNOWN"
  override fun getDescription() = "Unknown"
  override fun getDefaultExtension() = ""
  override fun getIcon(): Icon? = null
  companion object {
    @JvmField val INSTANCE = UnknownFileType()
  }
}
