// Stand-in for the IDE platform's API, written for this project: the workspace model.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.impl.WorkspaceModelInternal

interface WorkspaceModel {
  companion object {
    @JvmStatic fun getInstance(project: Project): WorkspaceModel = project.service<WorkspaceModelInternal>()
  }
}
