// Stand-in for the IDE platform's API, written for this project: file helpers.
package com.intellij.openapi.util.io

object FileUtil {
  @JvmStatic fun toSystemIndependentName(path: String) = path.replace('\\', '/')
}
