// Stand-in for the IDE platform's API, written for this project: line ranges and their text.
package com.intellij.diff.util

import com.intellij.diff.tools.util.text.LineOffsets

/** Lines [start1, end1) of the first text correspond to lines [start2, end2) of the second. */
data class Range(@JvmField val start1: Int, @JvmField val end1: Int, @JvmField val start2: Int, @JvmField val end2: Int)

class LinesRange(val startOffset: Int, val endOffset: Int)

object DiffRangeUtil {
  /** Offsets of the lines [line1, line2), line1 < line2; the last line's newline is included only when asked. */
  @JvmStatic
  fun getLinesRange(lineOffsets: LineOffsets, line1: Int, line2: Int, includeNewline: Boolean): LinesRange {
    val end = lineOffsets.getLineEnd(line2 - 1)
    return LinesRange(lineOffsets.getLineStart(line1), if (includeNewline && end < lineOffsets.textLength) end + 1 else end)
  }

  @JvmStatic
  fun getLinesContent(text: CharSequence, lineOffsets: LineOffsets, line1: Int, line2: Int, includeNewline: Boolean): CharSequence {
    val range = getLinesRange(lineOffsets, line1, line2, includeNewline)
    return text.subSequence(range.startOffset, range.endOffset)
  }
}
