// Stand-in for the IDE platform's API, written for this project: run configurations, their types and factories.
package com.intellij.execution.configurations

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface RunConfiguration {
  var name: String
  val project: Project
  val factory: ConfigurationFactory
  val type: ConfigurationType get() = factory.type
}

interface ConfigurationType {
  val id: String
  val displayName: String
  val configurationFactories: Array<ConfigurationFactory>
}

abstract class ConfigurationFactory(val type: ConfigurationType) {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

class RunConfigurationModule(val project: Project) {
  var module: Module? = null
}
