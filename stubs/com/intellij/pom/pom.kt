// Stand-in for the IDE platform's API, written for this project: what PSI elements stand for.
package com.intellij.pom

interface PomTarget {
  fun isValid(): Boolean
}

interface PomTargetPsiElement : com.intellij.psi.PsiElement {
  fun getTarget(): PomTarget
}
