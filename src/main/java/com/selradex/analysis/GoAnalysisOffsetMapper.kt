/*
 * Maps byte offsets to char offsets in the text, counting UTF-8 lengths except that each '\n'
 * weighs the separator's length. The one-argument lookup caches every answer and serves rising
 * offsets by advancing a shared byte and char cursor, so calls made in order cost one pass in
 * total. A smaller offset triggers a stateless rescan from the start. An offset inside a
 * multi-byte character resolves to that character's first char, and an offset past the end gives
 * null.
 */
package com.selradex.analysis

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class GoAnalysisOffsetMapper(
    private val text: CharSequence,
    analysisLineSeparator: String = "\n",
) {
    /**
     * With "\r\n", each '\n' in the text advances the byte count by 2.
     */
    private val analysisNewlineByteLength = analysisLineSeparator.length
    /**
     * Null results are cached too, so containsKey is needed to tell a cached null from a miss.
     */
    private val convertedOffsets = HashMap<Int, Int?>()
    /**
     * This and the next field mark the same code point boundary, and only scanForwardTo moves
     * them.
     */
    private var currentByteOffset = 0
    private var currentDocumentOffset = 0

    fun toDocumentOffset(byteOffset: Int): Int? {
        if (byteOffset < 0) return null
        if (convertedOffsets.containsKey(byteOffset)) {
            return convertedOffsets[byteOffset]
        }

        val result = when {
            // Earlier offsets rescan the whole text so the cursor never moves backwards.
            byteOffset >= currentByteOffset -> scanForwardTo(byteOffset)
            else -> toDocumentOffset(0, text.length, byteOffset)
        }
        convertedOffsets[byteOffset] = result
        return result
    }

    /**
     * Counts bytes from zero at startOffset. With text "aé", byte 2 lands inside é's two bytes and
     * returns 1, byte 3 returns 2, and byte 4 returns null.
     */
    fun toDocumentOffset(startOffset: Int, endOffset: Int, byteOffset: Int): Int? {
        if (byteOffset < 0) {
            return null
        }

        var currentByteOffset = 0
        var currentDocumentOffset = startOffset

        while (currentDocumentOffset < endOffset) {
            if (currentByteOffset == byteOffset) {
                return currentDocumentOffset
            }

            val ch = codePointAt(text, currentDocumentOffset, endOffset)
            val codePointByteLength = analysisByteLength(ch)
            if (currentByteOffset + codePointByteLength > byteOffset) {
                return currentDocumentOffset
            }

            currentByteOffset += codePointByteLength
            currentDocumentOffset += Character.charCount(ch)
        }

        // An offset exactly at the end maps to endOffset.
        if (currentByteOffset == byteOffset) {
            return endOffset
        }
        return null
    }

    /**
     * Leaves the cursor on the boundary at or before byteOffset, so the next larger lookup resumes
     * there.
     */
    private fun scanForwardTo(byteOffset: Int): Int? {
        while (currentDocumentOffset < text.length) {
            if (currentByteOffset == byteOffset) {
                return currentDocumentOffset
            }

            val ch = codePointAt(text, currentDocumentOffset, text.length)
            val codePointByteLength = analysisByteLength(ch)
            if (currentByteOffset + codePointByteLength > byteOffset) {
                return currentDocumentOffset
            }

            currentByteOffset += codePointByteLength
            currentDocumentOffset += Character.charCount(ch)
        }

        if (currentByteOffset == byteOffset) {
            return text.length
        }
        return null
    }

    /**
     * At the last char before endOffset, this reads that char alone, so a high surrogate is never
     * paired with a char past the range.
     */
    private fun codePointAt(chars: CharSequence, offset: Int, endOffset: Int): Int = when {
        offset + 1 < endOffset -> Character.codePointAt(chars, offset)
        else -> chars[offset].code
    }

    private fun analysisByteLength(codePoint: Int): Int = when (codePoint) {
        '\n'.code -> analysisNewlineByteLength
        else -> utf8ByteLength(codePoint)
    }

    private fun utf8ByteLength(codePoint: Int): Int = when {
        codePoint < 0x80 -> 1
        codePoint < 0x800 -> 2
        // Matching surrogate pairs were already joined into one code point, so only an unpaired
        // half reaches this case.
        codePoint in 0xD800..0xDFFF -> 1
        codePoint < 0x10000 -> 3
        else -> 4
    }
}
