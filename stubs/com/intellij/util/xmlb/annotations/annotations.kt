// Stand-in for the IDE platform's API, written for this project: serialization annotations.
package com.intellij.util.xmlb.annotations

annotation class Attribute(val value: String = "")
annotation class Property(val surroundWithTag: Boolean = true)
annotation class Tag(val value: String = "")
annotation class XMap(val entryTagName: String = "", val keyAttributeName: String = "", val valueAttributeName: String = "")
