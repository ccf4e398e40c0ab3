/*
 * Holds the values read from a Go file's head, and fetches them for a PSI file through
 * GoFilePropertiesGist.
 */
package com.selradex.psi.properties;

import com.selradex.psi.GoFile;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the head of a Go file says; see {@link GoFilePropertiesParser}. */
public final class GoFileProperties {
  public final @Nullable String packageName;
  /**
   * The text after `+build` of each `// +build` line, joined by `|`; null when the joined text is
   * empty.
   */
  public final @Nullable String buildFlags;
  /**
   * The expression of the first `//go:build` line only; later ones do not replace it.
   */
  public final @Nullable String goBuildConstraint;
  public final boolean hasCImport;
  /**
   * Set by a `// Code generated ... DO NOT EDIT.` line before the package clause.
   */
  public final boolean isGenerated;

  public GoFileProperties(@Nullable String packageName, @Nullable String buildFlags, @Nullable String goBuildConstraint,
                          boolean hasCImport, boolean isGenerated) {
    this.packageName = packageName;
    this.buildFlags = buildFlags;
    this.goBuildConstraint = goBuildConstraint;
    this.hasCImport = hasCImport;
    this.isGenerated = isGenerated;
  }

  /** The gist's data for a Go file; null for any other file. */
  public static @Nullable GoFileProperties of(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    // A Go file with no virtual file gets null as well.
    if (!(file instanceof GoFile) || virtualFile == null) return null;
    return GoFilePropertiesGist.getInstance().getGist().getFileData(file.getProject(), virtualFile);
  }
}
