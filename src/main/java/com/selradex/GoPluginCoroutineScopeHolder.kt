/*
 * A project service keeps the coroutine scope given to its constructor, and the static helper
 * hands out named child scopes of it, so their jobs are cancelled along with that scope.
 */
package com.selradex

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
class GoPluginCoroutineScopeHolder(private val coroutineScope: CoroutineScope) {
    companion object {
        @JvmStatic
        fun childScope(project: Project, name: String): CoroutineScope {
            return project.service<GoPluginCoroutineScopeHolder>().coroutineScope.childScope(name)
        }
    }
}
