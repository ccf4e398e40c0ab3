// Stand-in for the IDE platform's API, written for this project: element types.
package com.intellij.psi.tree

open class IElementType(private val debugName: String, val language: com.intellij.lang.Language?) {
  override fun toString() = debugName
}
