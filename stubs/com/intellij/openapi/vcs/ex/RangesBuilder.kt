// Stand-in for the IDE platform's API, written for this project: a line diff (common prefix and suffix, then LCS).
package com.intellij.openapi.vcs.ex

import com.intellij.diff.comparison.iterables.FairDiffIterable
import com.intellij.diff.tools.util.text.LineOffsets
import com.intellij.diff.util.Range

object RangesBuilder {
  /** Above this many cells the middle part is one changed range instead of an LCS table. */
  private const val MAX_TABLE = 4_000_000L

  @JvmStatic
  fun compareLines(text1: CharSequence, text2: CharSequence, lineOffsets1: LineOffsets, lineOffsets2: LineOffsets): FairDiffIterable {
    val a = lines(text1, lineOffsets1)
    val b = lines(text2, lineOffsets2)
    var pre = 0
    while (pre < a.size && pre < b.size && a[pre] == b[pre]) pre++
    var suf = 0
    while (suf < a.size - pre && suf < b.size - pre && a[a.size - 1 - suf] == b[b.size - 1 - suf]) suf++
    val n = a.size - pre - suf
    val m = b.size - pre - suf
    val changes = ArrayList<Range>()
    if (n.toLong() * m > MAX_TABLE) {
      changes.add(Range(pre, pre + n, pre, pre + m))
      return FairDiffIterable(changes)
    }
    // lcs[i][j]: length of the longest common subsequence of a[pre+i until pre+n] and b[pre+j until pre+m]
    val lcs = Array(n + 1) { IntArray(m + 1) }
    for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
      lcs[i][j] = if (a[pre + i] == b[pre + j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    }
    var i = 0
    var j = 0
    var si = 0
    var sj = 0
    while (i < n || j < m) {
      if (i < n && j < m && a[pre + i] == b[pre + j]) {
        if (si < i || sj < j) changes.add(Range(pre + si, pre + i, pre + sj, pre + j))
        si = ++i
        sj = ++j
      }
      else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) j++
      else i++
    }
    if (si < n || sj < m) changes.add(Range(pre + si, pre + n, pre + sj, pre + m))
    return FairDiffIterable(changes)
  }

  private fun lines(text: CharSequence, offsets: LineOffsets): List<String> =
    List(offsets.lineCount) { text.subSequence(offsets.getLineStart(it), offsets.getLineEnd(it)).toString() }
}
