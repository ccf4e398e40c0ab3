// Stand-in for the IDE platform's API, written for this project: a project's run configurations.
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

abstract class RunManager {
  abstract val allSettings: List<RunnerAndConfigurationSettings>
  abstract var selectedConfiguration: RunnerAndConfigurationSettings?
  abstract fun addConfiguration(settings: RunnerAndConfigurationSettings)
  abstract fun makeStable(settings: RunnerAndConfigurationSettings)
  abstract fun hasSettings(settings: RunnerAndConfigurationSettings): Boolean
  abstract fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RunManager = RunManagerImpl.getInstanceImpl(project)

    /** [name] if free, else the first free "name (1)", "name (2)", ... */
    @JvmStatic
    fun suggestUniqueName(name: String, existingNames: Collection<String>): String =
      generateSequence(0) { it + 1 }.map { if (it == 0) name else "$name ($it)" }.first { it !in existingNames }
  }
}

/**
 * Here this is a plain class built straight from a configuration, while the platform declares
 * RunnerAndConfigurationSettings as an interface that the RunManager implements.
 */
class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  var name: String
    get() = configuration.name
    set(value) { configuration.name = value }
  var isTemporary = false
  val type: ConfigurationType get() = configuration.type
  var isStoredInLocalWorkspace = false
    private set

  fun storeInLocalWorkspace() { isStoredInLocalWorkspace = true }
}

/** Update events of a project's RunManager, published on the project's message bus. */
interface RunManagerListener {
  fun beginUpdate() {}
  fun endUpdate() {}
  fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {}

  companion object {
    @JvmField
    val TOPIC = Topic(RunManagerListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
