// Stand-in for the IDE platform's API, written for this project: code vision entries and their placement.
package com.intellij.codeInsight.codeVision

import javax.swing.Icon

enum class CodeVisionAnchorKind { Right }

interface CodeVisionRelativeOrdering

abstract class CodeVisionEntry(val providerId: String, val icon: Icon?, val longPresentation: String, val tooltip: String)
