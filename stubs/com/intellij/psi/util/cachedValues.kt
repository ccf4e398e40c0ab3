// Stand-in for the IDE platform's API, written for this project: cached values; each is computed every time here.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*

interface CachedValue<T>

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?
  class Result<T>(val value: T, vararg dependencies: Any) {
    companion object {
      @JvmStatic fun <T> create(value: T, vararg dependencies: Any) = Result(value, *dependencies)
    }
  }
}

object CachedValuesManager {
  @JvmStatic fun getManager(project: Project) = this
  fun <T> getCachedValue(holder: UserDataHolder, key: Key<CachedValue<T>>, provider: CachedValueProvider<T>, trackValue: Boolean) = getCachedValue(holder, provider)
  fun <T> getCachedValue(holder: UserDataHolder, provider: CachedValueProvider<T>) = provider.compute()?.value as T
}
