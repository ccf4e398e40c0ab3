package com.selradex.psi;

import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.NotNull;

public final class GoPsiTreeChangeProcessor {
  private GoPsiTreeChangeProcessor() {}

  /** Changes when a file of the directory is added, removed or changed (from names and modification stamps). */
  public static @NotNull ModificationTracker packageModificationTracker(@NotNull PsiDirectory dir) {
    return () -> {
      long count = 0;
      for (VirtualFile file : dir.getVirtualFile().getChildren()) {
        count = 31 * (31 * count + file.getName().hashCode()) + file.getModificationStamp();
      }
      return count;
    };
  }
}
