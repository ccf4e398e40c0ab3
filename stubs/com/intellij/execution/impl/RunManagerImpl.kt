// Stand-in for the IDE platform's API, written for this project: the project's run configuration list.
package com.intellij.execution.impl

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class RunManagerImpl(private val project: Project) : RunManager() {
  private val settingsList = mutableListOf<RunnerAndConfigurationSettings>()

  override val allSettings: List<RunnerAndConfigurationSettings>
    get() = settingsList.toList()
  override var selectedConfiguration: RunnerAndConfigurationSettings? = null

  /**
   * Adds the settings only if absent and publishes no RunManagerListener event, whereas the
   * platform's RunManagerImpl notifies listeners when a configuration is added.
   */
  override fun addConfiguration(settings: RunnerAndConfigurationSettings) {
    if (settings !in settingsList) settingsList += settings
  }

  override fun makeStable(settings: RunnerAndConfigurationSettings) {
    settings.isTemporary = false
  }

  override fun hasSettings(settings: RunnerAndConfigurationSettings) = settings in settingsList

  override fun createConfiguration(name: String, factory: ConfigurationFactory) =
    RunnerAndConfigurationSettings(factory.createTemplateConfiguration(project).also { it.name = name })

  fun fireBeginUpdate() = publisher().beginUpdate()
  fun fireEndUpdate() = publisher().endUpdate()
  fun fireRunConfigurationChanged(settings: RunnerAndConfigurationSettings) = publisher().runConfigurationChanged(settings)

  private fun publisher() = project.messageBus.syncPublisher(RunManagerListener.TOPIC)

  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): RunManagerImpl = project.getService(RunManagerImpl::class.java)
  }
}
