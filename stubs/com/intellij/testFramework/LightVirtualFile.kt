// Stand-in for the IDE platform's API, written for this project: files in memory.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(override val name: String, private val type: FileType?, var content: CharSequence) : VirtualFile() {
  constructor(name: String, text: CharSequence) : this(name, null, text)
  override val path get() = name
  override val parent: VirtualFile? get() = null
  override val isDirectory get() = false
  override val isValid get() = true
  override val children get() = emptyArray<VirtualFile>()
  override fun contentsToByteArray() = content.toString().toByteArray()
  /**
   * Equal texts give equal stamps here; the platform stamps each content change anew.
   */
  override val modificationStamp get() = content.toString().hashCode().toLong()
  override val fileType get() = type ?: super.fileType
}
