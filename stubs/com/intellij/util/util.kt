// Stand-in for the IDE platform's API, written for this project: small helpers.
package com.intellij.util

object ArrayUtil {
  @JvmStatic fun toStringArray(c: Collection<String>) = c.toTypedArray()
}

object ObjectUtils {
  @JvmStatic fun <T> tryCast(o: Any?, c: Class<T>): T? = if (c.isInstance(o)) c.cast(o) else null
}

object PathUtil {
  /**
   * Only '/' splits here; the platform's PathUtil also treats backslashes as separators.
   */
  @JvmStatic fun getParentPath(path: String) = path.substringBeforeLast('/', "")
  @JvmStatic fun getFileName(path: String) = path.substringAfterLast('/')
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}

fun interface ThrowableRunnable<E : Throwable> {
  fun run()
}

enum class ThreeState { YES, NO, UNSURE }
