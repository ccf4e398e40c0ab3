/*
 * Holds a module's build target in public fields, with value equality. Arrays are compared, hashed
 * and printed by content, so two settings with equal flag lists are equal.
 */
package com.selradex.project;

import com.intellij.util.ThreeState;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A module's build target: "default" OS and architecture mean this machine's, compiler "Any" means any. */
public final class GoBuildTargetSettings {
  public @NotNull String os = "default";
  public @NotNull String arch = "default";
  /**
   * cgo starts as neither yes nor no.
   */
  public @NotNull ThreeState cgo = ThreeState.UNSURE;
  public @NotNull String compiler = "Any";
  /**
   * The arrays start empty rather than null, so equals, hashCode and toString need no null checks.
   */
  public String @NotNull [] customFlags = new String[0];
  public String @NotNull [] experiments = new String[0];

  @Override
  public boolean equals(Object o) {
    return o instanceof GoBuildTargetSettings that && os.equals(that.os) && arch.equals(that.arch) && cgo == that.cgo &&
           compiler.equals(that.compiler) && Arrays.equals(customFlags, that.customFlags) && Arrays.equals(experiments, that.experiments);
  }

  @Override
  public int hashCode() {
    // The array hashes are passed instead of the arrays themselves, so hashing agrees with the
    // Arrays.equals used in equals.
    return Objects.hash(os, arch, cgo, compiler, Arrays.hashCode(customFlags), Arrays.hashCode(experiments));
  }

  @Override
  public String toString() {
    return "GoBuildTargetSettings{os=" + os + ", arch=" + arch + ", cgo=" + cgo + ", compiler=" + compiler +
           ", customFlags=" + Arrays.toString(customFlags) + ", experiments=" + Arrays.toString(experiments) + '}';
  }
}
