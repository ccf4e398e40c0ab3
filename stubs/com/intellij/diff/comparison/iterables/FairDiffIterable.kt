// Stand-in for the IDE platform's API, written for this project: the changed line ranges of a diff.
package com.intellij.diff.comparison.iterables

import com.intellij.diff.util.Range

/** The changed ranges, in order; the lines between them are equal. */
class FairDiffIterable(private val changes: List<Range>) {
  fun iterateChanges(): Iterable<Range> = changes
}

object DiffIterableUtil {
  /** How many lines the range adds (negative: removes). */
  @JvmStatic fun getRangeDelta(range: Range): Int = (range.end2 - range.start2) - (range.end1 - range.start1)
}
