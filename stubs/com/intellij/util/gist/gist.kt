// Stand-in for the IDE platform's API, written for this project: per-file data, passed through its externalizer.
package com.intellij.util.gist

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.DataExternalizer
import java.io.*

interface VirtualFileGist<T> {
  fun getFileData(project: Project?, file: VirtualFile): T
  fun interface GistCalculator<T> {
    fun calcData(project: Project?, file: VirtualFile): T
  }
}

object GistManager {
  @JvmStatic fun getInstance() = this
  /** Computed each time, saved with the externalizer and read back. */
  fun <T> newVirtualFileGist(id: String, version: Int, externalizer: DataExternalizer<T>, calculator: VirtualFileGist.GistCalculator<T>) =
    object : VirtualFileGist<T> {
      override fun getFileData(project: Project?, file: VirtualFile): T {
        val bytes = ByteArrayOutputStream()
        externalizer.save(DataOutputStream(bytes), calculator.calcData(project, file))
        return externalizer.read(DataInputStream(bytes.toByteArray().inputStream()))
      }
    }
}
