package com.selradex.execution.application

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

/** Runs a Go program: a package (by import path), a directory or files. */
class GoApplicationConfiguration(
  override val project: Project,
  override val factory: ConfigurationFactory,
  override var name: String,
) : RunConfiguration {
  enum class Kind { PACKAGE, FILE, DIRECTORY }

  val configurationModule = RunConfigurationModule(project)
  var module: Module?
    get() = configurationModule.module
    set(value) { configurationModule.module = value }

  var kind = Kind.PACKAGE
  var `package` = ""
  var directoryPath = ""
  var filePathsString = ""

  /** Set while the configuration is kept in step with a main package by GoMainRunConfigurationSynchronizer. */
  var autoManagedConfigId: String? = null

  fun clearAutoManagedMetadata() {
    autoManagedConfigId = null
  }
}
