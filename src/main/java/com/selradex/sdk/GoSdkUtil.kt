/*
 * Helpers that pick the project's Go-enabled modules and cut a version string down to its first
 * two numbers.
 */
package com.selradex.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

object GoSdkUtil {
  // "1.27", "1.27.3", "go1.27", "1.27rc1", "1.27beta2": the major version is the first two numbers.
  private val VERSION = Regex("""(?:go)?(\d+\.\d+)(?:\.\d+|(?:rc|beta)\d+)?""")

  @JvmStatic
  fun getGoModules(project: Project): List<Module> {
    val service = GoSdkService.getInstance(project)
    return ModuleManager.getInstance(project).modules.filter { service.isGoModule(it) }
  }

  @JvmStatic
  fun getSdkMajorVersion(version: String?): String? = version?.let { VERSION.matchEntire(it) }?.groupValues?.get(1)
}
