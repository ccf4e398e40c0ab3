package com.selradex.vgo.mod.codeInsight.modernizer

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Extension point for opening the "What's New in Go" tab.
 */
interface GoFeaturesTabOpener {
  fun isAvailable(): Boolean
  fun open(project: Project, goVersion: String)

  companion object {
    private val LOG = logger<GoFeaturesTabOpener>()
    val EP_NAME = ExtensionPointName<GoFeaturesTabOpener>("com.selradex.goFeaturesTabOpener")

    /** Returns true if an available opener was found and opened the tab without an exception. */
    fun openTab(project: Project, goVersion: String): Boolean {
      // Only the first registered opener that reports itself available is used; none found returns
      // false.
      val opener = EP_NAME.findFirstSafe { it.isAvailable() } ?: return false
      return try {
        opener.open(project, goVersion)
        true
      }
      catch (e: Exception) {
        LOG.warn("Failed to open What's New in Go tab", e)
        false
      }
    }
  }
}
