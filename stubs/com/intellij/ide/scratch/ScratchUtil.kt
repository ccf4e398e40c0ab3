// Stand-in for the IDE platform's API, written for this project: scratch files; there is no scratch root here.
package com.intellij.ide.scratch

import com.intellij.openapi.vfs.VirtualFile

object ScratchUtil {
  @JvmStatic fun isScratch(file: VirtualFile) = false
}
