package com.selradex.analysis.cache

import com.selradex.GoFileType
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The module that encloses a package, and the unsaved Go documents under its root. */
internal class GoOverlayInput(val moduleRootPath: Path, val documents: List<GoOverlayDocument>)

/** Null when no directory from [packagePath] upwards holds a go.mod. */
internal fun collectOverlayInput(project: Project, packagePath: Path): GoOverlayInput? {
    val moduleRoot = generateSequence(packagePath.toAbsolutePath().normalize()) { it.parent }
        .firstOrNull { Files.isRegularFile(it.resolve("go.mod")) } ?: return null
    val documents = runReadActionBlocking {
        val documentManager = FileDocumentManager.getInstance()
        documentManager.unsavedDocuments.mapNotNull { document ->
            val file = documentManager.getFile(document) ?: return@mapNotNull null
            if (!file.isInLocalFileSystem || (file.fileType !is GoFileType && !file.name.endsWith(".go"))) return@mapNotNull null
            val targetPath = file.toNioPath().toAbsolutePath().normalize()
            if (!targetPath.startsWith(moduleRoot)) return@mapNotNull null
            GoOverlayDocument(file, targetPath, targetPath.toCommandPath(), document.text)
        }
    }
    return GoOverlayInput(moduleRoot, documents)
}

/** Where the copy of [document] goes: its path relative to the module root, under [tempDir]. */
internal fun replacementPath(document: GoOverlayDocument, tempDir: Path, moduleRootPath: Path): Path =
    tempDir.resolve(moduleRootPath.relativize(document.targetPath))

data class GoOverlayReplacement(val targetCommandPath: String, val replacementCommandPath: String)

/** Go's `-overlay` file: each target path mapped to the file that replaces it. */
@Serializable
data class GoOverlayJson(@SerialName("Replace") val replace: Map<String, String>)

/** The path as given on a command line: absolute, normalized, with forward slashes. */
fun Path.toCommandPath(): String = toAbsolutePath().normalize().invariantSeparatorsPathString

/** Maps a path from the tool's output that is relative to the module root to its absolute target path. */
fun createTargetPathReplacer(moduleRootCommandPath: String): (String) -> String = { path ->
    if (Path.of(path).isAbsolute) path else Path.of(moduleRootCommandPath).resolve(path).toCommandPath()
}

/** Deletes [dir] and all in it; what cannot be deleted stays. */
fun cleanupTempDirectory(dir: Path) {
    dir.toFile().deleteRecursively()
}
