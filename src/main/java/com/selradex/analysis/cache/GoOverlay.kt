/*
 * Builds an overlay for a package by writing each collected document's text into a fresh temp
 * directory and encoding a map from target command paths to the copies' paths into a JSON file.
 * The result carries the JSON path and the overlaid files, and close deletes the temp directory.
 * When the input is null or has no documents, no directory is made and null is returned.
 */
package com.selradex.analysis.cache

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.eel.provider.utils.EelPathUtils
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

class GoOverlay private constructor(
    val jsonPath: String,
    private val tempDir: Path,
    private val moduleRootCommandPath: String,
    val overlaidFiles: Set<VirtualFile>,
) : AutoCloseable {
    /**
     * Uses this overlay's module root, while the companion overload takes a bare Path.
     */
    fun targetPathReplacer(): (String) -> String =
        createTargetPathReplacer(moduleRootCommandPath)

    override fun close() {
        cleanupTempDirectory(tempDir)
    }

    companion object {
        private val json = Json {
            prettyPrint = true
        }

        fun targetPathReplacer(moduleRootPath: Path): (String) -> String =
            createTargetPathReplacer(moduleRootPath.toCommandPath())

        suspend fun create(project: Project, packagePath: Path): GoOverlay? {
            val input = collectOverlayInput(project, packagePath) ?: return null
            if (input.documents.isEmpty()) return null

            val tempDir = EelPathUtils.createTemporaryDirectory(project, "goland-go-analysis-overlay-")
            try {
                val replacements = input.documents.map { document ->
                    val replacementPath = replacementPath(document, tempDir, input.moduleRootPath)
                    // Files.writeString does not create missing parent directories, so they are
                    // created first.
                    Files.createDirectories(replacementPath.parent)
                    // Files.writeString defaults to UTF-8.
                    Files.writeString(replacementPath, document.text)
                    GoOverlayReplacement(document.targetCommandPath, replacementPath.toCommandPath())
                }

                // associate keeps the last entry when two documents share a target path.
                val replace = replacements.associate { it.targetCommandPath to it.replacementCommandPath }
                val overlayJsonPath = tempDir.resolve("goland_overlay.json")
                // Only the JSON write moves to the IO dispatcher, and the copies above run on the
                // caller's context.
                withContext(Dispatchers.IO) {
                    overlayJsonPath.outputStream().use {
                        json.encodeToStream(GoOverlayJson(replace), it)
                    }
                }

                return GoOverlay(
                    jsonPath = overlayJsonPath.toCommandPath(),
                    tempDir = tempDir,
                    moduleRootCommandPath = input.moduleRootPath.toCommandPath(),
                    overlaidFiles = input.documents.mapTo(hashSetOf()) { it.virtualFile },
                )
            }
            catch(ex: Throwable) {
                // Any Throwable, cancellation included, removes the partial directory, since no
                // GoOverlay exists yet to close it.
                cleanupTempDirectory(tempDir)
                throw ex
            }
        }
    }
}
