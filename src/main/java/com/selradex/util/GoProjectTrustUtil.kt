package com.selradex.util

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.project.Project

object GoProjectTrustUtil {
  /** The Go tool may run code of the project (build scripts, cgo), so only trusted projects run it. */
  @JvmStatic
  fun isGoToolingExecutionAllowed(project: Project): Boolean = TrustedProjects.isProjectTrusted(project)
}
