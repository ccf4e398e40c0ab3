/*
 * Opens a temporary directory as an IDE project for tests. The given files are written first, then
 * the project is loaded, and then the Go SDK, trust and Go support are set on its single module.
 * close disposes the project and deletes the directory, so callers wrap each instance in use.
 */
package com.selradex

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.selradex.project.GoModuleSettings
import com.selradex.sdk.GoSdk
import com.selradex.sdk.GoSdkService
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * Asks the go tool on PATH for its GOROOT once, on first use, so these tests need go installed.
 */
val GOROOT: String by lazy { ProcessBuilder("go", "env", "GOROOT").start().inputStream.bufferedReader().readText().trim() }

/** A temporary directory opened as a project, as the example opens one: SDK, trust and Go support. */
class GoProject(files: Map<String, String> = emptyMap(), sdk: Boolean = true, trusted: Boolean = true) : AutoCloseable {
  val dir: Path = Files.createTempDirectory("go-project")

  /**
   * The files must exist before the project loads below, and property initializers and init blocks
   * run in the order they are declared.
   */
  init {
    files.forEach { (path, text) -> dir.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
  }

  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
  val module = ModuleManager.getInstance(project).modules.single()

  init {
    if (sdk) GoSdkService.getInstance(project).setSdk(GoSdk("file://$GOROOT"))
    if (trusted) TrustedProjects.setProjectTrusted(project, true)
    GoModuleSettings.getInstance(module).setGoSupportEnabled(true)
  }

  fun file(path: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath(dir.resolve(path).toString())!!

  override fun close() {
    ProjectManager.getInstance().closeAndDispose(project)
    dir.toFile().deleteRecursively()
  }
}
