/*
 * The single Go language object, shared by the file type, Go files and build tokens.
 */
package com.selradex

import com.intellij.lang.Language

object GoLanguage : Language("Go")
