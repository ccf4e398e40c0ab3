// Stand-in for the IDE platform's API, written for this project: documents as text with line offsets.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

/** Lines end at '\n': "a\nb\n" has three lines, the last one empty. */
class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val chars = StringBuilder(text)
  override var modificationStamp = 0L
    private set
  private val starts get() = listOf(0) + chars.indices.filter { chars[it] == '\n' }.map { it + 1 }
  override val text @Synchronized get() = chars.toString()
  override val charsSequence: CharSequence get() = text
  override val textLength get() = chars.length
  override val lineCount get() = starts.size
  override fun getLineStartOffset(line: Int) = starts[line]
  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  override fun deleteString(start: Int, end: Int) = replaceString(start, end, "")
  @Synchronized override fun replaceString(start: Int, end: Int, s: CharSequence) {
    chars.replace(start, end, s.toString())
    modificationStamp++
  }
  override fun setText(text: CharSequence) = replaceString(0, chars.length, text)
  override val isWritable get() = true
}

class EditorImpl(override val document: Document, override val project: Project?) : Editor
