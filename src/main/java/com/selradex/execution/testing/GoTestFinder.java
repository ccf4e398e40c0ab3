/*
 * Treats a PSI file as a Go test file when its name ends in _test.go; null never is one.
 */
package com.selradex.execution.testing;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public final class GoTestFinder {
  private GoTestFinder() {}

  @Contract("null -> false")
  public static boolean isTestFile(@Nullable PsiFile file) {
    return file != null && file.getName().endsWith("_test.go");
  }
}
