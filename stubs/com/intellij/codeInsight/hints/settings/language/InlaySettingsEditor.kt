// Stand-in for the IDE platform's API, written for this project: tells the inlay settings preview editor apart.
package com.intellij.codeInsight.hints.settings.language

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** The stand-in has no settings dialog; a preview editor is one whose document carries this key set to true. */
@JvmField
val INLAY_SETTINGS_EDITOR: Key<Boolean> = Key.create("inlay.settings.editor")

fun isInlaySettingsEditor(editor: Editor): Boolean = editor.document.getUserData(INLAY_SETTINGS_EDITOR) == true
