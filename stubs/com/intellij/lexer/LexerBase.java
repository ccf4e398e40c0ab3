// Stand-in for the IDE platform's API, written for this project: lexers.
package com.intellij.lexer;

public abstract class LexerBase extends Lexer {
}
