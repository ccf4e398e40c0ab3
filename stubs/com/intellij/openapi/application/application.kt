// Stand-in for the IDE platform's API, written for this project: the application; read and write actions simply run; the EDT is AWT's.
package com.intellij.openapi.application

import com.intellij.openapi.components.*
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.*

interface Application : ComponentManager {
  val isUnitTestMode: Boolean
  fun runWriteAction(r: Runnable)
  fun invokeAndWait(r: Runnable)
}

object ApplicationManager {
  private val app: Application by lazy { ApplicationImpl() }
  @JvmStatic fun getApplication() = app
}

private class ApplicationImpl : ComponentManagerImpl("application"), Application {
  override val isUnitTestMode get() = false
  /**
   * Runs the action at once on the calling thread and takes no lock, while the platform takes the
   * write lock and requires the EDT.
   */
  override fun runWriteAction(r: Runnable) = r.run()
  override fun invokeAndWait(r: Runnable) {
    if (EventQueue.isDispatchThread()) r.run() else try {
      EventQueue.invokeAndWait(r)
    } catch (e: java.lang.reflect.InvocationTargetException) {
      throw e.cause!!
    }
  }
}

object ReadAction {
  @JvmStatic fun <T, E : Throwable> compute(c: ThrowableComputable<T, E>) = c.compute()
}

object WriteAction {
  @JvmStatic fun <E : Throwable> run(r: ThrowableRunnable<E>) = r.run()
  @JvmStatic fun <T, E : Throwable> compute(c: ThrowableComputable<T, E>) = c.compute()
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
suspend fun <T> readAction(action: () -> T) = action()
suspend fun <T> edtWriteAction(action: () -> T) = withContext(Dispatchers.EDT) { action() }
suspend fun <T> writeIntentReadAction(action: () -> T) = action()
fun <T> runReadActionBlocking(action: () -> T) = action()
