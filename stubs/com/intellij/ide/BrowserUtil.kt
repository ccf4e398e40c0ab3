// Stand-in for the IDE platform's API, written for this project: browsing; no browser is reached here, the URL is logged and kept.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger

object BrowserUtil {
  @JvmField val browsedUrls = java.util.concurrent.CopyOnWriteArrayList<String>()
  @JvmStatic fun browse(url: String) {
    Logger.getInstance(javaClass).info("Browse $url")
    browsedUrls += url
  }
}
