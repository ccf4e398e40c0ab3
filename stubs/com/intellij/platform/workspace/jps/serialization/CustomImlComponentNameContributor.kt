// Stand-in for the IDE platform's API, written for this project: module component names.
package com.intellij.platform.workspace.jps.serialization

interface CustomImlComponentNameContributor {
  fun getComponentName(): String
}
