// Stand-in for the IDE platform's API, written for this project: tasks with progress.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.*
import com.intellij.openapi.project.Project

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onSuccess() {}
  open fun onCancel() {}
  open fun onThrowable(error: Throwable) = Logger.getInstance(javaClass).warn(title, error)
  open fun onFinished() {}
  abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean = true) : Task(project, title)
}

interface ProgressIndicator {
  val isCanceled: Boolean
  fun cancel()
  fun checkCanceled()
}

open class EmptyProgressIndicator : ProgressIndicator {
  @Volatile override var isCanceled = false
  override fun cancel() {
    isCanceled = true
  }
  override fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

class ProcessCanceledException : RuntimeException(), ControlFlowException

object ProgressManager {
  @JvmStatic fun getInstance() = this
  /** To its end on this thread: run, then onSuccess, onCancel or onThrowable, then onFinished. */
  fun run(task: Task) {
    try {
      EmptyProgressIndicator().also(task::run).checkCanceled()
      task.onSuccess()
    } catch (e: ProcessCanceledException) {
      task.onCancel()
    } catch (e: Throwable) {
      task.onThrowable(e)
    } finally {
      task.onFinished()
    }
  }
}
