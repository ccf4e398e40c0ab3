/*
 * Tests GoOverlay and the byte-to-document offset mapper. GoOverlay copies unsaved Go documents of
 * a package into a temporary directory and writes a JSON Replace map from each real path to its
 * copy.
 */
package com.selradex.analysis

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.selradex.GoProject
import com.selradex.analysis.cache.GoOverlay
import com.selradex.analysis.cache.toCommandPath
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*

class GoAnalysisTest {
  @Test
  fun overlay() {
    GoProject(mapOf("go.mod" to "module m\n", "p/a.go" to "package p\n")).use { gp ->
      val pkg = gp.dir.resolve("p")
      fun create() = runBlocking { GoOverlay.create(gp.project, pkg) }
      // No document differs from disk yet, so no overlay is made.
      assertNull(create())
      val fdm = FileDocumentManager.getInstance()
      val doc = fdm.getDocument(gp.file("p/a.go"))!!
      doc.insertString(10, "var X = 1\n")
      try {
        val o = create()!!
        val json = Path.of(o.jsonPath)
        val target = pkg.resolve("a.go").toCommandPath()
        val copy = json.resolveSibling("p/a.go")
        assertEquals(
          buildJsonObject { putJsonObject("Replace") { put(target, copy.toCommandPath()) } },
          Json.parseToJsonElement(json.readText()),
        )
        assertEquals("package p\nvar X = 1\n", copy.readText())
        val r = o.targetPathReplacer()
        // The replacer maps a copy's relative path back to its real target and leaves other paths
        // unchanged.
        assertEquals(listOf(target, "/x/b.go"), listOf(r("p/a.go"), r("/x/b.go")))
        o.close()
        assertFalse(json.parent.exists())
        Files.delete(gp.dir.resolve("go.mod"))
        // Without go.mod no overlay is made, even though the document is still modified.
        assertNull(create())
      } finally {
        // Discards the unsaved edit so it does not carry into later tests.
        fdm.reloadFromDisk(doc)
      }
    }
  }

  @Test
  fun byteOffsets() {
    // bytes: a 0, é 1-2, € 3-5, 😀 6-9, CRLF 10-11, b 12, end 13
    val m = GoAnalysisOffsetMapper("aé€😀\nb", "\r\n")
    // A byte inside a character or inside CRLF maps to that character's document start: byte 8,
    // inside the emoji, gives 3. Negative bytes and bytes past 13 give null.
    val forward = listOf(0, 1, 2, 3, 4, 6, 8, 10, 11, 12, 13, 14, -1)
    val backward = listOf(9, 7, 5, -2)
    assertEquals(
      listOf(0, 1, 1, 2, 2, 3, 3, 5, 5, 6, 7, null, null) + listOf(3, 3, 2, null),
      (forward + backward).map(m::toDocumentOffset),
    )
  }
}
