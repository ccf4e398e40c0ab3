package com.selradex.vgo.mod.codeInsight.modernizer

import com.intellij.openapi.project.Project
import com.selradex.vgo.mod.psi.VgoFile

/** The "What's New in Go" hint on a go.mod's `go` directive. */
class VgoModernizerWhatsNewCodeVisionProvider : VgoModernizerCodeVisionProvider() {
  override fun createEntry(file: VgoFile, project: Project, goVersion: String) =
    VgoModernizerWhatsNewCodeVisionEntry(project, goVersion)
}
