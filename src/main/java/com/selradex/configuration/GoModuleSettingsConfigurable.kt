/*
 * A settings page with one check box that mirrors the module's Go support flag. reset loads the
 * flag from GoModuleSettings, apply writes it back, and isModified compares the two.
 */
package com.selradex.configuration

import com.selradex.project.GoModuleSettings
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.Configurable
import javax.swing.JCheckBox
import javax.swing.JComponent

/** The module's Go settings: whether Go support is enabled. */
class GoModuleSettingsConfigurable(private val module: Module, dialogMode: Boolean) : Configurable {
  private val enabled = JCheckBox("Enable Go support")

  override fun getDisplayName() = "Go"

  /**
   * The box is filled from the settings when the component is created, so the page opens showing
   * the stored value.
   */
  override fun createComponent(): JComponent = enabled.also { reset() }

  override fun isModified() = enabled.isSelected != GoModuleSettings.getInstance(module).isGoSupportEnabled

  override fun apply() {
    GoModuleSettings.getInstance(module).isGoSupportEnabled = enabled.isSelected
  }

  override fun reset() {
    enabled.isSelected = GoModuleSettings.getInstance(module).isGoSupportEnabled
  }
}
