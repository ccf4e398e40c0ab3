// Stand-in for the IDE platform's API, written for this project: documents and editors.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence
  val textLength: Int
  val lineCount: Int
  fun getLineStartOffset(line: Int): Int
  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(start: Int, end: Int)
  fun replaceString(start: Int, end: Int, s: CharSequence)
  fun setText(text: CharSequence)
  val isWritable: Boolean
  val modificationStamp: Long
}

interface Editor {
  val project: Project?
  val document: Document
}
