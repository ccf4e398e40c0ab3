// Stand-in for the IDE platform's API, written for this project: lock annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresWriteLock(val generateAssertion: Boolean = true)
