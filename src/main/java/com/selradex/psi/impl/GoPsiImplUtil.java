/*
 * Decides whether a file takes part in a module's build by applying Go's file name and constraint
 * rules to the module's target system. allowed checks the name suffixes first, then cgo, then the
 * //go:build expression. Only when there is no such expression are the +build lines checked.
 */
package com.selradex.psi.impl;

import com.selradex.project.GoModuleSettings;
import com.selradex.psi.properties.GoFileProperties;
import com.selradex.util.GoTargetSystem;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GoPsiImplUtil {
  /**
   * Only these names count as OS or architecture suffixes; any other suffix is an ordinary word of
   * the file name.
   */
  private static final Set<String> KNOWN_OS = Set.of("aix", "android", "darwin", "dragonfly", "freebsd", "hurd", "illumos", "ios", "js",
                                                     "linux", "nacl", "netbsd", "openbsd", "plan9", "solaris", "wasip1", "windows", "zos");
  private static final Set<String> KNOWN_ARCH = Set.of("386", "amd64", "amd64p32", "arm", "armbe", "arm64", "arm64be", "loong64", "mips",
                                                       "mipsle", "mips64", "mips64le", "mips64p32", "mips64p32le", "ppc", "ppc64", "ppc64le",
                                                       "riscv", "riscv64", "s390", "s390x", "sparc", "sparc64", "wasm");

  private GoPsiImplUtil() {}

  /**
   * Whether the file builds for the module's target system: its name's _GOOS/_GOARCH suffixes, its
   * //go:build expression (else its +build lines) and cgo for import "C". With no module: true.
   */
  public static boolean allowed(@NotNull PsiFile file, @Nullable PsiFile referenceFile, @Nullable Module module) {
    if (module == null) return true;
    GoTargetSystem target = GoModuleSettings.getInstance(module).getTargetSystem();
    if (!matchesFileName(file.getName(), target)) return false;
    GoFileProperties properties = GoFileProperties.of(file);
    // Without readable properties only the name check applies.
    if (properties == null) return true;
    // import "C" needs cgo to be exactly YES, so UNSURE excludes the file too.
    if (properties.hasCImport && target.cgo != ThreeState.YES) return false;
    if (properties.goBuildConstraint != null) {
      // an expression that does not parse excludes nothing
      return !Boolean.FALSE.equals(target.matchesBuildExpression(properties.goBuildConstraint));
    }
    // A file without +build lines is not restricted.
    return properties.buildFlags == null || target.matchesPlusBuild(properties.buildFlags);
  }

  // name_GOOS_GOARCH, name_GOOS or name_GOARCH, each maybe followed by _test
  private static boolean matchesFileName(@NotNull String fileName, @NotNull GoTargetSystem target) {
    int dot = fileName.indexOf('.');
    // The name is cut at the first dot, so x_linux.go and x_linux.pb.go both give x_linux.
    String name = dot < 0 ? fileName : fileName.substring(0, dot);
    int underscore = name.indexOf('_');
    if (underscore < 0) return true;
    // Everything before the first underscore is dropped and empty strings are kept.
    // "a_linux_amd64_test" gives ["", "linux", "amd64", "test"], and after _test is dropped, n is
    // 3.
    String[] parts = name.substring(underscore).split("_", -1);
    int n = parts.length;
    if (parts[n - 1].equals("test")) n--;
    // The first part is always empty, so a name like "a_test" leaves only "" to check, which
    // allows the file.
    if (n >= 2 && KNOWN_OS.contains(parts[n - 2]) && KNOWN_ARCH.contains(parts[n - 1])) {
      return target.supportsFlag(parts[n - 2]) && target.supportsFlag(parts[n - 1]);
    }
    String last = parts[n - 1];
    // A single known suffix must be supported, e.g. x_windows needs windows. An unknown one, such
    // as _helper, allows the file.
    return !KNOWN_OS.contains(last) && !KNOWN_ARCH.contains(last) || target.supportsFlag(last);
  }
}
