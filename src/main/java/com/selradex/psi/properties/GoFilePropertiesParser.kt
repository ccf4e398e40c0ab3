package com.selradex.psi.properties

/**
 * Reads a Go file's head up to the end of its imports: `//go:build`, `// +build` (the text after
 * `+build` of each line, joined by `|`) and the generated-code comment before the package clause,
 * the package name, and `import "C"`. In chunks, [partialParse] reads the complete lines and keeps
 * the unfinished last one in [prefixForNextIteration] for the caller to put before the next chunk.
 */
class GoFilePropertiesParser {
  private enum class State { PACKAGE, PACKAGE_NAME, IMPORTS, IMPORT, IMPORT_BLOCK, DONE }

  private var state = State.PACKAGE
  private var inBlockComment = false
  private var packageName: String? = null
  private val buildFlags = mutableListOf<String>()
  private var goBuildConstraint: String? = null
  private var hasCImport = false
  private var isGenerated = false
  var prefixForNextIteration = ""
    private set

  fun isFinished() = state == State.DONE

  fun parse(text: CharSequence): GoFileProperties {
    partialParse(text.toString())
    return getFileProperties()
  }

  fun partialParse(text: String) {
    var start = 0
    while (!isFinished()) {
      val end = text.indexOf('\n', start)
      if (end < 0) break
      parseLine(text.substring(start, end))
      start = end + 1
    }
    prefixForNextIteration = if (isFinished()) "" else text.substring(start)
  }

  /** The properties read so far; an unfinished last line is read as the file's last line. */
  fun getFileProperties(): GoFileProperties {
    parseLine(prefixForNextIteration)
    prefixForNextIteration = ""
    return GoFileProperties(packageName, buildFlags.joinToString("|").ifEmpty { null }, goBuildConstraint, hasCImport, isGenerated)
  }

  private fun parseLine(rawLine: String) {
    val line = rawLine.removeSuffix("\r")
    val trimmed = line.trim()
    if (state == State.PACKAGE && !inBlockComment && trimmed.startsWith("//")) {
      val comment = trimmed.substring(2)
      val plusBuild = comment.trimStart()
      when {
        isDirective(comment, "go:build") -> if (goBuildConstraint == null) goBuildConstraint = comment.substring(8).trim()
        isDirective(plusBuild, "+build") -> buildFlags += plusBuild.substring(6).trim()
        GENERATED.matches(line) -> isGenerated = true
      }
      return
    }
    var i = 0
    while (i < line.length && !isFinished()) {
      val c = line[i]
      i = when {
        inBlockComment -> line.indexOf("*/", i).let { if (it < 0) line.length else { inBlockComment = false; it + 2 } }
        line.startsWith("//", i) -> line.length
        line.startsWith("/*", i) -> { inBlockComment = true; i + 2 }
        c.isWhitespace() -> i + 1
        else -> {
          var end = i + 1
          if (c == '"' || c == '`') end = line.indexOf(c, end).let { if (it < 0) line.length else it + 1 }
          else if (isWordChar(c)) while (end < line.length && isWordChar(line[end])) end++
          token(line.substring(i, end))
          end
        }
      }
    }
  }

  private fun token(token: String) {
    state = when (state) {
      State.PACKAGE -> if (token == "package") State.PACKAGE_NAME else State.PACKAGE
      State.PACKAGE_NAME -> { packageName = token; State.IMPORTS }
      State.IMPORTS -> when (token) { "import" -> State.IMPORT; ";" -> State.IMPORTS; else -> State.DONE }
      State.IMPORT -> when {
        token == "(" -> State.IMPORT_BLOCK
        isPath(token) -> { hasCImport = hasCImport || isC(token); State.IMPORTS }
        else -> State.IMPORT // an import name: _, . or an identifier
      }
      State.IMPORT_BLOCK -> { hasCImport = hasCImport || isC(token); if (token == ")") State.IMPORTS else State.IMPORT_BLOCK }
      State.DONE -> State.DONE
    }
  }

  private companion object {
    val GENERATED = Regex("^// Code generated .* DO NOT EDIT\\.$")

    fun isDirective(text: String, name: String) =
      text.startsWith(name) && (text.length == name.length || text[name.length].isWhitespace())

    fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_'

    fun isPath(token: String) = token[0] == '"' || token[0] == '`'

    fun isC(token: String) = token == "\"C\"" || token == "`C`"
  }
}
