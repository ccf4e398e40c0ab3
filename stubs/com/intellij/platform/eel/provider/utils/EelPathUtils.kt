// Stand-in for the IDE platform's API, written for this project: temporary directories, local here.
package com.intellij.platform.eel.provider.utils

import com.intellij.openapi.project.Project
import java.nio.file.*

object EelPathUtils {
  @JvmStatic fun createTemporaryDirectory(project: Project?, prefix: String): Path = Files.createTempDirectory(prefix)
}
