/*
 * Checks that a coroutine launched in a project's child scope is cancelled when the project
 * closes, even after a sibling child scope was cancelled first.
 */
package com.selradex

import kotlinx.coroutines.*
import kotlin.test.Test
import kotlin.test.assertTrue

class GoPluginCoroutineScopeHolderTest {
  @Test
  fun `child scope work is cancelled when the project closes`() {
    val p = GoProject()
    GoPluginCoroutineScopeHolder.childScope(p.project, "a").cancel()
    val job = GoPluginCoroutineScopeHolder.childScope(p.project, "b").launch { awaitCancellation() }
    assertTrue(job.isActive)
    p.close()
    runBlocking { withTimeout(5000) { job.join() } }
    assertTrue(job.isCancelled)
  }
}
