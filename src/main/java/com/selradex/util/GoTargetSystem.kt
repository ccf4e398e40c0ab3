package com.selradex.util

import com.selradex.inspections.buildTag.GoBuildLexer
import com.selradex.inspections.buildTag.GoBuildToken
import com.intellij.psi.tree.IElementType
import com.intellij.util.ThreeState

/** The system a module builds for; [compiler] null means any compiler, [toolTags] null means not known. */
class GoTargetSystem(
  @JvmField val os: String,
  @JvmField val arch: String,
  @JvmField val compiler: String?,
  @JvmField val cgo: ThreeState,
  @JvmField val customFlags: Array<String>,
  @JvmField val experiments: Array<String>,
  @JvmField val toolTags: Set<String>?,
) {
  /**
   * Whether a build tag holds for this target. Release tags (`go1.N`) are taken to hold, as for a
   * current SDK.
   */
  fun supportsFlag(tag: String): Boolean = when (tag) {
    os, arch -> true
    "unix" -> os in UNIX_OS
    "linux" -> os == "android"
    "solaris" -> os == "illumos"
    "darwin" -> os == "ios"
    "gc", "gccgo" -> compiler == null || compiler == tag
    "cgo" -> cgo == ThreeState.YES
    else -> tag in customFlags || tag.startsWith("goexperiment.") && tag.substring(13) in experiments ||
            toolTags?.contains(tag) == true || RELEASE_TAG.matches(tag)
  }

  /** Evaluates a `//go:build` expression; null when it does not parse. */
  fun matchesBuildExpression(expression: String): Boolean? = BuildExpression(expression, ::supportsFlag).evaluate()

  /** Evaluates `+build` lines joined by `|`: lines AND-ed, space-separated terms OR-ed, comma-separated tags AND-ed. */
  fun matchesPlusBuild(lines: String): Boolean = lines.split('|').all { line ->
    line.split(' ', '\t').filter { it.isNotEmpty() }.any { term ->
      term.split(',').all { if (it.startsWith("!")) !supportsFlag(it.substring(1)) else supportsFlag(it) }
    }
  }

  private companion object {
    val UNIX_OS = setOf("aix", "android", "darwin", "dragonfly", "freebsd", "hurd", "illumos", "ios", "linux", "netbsd",
                        "openbsd", "solaris")
    val RELEASE_TAG = Regex("go1\\.\\d+")
  }
}

/** `or := and ('||' and)*`, `and := not ('&&' not)*`, `not := '!' not | '(' or ')' | TAG`. */
private class BuildExpression(expression: String, private val holds: (String) -> Boolean) {
  private val tokens = mutableListOf<Pair<IElementType, String>>()
  private var pos = 0

  init {
    val lexer = GoBuildLexer()
    lexer.start(expression)
    while (true) {
      val type = lexer.tokenType ?: break
      if (type != GoBuildToken.SPACE) tokens += type to lexer.tokenText
      lexer.advance()
    }
  }

  fun evaluate(): Boolean? = try {
    or().takeIf { pos == tokens.size }
  }
  catch (e: IllegalStateException) {
    null
  }

  private fun or(): Boolean {
    var value = and()
    while (next(GoBuildToken.OR)) value = and() or value
    return value
  }

  private fun and(): Boolean {
    var value = not()
    while (next(GoBuildToken.AND)) value = not() and value
    return value
  }

  private fun not(): Boolean = when {
    next(GoBuildToken.NOT) -> !not()
    next(GoBuildToken.LPAREN) -> or().also { check(next(GoBuildToken.RPAREN)) }
    else -> check(next(GoBuildToken.TAG)).let { holds(tokens[pos - 1].second) }
  }

  private fun next(type: IElementType) = (tokens.getOrNull(pos)?.first == type).also { if (it) pos++ }
}
