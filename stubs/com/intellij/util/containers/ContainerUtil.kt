// Stand-in for the IDE platform's API, written for this project: collection helpers.
package com.intellij.util.containers

import java.util.function.Function
import java.util.function.Predicate

object ContainerUtil {
  @JvmStatic fun <T> filter(c: Collection<T>, p: Predicate<in T>) = c.filter(p::test)
  @JvmStatic fun <T> find(c: Collection<T>, p: Predicate<in T>) = c.firstOrNull(p::test)
  @JvmStatic fun <T, R : Any> mapNotNull(c: Collection<T>, f: Function<in T, out R?>) = c.mapNotNull(f::apply)
  @JvmStatic fun <T, R> map2Array(c: Collection<T>, type: Class<R>, f: Function<in T, out R>) =
    (java.lang.reflect.Array.newInstance(type, c.size) as Array<R>).also { a -> c.forEachIndexed { i, t -> a[i] = f.apply(t) } }
  @JvmStatic fun <T, K> groupBy(c: Collection<T>, f: Function<in T, out K>) = MultiMap<K, T>().also { m -> c.forEach { m.putValue(f.apply(it), it) } }
  @JvmStatic fun <T> getFirstItem(c: Collection<T>?) = c?.firstOrNull()
}

class MultiMap<K, V> {
  /**
   * Keys keep insertion order here, unlike a real MultiMap from its plain constructor, which uses
   * a HashMap.
   */
  private val map = LinkedHashMap<K, MutableList<V>>()
  fun putValue(key: K, value: V) = map.getOrPut(key) { mutableListOf() }.add(value)
  fun get(key: K): Collection<V> = map[key].orEmpty()
  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries
}
