// Stand-in for the IDE platform's API, written for this project: dialog background images.
package com.intellij.openapi.wm.impl

abstract class DialogBackgroundImageProviderBase {
  abstract fun getImageUrl(isDark: Boolean, isIslands: Boolean): java.net.URL?
}
