// Stand-in for the IDE platform's API, written for this project: an option shown in the commit dialog.
package com.intellij.openapi.vcs.ui

import javax.swing.JComponent

interface RefreshableOnComponent {
  fun getComponent(): JComponent
}
