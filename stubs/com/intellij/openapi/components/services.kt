// Stand-in for the IDE platform's API, written for this project: components and services.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.*
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.impl.WorkspaceModelInternal
import com.intellij.platform.util.coroutines.childScope
import com.intellij.platform.workspace.jps.serialization.CustomImlComponentNameContributor
import com.intellij.util.messages.*
import kotlinx.coroutines.*

interface ComponentManager : UserDataHolder, Disposable {
  fun <T> getService(c: Class<T>): T
  val messageBus: MessageBus
  val isDisposed: Boolean
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

annotation class State(val name: String, val storages: Array<Storage> = [])
annotation class Storage(val value: String = "")

/** [kind] names the plugin.xml services: applicationService, projectService or moduleService. */
abstract class ComponentManagerImpl(private val kind: String) : UserDataHolderBase(), ComponentManager {
  private val services = LinkedHashMap<Class<*>, Any>()
  private val scope = CoroutineScope(SupervisorJob())
  override val messageBus: MessageBus = MessageBusImpl()
  final override var isDisposed = false
    private set

  override fun <T> getService(c: Class<T>): T = synchronized(services) {
    services[c]?.let { return c.cast(it) }
    // An unregistered class throws IllegalStateException here, whereas the platform's getService
    // returns null for it.
    check(!isDisposed && (c.isAnnotationPresent(Service::class.java) || PluginXml.ext("com.intellij.${kind}Service").any { it.attrs["serviceImplementation"] == c.name })) { "No service ${c.name}" }
    // the constructor takes this owner (Project, Module) or a coroutine scope
    val k = c.declaredConstructors.first { k -> k.parameterTypes.all { it == CoroutineScope::class.java || it.isInstance(this) } }
    k.isAccessible = true
    c.cast(k.newInstance(*k.parameterTypes.map { if (it == CoroutineScope::class.java) scope.childScope(c.name) else this }.toTypedArray()).also { services[c] = it })
  }

  override fun dispose() {
    isDisposed = true
    scope.cancel()
    synchronized(services) { services.values.reversed() }.filterIsInstance<Disposable>().forEach(Disposer::dispose)
  }
}

/** Keeps each module's components; only names that a contributor gives can be set. */
@Service(Service.Level.PROJECT)
class CustomImlComponentService(private val project: Project) {
  private val values = java.util.concurrent.ConcurrentHashMap<Pair<Module, String>, Any>()
  fun <T> getComponentValue(module: Module, name: String, c: Class<T>): T? = values[module to name]?.let(c::cast)
  fun setComponentValueBlocking(module: Module, name: String, value: Any?) {
    require(ExtensionPointName<CustomImlComponentNameContributor>("com.intellij.customImlComponentNameContributor").extensionList.any { it.getComponentName() == name }) { name }
    if (value == null) values.remove(module to name) else values[module to name] = value
    (WorkspaceModel.getInstance(project) as WorkspaceModelInternal).tracker.incModificationCount()
  }
  companion object {
    @JvmStatic fun getInstance(project: Project): CustomImlComponentService = project.service()
  }
}
