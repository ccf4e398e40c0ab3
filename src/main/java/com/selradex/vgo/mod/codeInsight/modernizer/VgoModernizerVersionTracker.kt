package com.selradex.vgo.mod.codeInsight.modernizer

import com.selradex.sdk.GoSdkUtil
import com.selradex.vgo.mod.psi.VgoFile
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.Tag
import java.util.concurrent.TimeUnit

/**
 * Kept in the workspace file, so the per-file timestamps stay local and are not shared with the
 * project.
 */
@State(
  name = "VgoModernizerVersionTracker",
  storages = [Storage("\$WORKSPACE_FILE\$")],
)
@Service(Service.Level.PROJECT)
class VgoModernizerVersionTracker : PersistentStateComponent<VgoModernizerVersionTracker.State> {

  companion object {
    @JvmStatic
    fun getInstance(project: Project): VgoModernizerVersionTracker =
      project.getService(VgoModernizerVersionTracker::class.java)

    private val VISIBILITY_DURATION_MS = TimeUnit.DAYS.toMillis(30)
  }

  private var myState = State()

  /**
   * Returns true if the UI should be shown for this go.mod file.
   *
   * The UI is shown when the go version has a features page and that major version
   * was first recorded for this file less than 30 days ago.
   */
  fun shouldShowUI(file: VgoFile): Boolean {
    val goVersion = file.goVersion ?: return false
    val majorVersion = GoSdkUtil.getSdkMajorVersion(goVersion) ?: return false

    if (!GoFeaturesPages.hasPage(majorVersion)) return false

    // Keyed by path, so a moved or renamed go.mod starts a fresh window.
    val filePath = file.virtualFile?.path ?: return false
    val existingInfo = myState.upgrades[filePath]

    if (existingInfo != null) {
      val existingMajor = GoSdkUtil.getSdkMajorVersion(existingInfo.version)
      if (existingMajor == majorVersion) {
        // A version first recorded 29 days ago still shows; one recorded 30 days ago hides.
        val isExpired = (System.currentTimeMillis() - existingInfo.upgradeTimestamp) >= VISIBILITY_DURATION_MS
        return !isExpired
      }
    }

    // New file or a changed major version: record it and restart the window now.
    myState.upgrades[filePath] = VersionUpgradeInfo(
      version = majorVersion,
      upgradeTimestamp = System.currentTimeMillis()
    )
    return true
  }

  fun dismissUI(file: VgoFile) {
    val filePath = file.virtualFile?.path ?: return
    // The window ends now; only a new major version shows the hint again.
    myState.upgrades[filePath]?.upgradeTimestamp = 0
  }

  override fun getState(): State = myState

  override fun loadState(state: State) {
    myState = state
  }

  class State {
    @Tag("upgrades")
    var upgrades: MutableMap<String, VersionUpgradeInfo> = LinkedHashMap()
  }

  data class VersionUpgradeInfo(
    @Tag("version") var version: String = "",
    @Tag("timestamp") var upgradeTimestamp: Long = 0,
  )
}
