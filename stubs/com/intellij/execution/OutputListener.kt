// Stand-in for the IDE platform's API, written for this project: a listener that collects process output.
package com.intellij.execution

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.util.Key

open class OutputListener : ProcessListener {
  val output = ProcessOutput()

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (outputType == ProcessOutputTypes.STDOUT) output.appendStdout(event.text)
    else if (outputType == ProcessOutputTypes.STDERR) output.appendStderr(event.text)
  }

  override fun processTerminated(event: ProcessEvent) {
    output.exitCode = event.exitCode
  }
}
