// Stand-in for the IDE platform's API, written for this project: keys, user data, trackers, disposal.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.*
import java.util.concurrent.ConcurrentHashMap

class Key<T>(val name: String) {
  companion object {
    @JvmStatic fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  override fun <T> getUserData(key: Key<T>) = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

fun interface ModificationTracker {
  fun getModificationCount(): Long
}

open class SimpleModificationTracker : ModificationTracker {
  @Volatile private var count = 0L
  override fun getModificationCount() = count
  @Synchronized fun incModificationCount() {
    count++
  }
}

class Ref<T>(var value: T? = null) {
  fun get() = value
  fun set(v: T?) {
    value = v
  }
  companion object {
    @JvmStatic @JvmOverloads fun <T> create(value: T? = null) = Ref(value)
  }
}

/**
 * No range check here; the platform's TextRange rejects a negative start or a start past the end.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  fun substring(s: String) = s.substring(startOffset, endOffset)
}

class NlsContexts {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
  annotation class NotificationTitle
}

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
annotation class NlsSafe

object Disposer {
  private val children = WeakHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())
  /**
   * A parent that is already disposed is accepted here and its new child is never disposed; the
   * platform throws instead.
   */
  @JvmStatic fun register(parent: Disposable, child: Disposable) = synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }
  /** Children first, the last registered first. */
  @JvmStatic fun dispose(d: Disposable) {
    synchronized(this) {
      if (!disposed.add(d)) return
      children.remove(d)
    }?.asReversed()?.forEach(::dispose)
    d.dispose()
  }
}
