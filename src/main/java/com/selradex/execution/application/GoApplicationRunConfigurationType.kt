/*
 * Defines the Go Build run configuration type with one shared factory. Its template configurations
 * are named "Go Build".
 */
package com.selradex.execution.application

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project

class GoApplicationRunConfigurationType : ConfigurationType {
  override val id get() = "GoApplicationRunConfiguration"
  override val displayName get() = "Go Build"
  /**
   * Each call returns a new array that holds the same FACTORY.
   */
  override val configurationFactories get() = arrayOf(FACTORY)

  class Factory : ConfigurationFactory(getInstance()) {
    override fun createTemplateConfiguration(project: Project) = GoApplicationConfiguration(project, this, "Go Build")
  }

  companion object {
    /**
     * The type is created on first use, so getInstance and Factory's constructor both get this one
     * type object.
     */
    private val INSTANCE by lazy { GoApplicationRunConfigurationType() }

    // One factory for every instance of the type, so all configurations share the same type object.
    @JvmField
    val FACTORY: ConfigurationFactory = Factory()

    @JvmStatic
    fun getInstance(): GoApplicationRunConfigurationType = INSTANCE
  }
}
