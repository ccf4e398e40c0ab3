/*
 * Declares the go.syntax.update counter event group, version 1, with one event, which
 * logWhatsNewCodeVisionClicked records.
 */
package com.selradex.statistics

import com.intellij.internal.statistics.eventLog.CounterUsagesCollector
import com.intellij.internal.statistics.eventLog.EventLogGroup

object GoSyntaxUpdateUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("go.syntax.update", 1)
  private val WHATS_NEW_CODE_VISION_CLICKED = GROUP.registerEvent("whats.new.code.vision.clicked")

  override fun getGroup() = GROUP

  @JvmStatic
  fun logWhatsNewCodeVisionClicked() = WHATS_NEW_CODE_VISION_CLICKED.log()
}
