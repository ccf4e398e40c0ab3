/*
 * Keeps the project's Go application run configurations in step with a map of main-package ids to
 * directories. prepareSync builds a candidate configuration for each package under blocking read
 * actions and does not change the RunManager. applySync then writes all changes inside one
 * begin/end update bracket. For each package, a configuration already tagged with that id is
 * updated in place, a matching temporary one is made permanent, or a new one is added. Afterwards
 * the earlier selection is put back, or the first added or promoted configuration is selected if
 * nothing is selected.
 */
package com.selradex.execution.application

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

class GoMainRunConfigurationSynchronizer(private val project: Project) {
  /**
   * Holds the same producer instance that built the configurations, so that matching in applySync
   * uses it too.
   */
  class PreparedSync(
    val producer: GoApplicationRunConfigurationProducer,
    val packages: List<PreparedMainPackage>,
  )

  data class PreparedMainPackage(
    val mainPackageId: String,
    val produced: ProducedConfiguration,
  )

  /**
   * Keeps the context the settings were produced from, so that findExistingConfiguration can later
   * search from the same directory.
   */
  data class ProducedConfiguration(
    val context: ConfigurationContext,
    val settings: RunnerAndConfigurationSettings,
    val configuration: GoApplicationConfiguration,
  ) {
    fun findMatchingConfiguration(producer: GoApplicationRunConfigurationProducer): RunnerAndConfigurationSettings? {
      return runReadActionBlocking {
        producer.findExistingConfiguration(context)
      }
    }

    companion object {
      fun fromDirectory(
        directoryFile: VirtualFile,
        project: Project,
        producer: GoApplicationRunConfigurationProducer
      ): ProducedConfiguration? {
        return runReadActionBlocking {
          // A package gets null here if its file is no longer valid, its PSI directory is missing,
          // the producer declines, or the result is not a GoApplicationConfiguration; prepareSync
          // then skips it.
          if (!directoryFile.isValid) return@runReadActionBlocking null

          val directory = PsiManager.getInstance(project).findDirectory(directoryFile) ?: return@runReadActionBlocking null
          val context = ConfigurationContext(directory)
          val configFromContext = producer.createConfigurationFromContext(context) ?: return@runReadActionBlocking null
          val settings = configFromContext.configurationSettings
          val configuration = settings.configuration as? GoApplicationConfiguration ?: return@runReadActionBlocking null
          ProducedConfiguration(context, settings, configuration)
        }
      }
    }
  }

  fun prepareSync(currentMainPackages: Map<String, VirtualFile>): PreparedSync {
    val producer = GoApplicationRunConfigurationProducer()

    val prepared = mutableListOf<PreparedMainPackage>()
    // A disposed project yields a PreparedSync with no packages.
    if (!project.isDisposed) {
      // Sorting by id fixes the processing order, for example "b" then "a" becomes "a" then "b",
      // so the first synced setting does not depend on map order.
      for ((mainPackageId, directory) in currentMainPackages.entries.sortedBy { it.key }) {
        val producedConfiguration = ProducedConfiguration.fromDirectory(directory, project, producer) ?: continue
        prepared += PreparedMainPackage(mainPackageId, producedConfiguration)
      }
    }

    return PreparedSync(producer, prepared)
  }

  fun applySync(prepared: PreparedSync) {
    if (project.isDisposed) return

    val runManager = RunManager.getInstance(project)
    // Read before any change so it can be reapplied once the update finishes.
    val previousSelected = runManager.selectedConfiguration
    val firstSyncedSetting = withRunManagerUpdate { runManager.syncMainPackages(prepared) }
    runManager.restoreSelectedConfiguration(previousSelected, firstSyncedSetting)
  }

  private fun RunManager.syncMainPackages(
    prepared: PreparedSync
  ): RunnerAndConfigurationSettings? {
    // Collected once, and the same map is used for every package in this pass.
    val managedSettings = collectManagedSettings()
    var firstSyncedSetting: RunnerAndConfigurationSettings? = null
    for (mainPackage in prepared.packages) {
      val firstSetting = syncMainPackage(
        mainPackageId = mainPackage.mainPackageId,
        producedConfiguration = mainPackage.produced,
        managedSettings = managedSettings,
        producer = prepared.producer
      )
      // Only the first non-null result is kept; updates to existing managed configurations return
      // null, so only a created or promoted configuration can become the fallback selection.
      firstSyncedSetting = firstSyncedSetting ?: firstSetting
    }
    return firstSyncedSetting
  }

  private fun RunManager.syncMainPackage(
    mainPackageId: String,
    producedConfiguration: ProducedConfiguration,
    managedSettings: MutableMap<String, RunnerAndConfigurationSettings>,
    producer: GoApplicationRunConfigurationProducer
  ): RunnerAndConfigurationSettings? {
    // The order of precedence is an existing tagged configuration, then a temporary match, then a
    // new one. A permanent, untagged match is left untouched, and no configuration is created for
    // that package.
    if (updateExistingManagedConfiguration(mainPackageId, producedConfiguration, managedSettings)) {
      return null
    }

    producedConfiguration.findMatchingConfiguration(producer)?.let { matchingSettings ->
      return if (matchingSettings.isTemporary) {
        promoteTemporaryMatchingConfiguration(mainPackageId, matchingSettings, producedConfiguration)
      } else {
        null
      }
    }

    return createManagedConfiguration(mainPackageId, producedConfiguration)
  }

  private fun updateExistingManagedConfiguration(
    mainPackageId: String,
    producedConfiguration: ProducedConfiguration,
    managedSettings: MutableMap<String, RunnerAndConfigurationSettings>,
  ): Boolean {
    val settings = managedSettings[mainPackageId] ?: return false
    settings.updateManagedConfiguration(producedConfiguration, mainPackageId)
    return true
  }

  private fun RunManager.createManagedConfiguration(
    mainPackageId: String,
    producedConfiguration: ProducedConfiguration,
  ): RunnerAndConfigurationSettings {
    val settings = producedConfiguration.settings
    // Must run before addConfiguration: it stores the settings in the local workspace, clears the
    // temporary flag, and makes the name unique among configurations of the same type.
    settings.prepareCreatedConfiguration(this)
    addConfiguration(settings)
    producedConfiguration.configuration.markAutoManaged(mainPackageId)
    settings.notifyRunConfigurationChanged()
    return settings
  }

  private fun RunManager.promoteTemporaryMatchingConfiguration(
    mainPackageId: String,
    settings: RunnerAndConfigurationSettings,
    producedConfiguration: ProducedConfiguration,
  ): RunnerAndConfigurationSettings {
    // Promotion happens before the tag is set, so the stable configuration becomes the managed one
    // for this id.
    makeStable(settings)
    settings.updateManagedConfiguration(producedConfiguration, mainPackageId)
    return settings
  }

  private fun RunnerAndConfigurationSettings.prepareCreatedConfiguration(runManager: RunManager) {
    storeInLocalWorkspace()
    isTemporary = false
    name = runManager.suggestUniqueName(this, name)
  }

  private fun RunManager.restoreSelectedConfiguration(
    previousSelected: RunnerAndConfigurationSettings?,
    firstSyncedSetting: RunnerAndConfigurationSettings?,
  ) {
    // The earlier selection wins only if the RunManager still has it; otherwise the fallback is
    // used only when nothing is selected.
    if (previousSelected?.let(::hasSettings) == true) {
      selectedConfiguration = previousSelected
    } else if (selectedConfiguration == null && firstSyncedSetting != null) {
      selectedConfiguration = firstSyncedSetting
    }
  }

  private fun RunManager.collectManagedSettings(): MutableMap<String, RunnerAndConfigurationSettings> {
    val result = mutableMapOf<String, RunnerAndConfigurationSettings>()

    for (settings in allSettings) {
      val mainPackageId = settings.getManagedConfigId() ?: continue
      // putIfAbsent returns the earlier entry, so with two configurations tagged "x", the first
      // one stays in the map and the second one loses its tag.
      if (result.putIfAbsent(mainPackageId, settings) != null) {
        settings.clearDuplicateManagedConfigId()
      }
    }

    return result
  }

  private fun RunnerAndConfigurationSettings.getManagedConfigId(): String? {
    val configuration = configuration as? GoApplicationConfiguration ?: return null
    // A null result keeps these settings out of the managed map.
    return normalizeMainPackageId(configuration.autoManagedConfigId)
  }

  private fun RunnerAndConfigurationSettings.clearDuplicateManagedConfigId() {
    val configuration = configuration as? GoApplicationConfiguration ?: return
    configuration.clearAutoManagedMetadata()
    notifyRunConfigurationChanged()
  }

  private fun RunnerAndConfigurationSettings.updateManagedConfiguration(
    producedConfiguration: ProducedConfiguration,
    configId: String,
  ) {
    val configuration = configuration as GoApplicationConfiguration
    configuration.copyManagedSourceFields(producedConfiguration.configuration)
    configuration.markAutoManaged(configId)
    notifyRunConfigurationChanged()
  }

  /**
   * The finally block ensures fireEndUpdate still runs if the action throws, so the begin/end
   * calls stay paired.
   */
  private fun <T> withRunManagerUpdate(action: () -> T): T {
    val runManager = RunManagerImpl.getInstanceImpl(project)
    runManager.fireBeginUpdate()
    try {
      return action()
    }
    finally {
      runManager.fireEndUpdate()
    }
  }

  private fun RunnerAndConfigurationSettings.notifyRunConfigurationChanged() {
    RunManagerImpl.getInstanceImpl(project).fireRunConfigurationChanged(this)
  }

  private fun GoApplicationConfiguration.markAutoManaged(mainPackageId: String) {
    autoManagedConfigId = mainPackageId
  }

  /**
   * Only these five fields are overwritten, and any other settings on the existing configuration
   * are kept.
   */
  private fun GoApplicationConfiguration.copyManagedSourceFields(source: GoApplicationConfiguration) {
    module = source.configurationModule.module
    kind = source.kind
    `package` = source.`package`
    directoryPath = source.directoryPath
    filePathsString = source.filePathsString
  }

  private fun RunManager.suggestUniqueName(
    settings: RunnerAndConfigurationSettings,
    desiredName: String,
  ): String {
    // Only names of configurations of the same type count as clashes; configurations of other
    // types may share the name.
    val currentNames = allSettings
      .asSequence()
      .filter { it.type === settings.type }
      .map { it.name }
      .toList()
    return RunManager.suggestUniqueName(desiredName, currentNames)
  }
}
