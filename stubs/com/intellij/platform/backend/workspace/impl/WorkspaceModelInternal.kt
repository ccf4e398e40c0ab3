// Stand-in for the IDE platform's API, written for this project: the workspace model's tracker.
package com.intellij.platform.backend.workspace.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.util.*
import com.intellij.platform.backend.workspace.WorkspaceModel

@Service(Service.Level.PROJECT)
class WorkspaceModelInternal : WorkspaceModel {
  internal val tracker = SimpleModificationTracker()
  fun getModificationTracker(): ModificationTracker = tracker
}
