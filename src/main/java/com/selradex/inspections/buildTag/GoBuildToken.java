/*
 * Token types emitted by the //go:build lexer, all in the Go language. The operator types are
 * named by their own text, and TAG, SPACE and BAD_CHARACTER are named by role.
 */
package com.selradex.inspections.buildTag;

import com.selradex.GoLanguage;
import com.intellij.psi.tree.IElementType;

/** Tokens of a {@code //go:build} expression. */
public interface GoBuildToken {
  IElementType TAG = new IElementType("TAG", GoLanguage.INSTANCE);
  IElementType AND = new IElementType("&&", GoLanguage.INSTANCE);
  IElementType OR = new IElementType("||", GoLanguage.INSTANCE);
  IElementType NOT = new IElementType("!", GoLanguage.INSTANCE);
  IElementType LPAREN = new IElementType("(", GoLanguage.INSTANCE);
  IElementType RPAREN = new IElementType(")", GoLanguage.INSTANCE);
  IElementType SPACE = new IElementType("SPACE", GoLanguage.INSTANCE);
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", GoLanguage.INSTANCE);
}
