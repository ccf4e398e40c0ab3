// Stand-in for the IDE platform's API, written for this project: a commit dialog checkbox bound to a property.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import javax.swing.JCheckBox
import javax.swing.JComponent
import kotlin.reflect.KMutableProperty0

/** The checkbox starts from the property's value and writes every change back to it. */
class BooleanCommitOption(text: String, property: KMutableProperty0<Boolean>) : RefreshableOnComponent {
  val checkBox = JCheckBox(text, property.get())

  init {
    checkBox.addItemListener { property.set(checkBox.isSelected) }
  }

  override fun getComponent(): JComponent = checkBox

  companion object {
    /** The stand-in has no indexing (dumb) mode, so disableWhenDumb changes nothing. */
    @JvmStatic
    fun create(project: Project, checkinHandler: CheckinHandler, disableWhenDumb: Boolean, text: String,
               property: KMutableProperty0<Boolean>): BooleanCommitOption = BooleanCommitOption(text, property)
  }
}
