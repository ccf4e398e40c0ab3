// Stand-in for the IDE platform's API, written for this project: process events and listeners.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.EventObject

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

/**
 * The source may be any object here, while the platform's ProcessEvent takes a ProcessHandler.
 */
class ProcessEvent @JvmOverloads constructor(source: Any, val text: String? = null, val exitCode: Int = 0) : EventObject(source)

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<Any> = Key.create("stdout")
  @JvmField val STDERR: Key<Any> = Key.create("stderr")
}

/** Collected output of a process. */
class ProcessOutput {
  private val out = StringBuilder()
  private val err = StringBuilder()
  val stdout: String get() = synchronized(out) { out.toString() }
  val stderr: String get() = synchronized(err) { err.toString() }
  @Volatile var exitCode: Int = 0

  fun appendStdout(text: String?) { synchronized(out) { out.append(text ?: "") } }
  fun appendStderr(text: String?) { synchronized(err) { err.append(text ?: "") } }
}
