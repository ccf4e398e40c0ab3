/*
 * Token types of the // +build lexer: comma, negation, tags, spaces and a type for any other
 * single character, all in the Go language.
 */
package com.selradex.inspections.buildTag.plusBuild;

import com.selradex.GoLanguage;
import com.intellij.psi.tree.IElementType;

/** Tokens of a {@code // +build} line. */
public interface GoPlusBuildToken {
  IElementType TAG = new IElementType("TAG", GoLanguage.INSTANCE);
  IElementType COMMA = new IElementType(",", GoLanguage.INSTANCE);
  IElementType NOT = new IElementType("!", GoLanguage.INSTANCE);
  IElementType SPACE = new IElementType("SPACE", GoLanguage.INSTANCE);
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", GoLanguage.INSTANCE);
}
