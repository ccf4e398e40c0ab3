/*
 * Pairs an overlaid file with its target paths and the text written in its place.
 */
package com.selradex.analysis.cache

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

internal data class GoOverlayDocument(
    val virtualFile: VirtualFile,
    val targetPath: Path,
    val targetCommandPath: String,
    val text: String,
)
