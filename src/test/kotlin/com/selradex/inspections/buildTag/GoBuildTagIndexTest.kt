/*
 * Tests the build tag index, whose keys are the tags named on //go:build and // +build lines, and
 * the two lexers for those lines.
 */
package com.selradex.inspections.buildTag

import com.intellij.lexer.LexerBase
import com.intellij.util.indexing.FileBasedIndex
import com.selradex.GoProject
import com.selradex.inspections.buildTag.plusBuild.GoPlusBuildLexer
import kotlin.test.Test
import kotlin.test.assertEquals

class GoBuildTagIndexTest {
  @Test
  fun `index gives the tags of both constraint lines`() = GoProject(mapOf(
    "a.go" to "//go:build (linux || darwin) && !cgo\n// +build linux,!cgo darwin\n// +build go1.5\n\npackage a\n",
    "b.go" to "package b\n",
  )).use { p ->
    fun tags(f: String) = FileBasedIndex.getInstance().getFileData(GoBuildTagIndex.KEY, p.file(f), p.project).keys
    // Operators and negation add no key, and linux and darwin appear once even though both
    // constraint lines name them.
    assertEquals(setOf("linux", "darwin", "cgo", "go1.5"), tags("a.go"))
    assertEquals(emptySet(), tags("b.go"))
  }

  @Test
  fun `lexers split operators and tags`() {
    fun lex(l: LexerBase, s: String) = buildList {
      l.start(s)
      while (l.tokenType != null) add("${l.tokenType}:${l.tokenText}").also { l.advance() }
    }
    // Tags may hold digits, dots and underscores. A lone & is a bad character, while && is a
    // single token.
    assertEquals(listOf("(:(", "TAG:a", "||:||", "TAG:b_1", "):)", "SPACE: ", "&&:&&", "!:!", "TAG:go1.2", "BAD_CHARACTER:&"),
                 lex(GoBuildLexer(), "(a||b_1) &&!go1.2&"))
    assertEquals(listOf("TAG:a", ",:,", "!:!", "TAG:b", "SPACE:  ", "TAG:c"), lex(GoPlusBuildLexer(), "a,!b  c"))
  }
}
