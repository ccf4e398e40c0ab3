// Stand-in for the IDE platform's API, written for this project: the icons that are used (blank).
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object Ide {
    @JvmField
    val External_link_arrow: Icon = ImageIcon()
  }
}
