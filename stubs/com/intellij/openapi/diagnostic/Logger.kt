// Stand-in for the IDE platform's API, written for this project: logging through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CancellationException
import java.util.logging.Level

/**
 * Offers no error or trace methods, which the platform's Logger has.
 */
open class Logger(private val log: java.util.logging.Logger) {
  val isDebugEnabled get() = log.isLoggable(Level.FINE)
  fun debug(message: String) = log.fine(message)
  fun debug(message: String, vararg details: Any?) = log.fine(message + details.joinToString(""))
  fun info(message: String) = log.info(message)
  @JvmOverloads fun warn(message: String, t: Throwable? = null) = log.log(Level.WARNING, message, t)
  companion object {
    @JvmStatic fun getInstance(category: String) = Logger(java.util.logging.Logger.getLogger(category))
    @JvmStatic fun getInstance(c: Class<*>) = getInstance("#" + c.name)
  }
}

interface ControlFlowException

inline fun <reified T : Any> logger() = Logger.getInstance(T::class.java)

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

fun rethrowControlFlowException(e: Throwable) {
  if (e is ControlFlowException || e is CancellationException) throw e
}
