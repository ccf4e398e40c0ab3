/*
 * Stores one SDK home URL per project, persisted in go.xml, and hands it out as a GoSdk whatever
 * module is asked about. A change through setSdk and a load of saved state both bump a
 * modification counter, so values derived from the SDK can tell they are stale.
 */
package com.selradex.sdk

import com.selradex.project.GoModuleSettings
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker

/** The project's Go SDK, shared by its modules. */
@Service(Service.Level.PROJECT)
@State(name = "GoSdk", storages = [Storage("go.xml")])
class GoSdkService : PersistentStateComponent<GoSdkService.State>, ModificationTracker {
  class State {
    var homeUrl: String = ""
  }

  private var state = State()
  private val tracker = SimpleModificationTracker()

  /**
   * The module is not consulted; an empty URL maps to the shared GoSdk.NULL instead of a new
   * instance.
   */
  fun getSdk(module: Module?): GoSdk = state.homeUrl.let { if (it.isEmpty()) GoSdk.NULL else GoSdk(it) }

  fun setSdk(sdk: GoSdk) {
    state.homeUrl = sdk.homeUrl
    tracker.incModificationCount()
  }

  /**
   * A null module counts as not a Go module.
   */
  fun isGoModule(module: Module?): Boolean = module != null && GoModuleSettings.getInstance(module).isGoSupportEnabled

  override fun getModificationCount(): Long = tracker.getModificationCount()

  override fun getState(): State = state

  override fun loadState(state: State) {
    this.state = state
    tracker.incModificationCount()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): GoSdkService = project.service()
  }
}
