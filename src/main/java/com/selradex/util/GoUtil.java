/*
 * Static helpers that find the module of a PSI element or file, map this JVM's os.name and os.arch
 * to Go's GOOS and GOARCH names, decide cgo support from them, and drop the project's resolve
 * caches.
 */
package com.selradex.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.util.ThreeState;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GoUtil {
  private GoUtil() {}

  public static @Nullable Module module(@Nullable PsiElement element) {
    return element != null ? ModuleUtilCore.findModuleForPsiElement(element) : null;
  }

  public static @Nullable Module module(@NotNull Project project, @NotNull VirtualFile file) {
    return ModuleUtilCore.findModuleForFile(file, project);
  }

  /** GOOS of this machine. */
  public static @NotNull String systemOS() {
    // Names not matched below are lowercased with spaces removed, so FreeBSD becomes freebsd; Mac
    // OS X starts with mac and becomes darwin.
    String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    if (name.startsWith("windows")) return "windows";
    if (name.startsWith("mac") || name.startsWith("darwin")) return "darwin";
    return name.replace(" ", "");
  }

  /** GOARCH of this machine. */
  public static @NotNull String systemArch() {
    String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    return switch (arch) {
      case "x86_64", "amd64" -> "amd64";
      case "aarch64", "arm64" -> "arm64";
      case "x86", "i386", "i486", "i586", "i686" -> "386";
      // Any other arch starting with arm, such as armv7l, becomes arm; anything else passes
      // through unchanged, such as ppc64le.
      default -> arch.startsWith("arm") ? "arm" : arch;
    };
  }

  /** Cgo is taken to work only when building for this machine. */
  public static @NotNull ThreeState systemCgo(@NotNull String os, @NotNull String arch) {
    // Targeting linux/amd64 from a Linux amd64 machine gives YES; any cross target gives NO, never
    // UNSURE.
    return systemOS().equals(os) && systemArch().equals(arch) ? ThreeState.YES : ThreeState.NO;
  }

  public static void cleanResolveCache(@NotNull Project project) {
    PsiManager.getInstance(project).dropResolveCaches();
  }
}
