package com.selradex.inspections.buildTag.plusBuild

import com.selradex.inspections.buildTag.GoTagLexer

/** Lexer of a `// +build` line: tags, `,`, `!` and spaces. */
class GoPlusBuildLexer : GoTagLexer(
  listOf("," to GoPlusBuildToken.COMMA, "!" to GoPlusBuildToken.NOT),
  GoPlusBuildToken.TAG, GoPlusBuildToken.SPACE, GoPlusBuildToken.BAD_CHARACTER,
)
