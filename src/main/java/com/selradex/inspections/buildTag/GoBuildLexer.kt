/*
 * A base lexer splits build constraint text into tokens, and GoBuildLexer configures it with the
 * //go:build operators. Each advance starts at the end of the previous token and takes the first
 * listed operator that matches there. Otherwise it takes a run of whitespace, a run of tag
 * characters, or one bad character. The only state kept between tokens is positions, so getState
 * is always 0.
 */
package com.selradex.inspections.buildTag

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType

/** Tags (letters, digits, `_`, `.`), operators and spaces; any other character is a token of its own. */
abstract class GoTagLexer(
  private val operators: List<Pair<String, IElementType>>,
  private val tag: IElementType,
  private val space: IElementType,
  private val bad: IElementType,
) : LexerBase() {
  private var buffer: CharSequence = ""
  private var end = 0
  private var tokenStart = 0
  private var tokenEnd = 0
  private var tokenType: IElementType? = null

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    this.buffer = buffer
    end = endOffset
    // Setting tokenEnd to the start offset makes advance begin the first token there.
    tokenEnd = startOffset
    advance()
  }

  override fun advance() {
    tokenStart = tokenEnd
    // At the end offset the token type becomes null, which signals that the input is used up.
    if (tokenStart >= end) {
      tokenType = null
      return
    }
    // Operators are tried in list order, and the bound check keeps a match from running past end.
    // "&&" matches in "&&b", while a lone "&" matches no operator and becomes a bad token.
    val operator = operators.firstOrNull { (text, _) -> tokenStart + text.length <= end && buffer.startsWith(text, tokenStart) }
    tokenEnd = tokenStart + (operator?.first?.length ?: 1)
    tokenType = when {
      operator != null -> operator.second
      // For example, "linux && !cgo" yields TAG linux, SPACE, AND, SPACE, NOT, TAG cgo.
      buffer[tokenStart].isWhitespace() -> space.also { while (tokenEnd < end && buffer[tokenEnd].isWhitespace()) tokenEnd++ }
      isTagChar(buffer[tokenStart]) -> tag.also { while (tokenEnd < end && isTagChar(buffer[tokenEnd])) tokenEnd++ }
      else -> bad
    }
  }

  private fun isTagChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '.'

  override fun getState() = 0
  override fun getTokenType() = tokenType
  override fun getTokenStart() = tokenStart
  override fun getTokenEnd() = tokenEnd
  override fun getBufferSequence() = buffer
  override fun getBufferEnd() = end
}

/** Lexer of a `//go:build` expression: tags, `&&`, `||`, `!`, parentheses and spaces. */
class GoBuildLexer : GoTagLexer(
  listOf("&&" to GoBuildToken.AND, "||" to GoBuildToken.OR, "!" to GoBuildToken.NOT, "(" to GoBuildToken.LPAREN, ")" to GoBuildToken.RPAREN),
  GoBuildToken.TAG, GoBuildToken.SPACE, GoBuildToken.BAD_CHARACTER,
)
