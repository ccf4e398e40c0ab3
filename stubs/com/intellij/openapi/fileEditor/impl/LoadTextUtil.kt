// Stand-in for the IDE platform's API, written for this project: a file's text.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

object LoadTextUtil {
  @JvmStatic fun loadText(file: VirtualFile) = if (file is LightVirtualFile) file.content else String(file.contentsToByteArray())
}
