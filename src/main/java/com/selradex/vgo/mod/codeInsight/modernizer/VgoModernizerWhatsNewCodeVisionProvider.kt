package com.selradex.vgo.mod.codeInsight.modernizer

import com.selradex.vgo.mod.psi.VgoFile
import com.intellij.openapi.project.Project

/** The "What's New in Go" hint on a go.mod's `go` directive. */
class VgoModernizerWhatsNewCodeVisionProvider : VgoModernizerCodeVisionProvider() {
  override fun createEntry(file: VgoFile, project: Project, goVersion: String) =
    VgoModernizerWhatsNewCodeVisionEntry(project, goVersion)
}
