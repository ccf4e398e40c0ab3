// Stand-in for the IDE platform's API, written for this project: child coroutine scopes.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.*
import kotlinx.coroutines.*

fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true) =
  CoroutineScope(coroutineContext + context + CoroutineName(name) + coroutineContext.job.let { if (supervisor) SupervisorJob(it) else Job(it) })
