/*
 * Models a Go package as a directory plus a package name, and finds its files by reading each
 * file's package name from GoFileProperties. Packages are built from one file or from every
 * package name in a directory. The other methods derive a search scope, a navigation target, an
 * import path and the files that build for a module, all from that same file list. The list is
 * recomputed on every call, so results follow the directory's current contents.
 */
package com.selradex.psi.impl;

import com.selradex.psi.GoFile;
import com.selradex.psi.properties.GoFileProperties;
import com.selradex.sdk.GoPackageUtil;
import com.selradex.sdk.GoSdkService;
import com.selradex.util.GoUtil;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomTarget;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Go package: the files of a directory that declare one package name. */
public record GoPackage(@NotNull PsiDirectory directory, @NotNull String name) implements PomTarget {
  /**
   * Captures the first word after "module" at the start of a line, without quotes. Both "module
   * example.com/m" and "module \"example.com/m\"" give example.com/m, and a trailing comment is
   * not captured.
   */
  private static final Pattern MODULE_DIRECTIVE = Pattern.compile("(?m)^\\s*module\\s+\"?([^\\s\"]+)");

  public static @Nullable GoPackage of(@NotNull GoFile file) {
    PsiDirectory dir = file.getContainingDirectory();
    GoFileProperties properties = GoFileProperties.of(file);
    // Null when the file has no directory, no properties or no package name.
    return dir != null && properties != null && properties.packageName != null ? new GoPackage(dir, properties.packageName) : null;
  }

  /** One package per package name of the directory. */
  public static @NotNull List<GoPackage> in(@Nullable PsiDirectory dir) {
    return GoPackageUtil.getAllPackagesInDirectory(dir, null, false).stream().map(name -> new GoPackage(dir, name)).toList();
  }

  /** The module path of a go.mod file, or null. */
  public static @Nullable String goModulePath(@NotNull VirtualFile goMod) {
    // find searches the whole text, so the first module line anywhere in the file counts.
    Matcher matcher = MODULE_DIRECTIVE.matcher(LoadTextUtil.loadText(goMod));
    return matcher.find() ? matcher.group(1) : null;
  }

  @Override
  public boolean isValid() {
    return directory.isValid();
  }

  public @NotNull GlobalSearchScope getScope() {
    // The scope covers only this package's files, not every file in the directory.
    return GlobalSearchScope.filesScope(directory.getProject(), files().stream().map(PsiFile::getVirtualFile).toList());
  }

  /**
   * The path under the SDK's src, else the module path of the nearest go.mod plus the directory's
   * path below it; with vendoring, what follows the last vendor/.
   */
  public @Nullable String getImportPath(boolean vendoringEnabled) {
    VirtualFile dir = directory.getVirtualFile();
    String homeUrl = GoSdkService.getInstance(directory.getProject()).getSdk(GoUtil.module(directory)).getHomeUrl();
    String src = StringUtil.trimEnd(VfsUtilCore.urlToPath(homeUrl), "/") + "/src/";
    String path = !homeUrl.isEmpty() && dir.getPath().startsWith(src) ? dir.getPath().substring(src.length()) : null;
    // The walk goes up from the directory itself and stops at the first go.mod that has a module
    // line; a go.mod without one is passed over. For example, module example.com/m at /w and
    // directory /w/pkg/util give example.com/m/pkg/util, while /w itself gives example.com/m.
    for (VirtualFile root = dir; path == null && root != null; root = root.getParent()) {
      VirtualFile goMod = root.findChild("go.mod");
      String modulePath = goMod != null ? goModulePath(goMod) : null;
      if (modulePath != null) {
        String relative = VfsUtilCore.getRelativePath(dir, root);
        path = StringUtil.isEmpty(relative) ? modulePath : modulePath + "/" + relative;
      }
    }
    // The leading slash lets a path that starts with vendor/ match too. The slash's index in the
    // prefixed string equals the index of vendor/ in the path:
    // "example.com/m/vendor/golang.org/x/net" gives 14, and 14 + 7 leaves golang.org/x/net.
    int vendor = path != null && vendoringEnabled ? ("/" + path).lastIndexOf("/vendor/") : -1;
    // A null path stays null, since vendor is then -1.
    return vendor < 0 ? path : path.substring(vendor + "vendor/".length());
  }

  public @Nullable PsiFile find(@NotNull Predicate<PsiFile> predicate) {
    // Returns the first matching file in directory order, or null.
    return files().stream().filter(predicate).findFirst().orElse(null);
  }

  /** Passes the package's files that build for the module to the processor; false when it stops. */
  public boolean processBuildableFiles(@NotNull PsiFile context, @Nullable Module module, @NotNull Processor<? super PsiFile> processor) {
    for (PsiFile file : files()) {
      // Files that do not build are skipped without reaching the processor. The loop stops at the
      // first buildable file the processor rejects.
      if (GoPsiImplUtil.allowed(file, context, module) && !processor.process(file)) return false;
    }
    return true;
  }

  public @NotNull PsiElement getNavigableElement() {
    // Navigating to a package goes to its directory.
    return directory;
  }

  private @NotNull List<PsiFile> files() {
    List<PsiFile> files = new ArrayList<>();
    for (PsiFile file : directory.getFiles()) {
      GoFileProperties properties = GoFileProperties.of(file);
      // Files whose properties cannot be read, or whose package name differs, are left out.
      if (properties != null && name.equals(properties.packageName)) files.add(file);
    }
    return files;
  }
}
