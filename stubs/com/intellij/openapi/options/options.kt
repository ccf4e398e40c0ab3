// Stand-in for the IDE platform's API, written for this project: settings pages and their dialog.
package com.intellij.openapi.options

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.awt.*
import javax.swing.*

interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset() {}
}

object ShowSettingsUtil {
  @JvmStatic fun getInstance() = this
  /** A modal dialog with the page; OK applies it. With no display there is no dialog: false. */
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    if (GraphicsEnvironment.isHeadless()) return false.also { Logger.getInstance(javaClass).warn("No display") }
    var ok = false
    val dialog = JDialog(null as Frame?, configurable.getDisplayName(), true)
    dialog.add(configurable.createComponent() ?: JPanel())
    configurable.reset()
    dialog.add(JPanel().apply {
      add(JButton("OK").apply { addActionListener { ok = true; dialog.dispose() } })
      add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
    }, BorderLayout.SOUTH)
    dialog.pack()
    dialog.isVisible = true
    if (ok) configurable.apply()
    return ok
  }
}
