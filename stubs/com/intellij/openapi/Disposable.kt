// Stand-in for the IDE platform's API, written for this project: disposables.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
