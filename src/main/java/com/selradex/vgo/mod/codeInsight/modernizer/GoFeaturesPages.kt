/*
 * Reports whether a Go version's major version is in the fixed set that has a features page.
 */
package com.selradex.vgo.mod.codeInsight.modernizer

import com.selradex.sdk.GoSdkUtil

object GoFeaturesPages {
  private val VERSIONS_WITH_PAGE = setOf("1.27")

  fun hasPage(goVersion: String?): Boolean = VERSIONS_WITH_PAGE.contains(GoSdkUtil.getSdkMajorVersion(goVersion))
}
