/*
 * Answers package questions for Go directories, files and import paths. Package names come from
 * each file's GoFileProperties. Directory-level results are cached on the PsiDirectory under three
 * keys. Each cache is invalidated by the directory's package modification tracker, and the
 * module-dependent ones also by the directory module's target-system tracker. Canonical names map
 * each file to one name per package, folding a test file's "x_test" package onto "x" when "x" is
 * present. Import paths are resolved by asking each GoImportResolver extension in turn.
 */
package com.selradex.sdk;

import com.selradex.execution.testing.GoTestFinder;
import com.selradex.project.GoModuleSettings;
import com.selradex.psi.GoFile;
import com.selradex.psi.GoPsiTreeChangeProcessor;
import com.selradex.psi.impl.GoPackage;
import com.selradex.psi.impl.GoPsiImplUtil;
import com.selradex.psi.impl.imports.GoImportResolver;
import com.selradex.psi.properties.GoFileProperties;
import com.selradex.util.GoUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.pom.PomTargetPsiElement;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GoPackageUtil {
  /**
   * Cache keys on a PsiDirectory: distinct package names filtered by the directory's module,
   * canonical names by file id with every file counted, and canonical names by file id filtered by
   * the directory's module.
   */
  private static final Key<CachedValue<Set<String>>> PACKAGES_CACHE = Key.create("packages_cache");
  private static final Key<CachedValue<Int2ObjectMap<String>>> CANONICAL_NAMES_CACHE = Key.create("canonical_names_cache");
  private static final Key<CachedValue<Int2ObjectMap<String>>> CANONICAL_NAMES_MODULE_AWARE_CACHE = Key.create("canonical_names_module_aware_cache");

  private GoPackageUtil() {}
  
  @Contract("null -> false")
  public static boolean isBuiltinPackage(@Nullable PsiFileSystemItem directory) {
    // Both the directory name and the first import path of its packages must equal "builtin"; the
    // lookup runs with vendoring off.
    return directory instanceof PsiDirectory && "builtin".equals(directory.getName()) &&
                                     "builtin".equals(findFirstImportPath((PsiDirectory)directory, false));
  }
  
  public static @NotNull GlobalSearchScope packageScope(@NotNull GoFile file) {
    GoPackage aPackage = GoPackage.of(file);
    return aPackage != null ? aPackage.getScope() : GlobalSearchScope.EMPTY_SCOPE;
  }
  
  public static GlobalSearchScope packagesScope(@NotNull Collection<GoPackage> packages) {
    GlobalSearchScope[] scopes = ContainerUtil.map2Array(packages, GlobalSearchScope.class, p -> p.getScope());
    // An empty collection yields EMPTY_SCOPE without calling union.
    return scopes.length > 0 ? GlobalSearchScope.union(scopes) : GlobalSearchScope.EMPTY_SCOPE;
  }

  public static @NotNull Set<String> getAllPackagesInDirectory(@Nullable PsiDirectory dir,
                                                               @Nullable Module contextModule, 
                                                               boolean canonical) {
    if (dir == null || !dir.isValid()) return Collections.emptySet();
    // The caches are keyed only by directory and filtered by the directory's own module, so a
    // different context module is answered by recomputing without any cache.
    if (contextModule != null && GoUtil.module(dir) != contextModule) {
      return resolvePackageNamesWithContextModule(dir, contextModule, canonical);
    }
    // The set keeps the map's value order, which follows sorted file names, and drops repeated
    // canonical names.
    if (canonical) return new LinkedHashSet<>(findCanonicalPackageNamesModuleAware(dir).values());
    return CachedValuesManager.getManager(dir.getProject()).getCachedValue(dir, PACKAGES_CACHE, () -> {
      Module module = GoUtil.module(dir);
      // moduleTracker is null for a directory outside any module; otherwise the cached value also
      // expires when that module's target system changes.
      ModificationTracker moduleTracker = module != null ? GoModuleSettings.getInstance(module).getTargetSystemModificationTracker() : null;
      ModificationTracker packageTracker = GoPsiTreeChangeProcessor.packageModificationTracker(dir);
      return moduleTracker != null ? 
             CachedValueProvider.Result.create(resolvePackageNames(dir, module), packageTracker, moduleTracker) :
             CachedValueProvider.Result.create(resolvePackageNames(dir, null), packageTracker);
    }, false);
  }

  private static @NotNull Set<String> resolvePackageNamesWithContextModule(@NotNull PsiDirectory dir,
                                                                           @Nullable Module contextModule, 
                                                                           boolean canonical) {
    if (canonical) {
      // Canonical names computed for the other module are built fresh on each call.
      Int2ObjectMap<String> canonicalNames = resolveCanonicalPackageNames(dir, file -> GoPsiImplUtil.allowed(file, null, contextModule));
      return new LinkedHashSet<>(canonicalNames.values());
    }
    return resolvePackageNames(dir, contextModule);
  }
  
  /**
   * Collects distinct non-empty package names of files allowed for contextModule, in getFiles
   * order; for example a.go in "foo" and a_test.go in "foo_test" give {"foo", "foo_test"} with no
   * trimming.
   */
  private static @NotNull Set<String> resolvePackageNames(@NotNull PsiDirectory dir, @Nullable Module contextModule) {
    Set<String> packages = new LinkedHashSet<>();
    for (PsiFile file : dir.getFiles()) {
      String packageName = getPackageName(file);
      if (!StringUtil.isEmpty(packageName) && GoPsiImplUtil.allowed(file, null, contextModule)) {
        packages.add(packageName);
      }
    }
    return packages;
  }

  public static @Nullable String findCanonicalPackageName(@NotNull PsiFile file) {
    PsiDirectory dir = file.getContainingDirectory();
    // Without a valid directory no grouping is possible, so the file's own trimmed name is
    // returned.
    if (dir == null || !dir.isValid()) return getTrimmedPackageName(file);
    // Reads the unfiltered cache; a file whose virtual file has no persistent id is never a key
    // there, so the answer is null.
    return file.getVirtualFile() instanceof VirtualFileWithId ? findAllCanonicalPackageNames(dir).get(((VirtualFileWithId)file.getVirtualFile()).getId()) : null;
  }
  
  private static @NotNull Int2ObjectMap<String> findAllCanonicalPackageNames(@NotNull PsiDirectory dir) {
    return CachedValuesManager.getManager(dir.getProject()).getCachedValue(dir, CANONICAL_NAMES_CACHE, () -> {
      ModificationTracker packageTracker = GoPsiTreeChangeProcessor.packageModificationTracker(dir);
      // Every file counts here, whatever module it belongs to.
      Predicate<PsiFile> allowed = file -> true;
      return CachedValueProvider.Result.create(resolveCanonicalPackageNames(dir, allowed), packageTracker);
    }, false);
  }
  
  private static @NotNull Int2ObjectMap<String> findCanonicalPackageNamesModuleAware(@NotNull PsiDirectory dir) {
    return CachedValuesManager.getManager(dir.getProject()).getCachedValue(dir, CANONICAL_NAMES_MODULE_AWARE_CACHE, () -> {
      Module module = GoUtil.module(dir);
      ModificationTracker moduleTracker = module != null ? GoModuleSettings.getInstance(module).getTargetSystemModificationTracker() : null;
      ModificationTracker packageTracker = GoPsiTreeChangeProcessor.packageModificationTracker(dir);
      // With no module every file is allowed; otherwise only files allowed for that module.
      Predicate<PsiFile> allowed = file -> module == null || GoPsiImplUtil.allowed(file, null, module);
      return moduleTracker != null ? 
             CachedValueProvider.Result.create(resolveCanonicalPackageNames(dir, allowed), packageTracker, moduleTracker) :
             CachedValueProvider.Result.create(resolveCanonicalPackageNames(dir, allowed), packageTracker);
    }, false);
  }

  private static @NotNull Int2ObjectMap<String> resolveCanonicalPackageNames(@NotNull PsiDirectory dir, @NotNull Predicate<PsiFile> allowed) {
    Int2ObjectMap<String> result = new Int2ObjectLinkedOpenHashMap<>();
    PsiFile[] files = dir.getFiles();
    // Sorting by name makes the first name seen, and so the chosen canonical name, independent of
    // the order getFiles returns.
    Arrays.sort(files, Comparator.comparing(PsiFileSystemItem::getName));
    Map<String, String> canonicalNames = new HashMap<>();
    for (PsiFile file : files) {
      String packageName = getPackageName(file);
      if (!StringUtil.isEmpty(packageName) && allowed.test(file)) {
        String trimmedPackageName = getTrimmedPackageName(file);
        // canonicalNames only ever maps a name to itself, so this finds trimmedPackageName if
        // already seen, else packageName if seen. Example: a.go in "foo" then a_test.go in
        // "foo_test" trims to "foo", which is present, so both files get "foo".
        String canonicalName = canonicalNames.getOrDefault(trimmedPackageName, canonicalNames.get(packageName));
        // Neither name was seen: the trimmed name starts a new group and becomes its own canonical
        // name.
        if (canonicalName == null) {
          canonicalNames.put(trimmedPackageName, trimmedPackageName);
          canonicalName = trimmedPackageName;
        }
        // Only files with a persistent id can be recorded, since the map is keyed by that id.
        if (file.getVirtualFile() instanceof VirtualFileWithId) {
          int id = ((VirtualFileWithId) file.getVirtualFile()).getId();
          result.put(id, canonicalName);
        }
      }
    }
    return result;
  }

  public static @Nullable String getTrimmedPackageName(@NotNull PsiFile file) {
    String packageName = getPackageName(file);
    if (StringUtil.isEmpty(packageName)) return null;
    // Only test files lose the "_test" suffix; trimEnd returns the name unchanged when the suffix
    // is absent, so "foo_test" in a non-test file stays "foo_test".
    return GoTestFinder.isTestFile(file) ? StringUtil.trimEnd(packageName, "_test") : packageName;
  }

  /**
   * Missing properties and empty names both come back as null.
   */
  private static @Nullable String getPackageName(@NotNull PsiFile file) {
    GoFileProperties fileProperties = GoFileProperties.of(file);
    if (fileProperties == null) return null;
    String packageName = fileProperties.packageName;
    if (StringUtil.isEmpty(packageName)) return null;
    return packageName;
  }

  @Contract("null, _ -> null")
  public static String findFirstImportPath(@Nullable PsiDirectory directory, boolean vendoringEnabled) {
    // Returns the first non-null import path in the order GoPackage.in yields packages, or null
    // when none has one.
    for (GoPackage goPackage : GoPackage.in(directory)) {
      String importPath = goPackage.getImportPath(vendoringEnabled);
      if (importPath != null) return importPath;
    }
    return null;
  }

  /**
   * Returns the VirtualFile of a file given by its package import path followed by the file name
   */
  public static @Nullable VirtualFile findFileByImportPath(@NotNull String importPathWithFileName, @NotNull Project project, @Nullable Module module) {
    // An empty path has no file name to look up.
    if (importPathWithFileName.isEmpty()) return null;

    // For "a/b/c.go" the parent is "a/b" and the name is "c.go"; the parent is converted to
    // forward slashes before resolving.
    String parentPath = FileUtil.toSystemIndependentName(PathUtil.getParentPath(importPathWithFileName));
    String fileName = PathUtil.getFileName(importPathWithFileName);

    Collection<GoPackage> packages = findByImportPath(parentPath, project, module, ResolveState.initial());
    for (GoPackage goPackage : packages) {
      // The first package holding a file with exactly that name wins, even if later packages also
      // hold one.
      PsiFile file = goPackage.find(f -> fileName.equals(f.getName()));
      if (file != null) return file.getVirtualFile();
    }

    return null;
  }

  @ApiStatus.Internal
  public static boolean processBuildableFilesInPackage(@NotNull String importPath, 
                                                       @NotNull PsiFile referenceContext, 
                                                       @Nullable Module module, 
                                                       @NotNull ResolveState resolveState,
                                                       @NotNull Processor<? super PsiFile> processor) {
    for (GoPackage pkg : findByImportPath(importPath, referenceContext.getProject(), module, resolveState)) {
      // Stops as soon as a package's processing returns false and reports false; true means every
      // matching package was fully processed.
      if (!pkg.processBuildableFiles(referenceContext, module, processor)) return false;
    }
    return true;
  }

  public static @NotNull Collection<GoPackage> findByImportPath(@NotNull String importPath,
                                                                @NotNull Project project,
                                                                @Nullable Module module,
                                                                @Nullable ResolveState resolveState) {
    // Parsed as (module != null && module.isDisposed()) || project.isDisposed(); disposed objects
    // get an empty list without asking any resolver.
    if (module != null && module.isDisposed() || project.isDisposed()) return Collections.emptyList();

    for (GoImportResolver resolver : GoImportResolver.EP_NAME.getExtensionList()) {
      Collection<GoPackage> packages = resolver.resolve(importPath, project, module, resolveState);
      // A null result passes the path on to the next resolver, while any non-null collection, even
      // an empty one, is returned at once.
      if (packages != null) return packages;
    }
    return Collections.emptyList();
  }
  
  @Contract("null -> null")
  public static @Nullable GoPackage unwrapGoPackage(@Nullable PsiElement element) {
    // A package appears as the target of a POM element; any other element, or a target of another
    // type, gives null.
    return element instanceof PomTargetPsiElement ? ObjectUtils.tryCast(((PomTargetPsiElement)element).getTarget(), GoPackage.class) : null;
  }
  
  @Contract("null -> false")
  public static boolean isGoPackage(@Nullable PsiElement element) {
    return unwrapGoPackage(element) != null;
  }
  
  /**
   * Returns the first package that has a navigable element, or null when the collection is empty
   * or none has one.
   */
  public static @Nullable PsiElement getFirstNavigableDirectory(@NotNull Collection<GoPackage> packages) {
    for (GoPackage pkg : packages) {
      PsiElement element = pkg.getNavigableElement();
      if (element != null) return element;
    }
    return null;
  }
}
