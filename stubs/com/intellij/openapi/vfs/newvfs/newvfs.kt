// Stand-in for the IDE platform's API, written for this project: refreshing files.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile

object ManagingFS {
  @JvmStatic fun getInstance() = this
  fun flushPendingUpdatesOrNotify() {} // files are written at once here
}

object VfsImplUtil {
  @JvmStatic fun forceSyncRefresh(file: VirtualFile) = file.refresh(false, false)
}
