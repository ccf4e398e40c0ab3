package com.selradex.util

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs the task to its end on a background thread. Cancelling the coroutine cancels the task's
 * progress indicator (which stops the process) and waits for the task to finish.
 */
suspend fun runGoExecutorTask(task: Task.Backgroundable) {
  val indicator = EmptyProgressIndicator()
  coroutineScope {
    val job = launch(Dispatchers.IO) {
      try {
        task.run(indicator)
        indicator.checkCanceled()
        task.onSuccess()
      }
      catch (e: ProcessCanceledException) {
        task.onCancel()
      }
      catch (e: Throwable) {
        task.onThrowable(e)
      }
      finally {
        task.onFinished()
      }
    }
    try {
      job.join()
    }
    catch (e: CancellationException) {
      indicator.cancel()
      throw e
    }
  }
}
