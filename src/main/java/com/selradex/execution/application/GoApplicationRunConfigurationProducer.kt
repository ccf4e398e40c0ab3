/*
 * Creates and recognises Go Build configurations for a context directory that holds a main
 * package. mainDirectory filters the context, setupConfigurationFromContext fills in a new
 * configuration, and isConfigurationFromContext matches an existing one against the same
 * directory.
 */
package com.selradex.execution.application

import com.selradex.sdk.GoPackageUtil
import com.selradex.util.GoUtil
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

/** Makes a package configuration (a directory one without an import path) from a directory that holds a `main` package. */
class GoApplicationRunConfigurationProducer :
  RunConfigurationProducer<GoApplicationConfiguration>(GoApplicationRunConfigurationType.getInstance()) {

  override fun setupConfigurationFromContext(
    configuration: GoApplicationConfiguration,
    context: ConfigurationContext,
    sourceElement: Ref<PsiElement>,
  ): Boolean {
    val directory = mainDirectory(context) ?: return false
    val importPath = GoPackageUtil.findFirstImportPath(directory, false)
    // Without an import path the configuration becomes a DIRECTORY one. Either way the directory
    // path is stored, and the package is left empty when there is no import path.
    configuration.kind = if (importPath == null) GoApplicationConfiguration.Kind.DIRECTORY else GoApplicationConfiguration.Kind.PACKAGE
    configuration.`package` = importPath.orEmpty()
    configuration.directoryPath = directory.virtualFile.path
    configuration.module = GoUtil.module(directory)
    // The name is the last import path segment, e.g. "example.com/app/cmd/tool" gives "tool". A
    // path ending in '/' or no import path at all falls back to the directory name.
    configuration.name = importPath?.substringAfterLast('/')?.ifEmpty { null } ?: directory.name
    sourceElement.set(directory)
    return true
  }

  override fun isConfigurationFromContext(configuration: GoApplicationConfiguration, context: ConfigurationContext): Boolean {
    val directory = mainDirectory(context) ?: return false
    // FILE configurations never match a directory context. PACKAGE ones compare import paths, with
    // a missing path compared as empty, and DIRECTORY ones compare paths.
    return when (configuration.kind) {
      GoApplicationConfiguration.Kind.PACKAGE -> configuration.`package` == GoPackageUtil.findFirstImportPath(directory, false).orEmpty()
      GoApplicationConfiguration.Kind.DIRECTORY -> configuration.directoryPath == directory.virtualFile.path
      else -> false
    }
  }

  private fun mainDirectory(context: ConfigurationContext): PsiDirectory? {
    val directory = context.psiLocation as? PsiDirectory ?: return null
    // The directory is kept only when "main" is among the package names declared in it.
    return directory.takeIf { "main" in GoPackageUtil.getAllPackagesInDirectory(it, null, false) }
  }
}
