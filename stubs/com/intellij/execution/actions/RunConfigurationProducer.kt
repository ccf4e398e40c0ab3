// Stand-in for the IDE platform's API, written for this project: run configurations made from a PSI location.
package com.intellij.execution.actions

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

class ConfigurationContext(element: PsiElement) {
  val psiLocation: PsiElement? = element
  val project: Project = element.project
  val module: Module? by lazy { ModuleUtilCore.findModuleForPsiElement(element) }
}

class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings, val sourceElement: PsiElement?)

@Suppress("UNCHECKED_CAST")
abstract class RunConfigurationProducer<T : RunConfiguration>(val configurationType: ConfigurationType) {
  val configurationFactory get() = configurationType.configurationFactories[0]

  protected abstract fun setupConfigurationFromContext(configuration: T, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean

  abstract fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean

  /** A new (not yet added) configuration of this producer's type set up from the context, or null when the producer declines. */
  fun createConfigurationFromContext(context: ConfigurationContext): ConfigurationFromContext? {
    val location = context.psiLocation ?: return null
    val settings = RunManager.getInstance(context.project).createConfiguration("", configurationFactory)
    val sourceElement = Ref.create(location)
    if (!setupConfigurationFromContext(settings.configuration as T, context, sourceElement)) return null
    return ConfigurationFromContext(settings, sourceElement.get())
  }

  /** The first configuration of this type in the RunManager that the producer recognises as made from the context. */
  fun findExistingConfiguration(context: ConfigurationContext): RunnerAndConfigurationSettings? =
    RunManager.getInstance(context.project).allSettings.firstOrNull {
      it.type.id == configurationType.id && isConfigurationFromContext(it.configuration as T, context)
    }
}
