// Stand-in for the IDE platform's API, written for this project: files; local ones over java.nio paths.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.*
import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.nio.file.*

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  val canonicalPath: String? get() = path
  abstract val parent: VirtualFile?
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  open val isInLocalFileSystem get() = false
  abstract val children: Array<VirtualFile>
  fun findChild(name: String) = children.firstOrNull { it.name == name }
  fun findFileByRelativePath(rel: String) = rel.split('/').filter { it.isNotEmpty() && it != "." }
    .fold(this as VirtualFile?) { f, s -> if (s == "..") f?.parent else f?.findChild(s) }
  abstract fun contentsToByteArray(): ByteArray
  abstract val modificationStamp: Long
  open val inputStream: InputStream get() = contentsToByteArray().inputStream()
  open val fileType: FileType get() = FileTypeRegistry.getFileTypeByFileName(name)
  open fun toNioPath(): Path = throw UnsupportedOperationException(path)
  /** Synchronous: documents of unmodified files that differ from disk are reloaded. */
  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}
}

interface VirtualFileWithId {
  fun getId(): Int
}

/** One VirtualFile per path, each with its own id. */
object LocalFileSystem {
  private val files = HashMap<Path, VirtualFile>()
  @JvmStatic fun getInstance() = this
  @Synchronized internal fun get(p: Path): VirtualFile = p.toAbsolutePath().normalize().let { files.getOrPut(it) { LocalFile(it, files.size + 1) } }
  fun findFileByPath(path: String) = Path.of(path).takeIf(Files::exists)?.let(::get)
}

private class LocalFile(private val nio: Path, private val id: Int) : VirtualFile(), VirtualFileWithId {
  override val name = nio.fileName?.toString() ?: "/"
  override val path = nio.toString().replace('\\', '/')
  override val parent get() = nio.parent?.let(LocalFileSystem::get)
  override val isDirectory get() = Files.isDirectory(nio)
  override val isValid get() = Files.exists(nio)
  override val isInLocalFileSystem get() = true
  override val children: Array<VirtualFile>
    get() = if (isDirectory) Files.list(nio).use { it.sorted().map(LocalFileSystem::get).toList() }.toTypedArray() else emptyArray()
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
  /**
   * Gives the disk's last-modified time in milliseconds, or 0 once the file is gone; the
   * platform's stamp is a counter and not the file time, which it reports as timeStamp.
   */
  override val modificationStamp get() = if (isValid) Files.getLastModifiedTime(nio).toMillis() else 0
  override val inputStream: InputStream get() = Files.newInputStream(nio)
  override fun toNioPath() = nio
  override fun getId() = id
  override fun refresh(asynchronous: Boolean, recursive: Boolean) = FileDocumentManager.reloadChanged(this)
}

object VfsUtil {
  /**
   * Refreshes each file synchronously whatever async and reloadChildren say; the platform
   * refreshes in the background when async is true.
   */
  @JvmStatic fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) = files.forEach { it.refresh(false, recursive) }
}

object VfsUtilCore {
  @JvmStatic fun urlToPath(url: String) = url.removePrefix("file://")
  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean) = !strict && file == ancestor || file.path.startsWith(ancestor.path.trimEnd('/') + "/")
  @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile) = if (isAncestor(ancestor, file, false)) file.path.removePrefix(ancestor.path).trimStart('/') else null
}
