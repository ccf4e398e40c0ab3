// Stand-in for the IDE platform's API, written for this project: thread checks.
package com.intellij.util.concurrency

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = check(java.awt.EventQueue.isDispatchThread()) { "Not on the EDT" }
}
