/*
 * Keeps the project's commit options as a project service saved in the workspace file. The
 * platform reads them through getState and restores them through loadState.
 */
package com.selradex.actions.tool

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializerUtil

/** Commit options of the project. */
@Service(Service.Level.PROJECT)
@State(name = "GoVcsConfiguration", storages = [Storage("\$WORKSPACE_FILE\$")])
class GoVcsConfiguration : PersistentStateComponent<GoVcsConfiguration> {
  /** Run `go fmt` on the committed Go files before the commit. */
  @JvmField
  var GO_FMT = false

  /**
   * Returns itself, so the platform serializes this object's public fields, such as GO_FMT.
   */
  override fun getState(): GoVcsConfiguration = this

  override fun loadState(state: GoVcsConfiguration) {
    // Copies the loaded bean's properties into this instance, so code already holding the service
    // sees the restored values.
    XmlSerializerUtil.copyBean(state, this)
  }

  /**
   * Gives the single service instance of the given project.
   */
  companion object {
    @JvmStatic
    fun getInstance(project: Project): GoVcsConfiguration = project.service()
  }
}
