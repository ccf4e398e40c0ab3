// Stand-in for the IDE platform's API, written for this project: line start and end offsets of a text or document.
package com.intellij.diff.tools.util.text

import com.intellij.openapi.editor.Document

/** Lines are separated by '\n'; a text ending with '\n' has an empty last line. */
interface LineOffsets {
  val lineCount: Int
  val textLength: Int
  fun getLineStart(line: Int): Int
  /** End of the line, before its '\n'. */
  fun getLineEnd(line: Int): Int
}

object LineOffsetsUtil {
  /** A live view: it follows later edits of the document. */
  @JvmStatic
  fun create(document: Document): LineOffsets = object : LineOffsets {
    override val lineCount get() = document.lineCount
    override val textLength get() = document.textLength
    override fun getLineStart(line: Int) = document.getLineStartOffset(line)
    override fun getLineEnd(line: Int) = if (line + 1 < lineCount) document.getLineStartOffset(line + 1) - 1 else textLength
  }

  @JvmStatic
  fun create(text: CharSequence): LineOffsets = object : LineOffsets {
    private val starts = IntArray(text.count { it == '\n' } + 1).also { starts ->
      var line = 1
      text.forEachIndexed { i, c -> if (c == '\n') starts[line++] = i + 1 }
    }
    override val lineCount get() = starts.size
    override val textLength = text.length
    override fun getLineStart(line: Int) = starts[line]
    override fun getLineEnd(line: Int) = if (line + 1 < starts.size) starts[line + 1] - 1 else textLength
  }
}
