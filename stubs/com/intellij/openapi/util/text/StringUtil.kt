// Stand-in for the IDE platform's API, written for this project: string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun notNullize(s: String?) = s ?: ""
  @JvmStatic fun nullize(s: String?) = s?.ifEmpty { null }
  @JvmStatic fun isEmpty(s: String?) = s.isNullOrEmpty()
  @JvmStatic fun trimEnd(s: String, suffix: String) = s.removeSuffix(suffix)
  @JvmStatic fun split(s: String, separator: String) = s.split(separator).filter { it.isNotEmpty() }
}
