/*
 * Checks the one registered dialog background provider: dark themes get the dark image, islands
 * only changes a dark theme, and both light themes get the light image.
 */
package com.selradex

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.impl.DialogBackgroundImageProviderBase
import kotlin.test.Test
import kotlin.test.assertEquals

class GoLandDialogBackgroundImageProviderTest {
  @Test
  fun imageForTheme() {
    val p = ExtensionPointName<DialogBackgroundImageProviderBase>("com.intellij.dialogBackgroundImageProvider").extensionList.single()
    // Opening the stream fails the test when the URL names no readable resource.
    fun image(dark: Boolean, islands: Boolean) =
      p.getImageUrl(dark, islands)!!.also { it.openStream().close() }.path.substringAfterLast("Background-")
    assertEquals(
      listOf("dark.svg", "islands-dark.svg", "light.svg", "light.svg"),
      listOf(image(true, false), image(true, true), image(false, false), image(false, true)),
    )
  }
}
