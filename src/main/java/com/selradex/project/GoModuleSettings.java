/*
 * Holds the per-module Go settings (the enabled flag and the build target settings) and stores
 * them in the module's iml through CustomImlComponentService under the "Go" component. Reads go
 * through getState, which caches the parsed state until the workspace model changes. Writes change
 * that cached object, save it inside a write action and then publish GO_SUPPORT_TOPIC or
 * BUILD_TARGET_TOPIC synchronously. getTargetSystem turns the settings into a GoTargetSystem and
 * caches it against the SDK modification count. The BUILD_TARGET_TOPIC subscriber clears that
 * cache and bumps the target system tracker.
 */
package com.selradex.project;

import com.selradex.configuration.GoModuleSettingsConfigurable;
import com.selradex.log.LoggingKt;
import com.selradex.sdk.GoSdkService;
import com.selradex.sdk.GoToolTagsService;
import com.selradex.util.GoTargetSystem;
import com.selradex.util.GoUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.CustomImlComponentService;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.backend.workspace.impl.WorkspaceModelInternal;
import com.intellij.platform.workspace.jps.serialization.CustomImlComponentNameContributor;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ThreeState;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresWriteLock;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;

import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GoModuleSettings implements Disposable {
  private static final Logger LOG = LoggingKt.logger("#go-project-model", GoModuleSettings.class);
  private static final String COMPONENT_NAME = "Go";

  @Topic.ProjectLevel
  public static final Topic<BuildTargetListener> BUILD_TARGET_TOPIC = new Topic<>(BuildTargetListener.class, Topic.BroadcastDirection.NONE);
  @Topic.ProjectLevel
  public static final Topic<GoSupportListener> GO_SUPPORT_TOPIC = new Topic<>(GoSupportListener.class, Topic.BroadcastDirection.NONE);

  private final @NotNull Module myModule;
  private final @NotNull CustomImlComponentService myCustomImlComponentService;
  /**
   * Set to null on a build target change and replaced on the next getTargetSystem call; volatile
   * so other threads see the reset.
   */
  private volatile @Nullable CachedTargetSystem myCachedTargetSystem;
  /**
   * Incremented on every BUILD_TARGET_TOPIC event, so values cached against it are dropped when
   * the target changes.
   */
  private final SimpleModificationTracker myTargetSystemModificationTracker = new SimpleModificationTracker();

  private record CachedTargetSystem(@NotNull GoTargetSystem targetSystem, long sdkModificationCount) {
  }

  public interface BuildTargetListener {
    void changed(@NotNull Module module, boolean batchUpdate);
  }

  public interface GoSupportListener {
    void changed(@NotNull Module module, boolean batchUpdate);
  }

  public GoModuleSettings(@NotNull Module module) {
    myModule = module;
    myCustomImlComponentService = CustomImlComponentService.getInstance(module.getProject());

    // The connection is tied to this disposable, so the subscription ends when the service is
    // disposed.
    MessageBusConnection connection = myModule.getProject().getMessageBus().connect(this);
    // The changed module argument is ignored, so a build target change in any module of the
    // project resets this module's cached target system.
    connection.subscribe(GoModuleSettings.BUILD_TARGET_TOPIC, (changedModule, batchUpdate) -> {
      LOG.debug("On BUILD_TARGET_TOPIC: start");
      myTargetSystemModificationTracker.incModificationCount();
      myCachedTargetSystem = null;
      // A batch update skips the resolve cache cleaning here, but the cached target system is
      // still reset.
      if (!batchUpdate) {
        cleanResolveCaches();
      }
      LOG.debug("On BUILD_TARGET_TOPIC: done");
    });
  }

  public static GoModuleSettings getInstance(@NotNull Module module) {
    return module.getService(GoModuleSettings.class);
  }

  @Override
  public void dispose() {
  }

  public boolean isGoSupportEnabled() {
    return getState().enabled;
  }

  public void setGoSupportEnabled(boolean enabled) {
    // The state returned here is the cached instance, so the enabled flag is changed on it
    // directly before it is saved.
    GoModuleSettingsState state = getState();
    if (enabled != state.enabled) {
      LOG.debug("Go support enabled changed to: ", enabled);
      state.enabled = enabled;

      // setState needs the write lock and does not assert it, so it has to run inside this write
      // action.
      ApplicationManager.getApplication().runWriteAction(() -> {
        setState(state);
        LOG.debug("Notifying go support changed: start");
        // syncPublisher calls the listeners right away, inside the same write action and after the
        // state is saved.
        myModule.getProject().getMessageBus().syncPublisher(GO_SUPPORT_TOPIC).changed(myModule, false);
        LOG.debug("Notifying go support changed: done");
      });
    }
    else {
      LOG.debug("Go support enabled not changed: ", enabled);
    }
  }

  public @NotNull GoBuildTargetSettings getBuildTargetSettings() {
    return getState().buildTargetSettings;
  }

  public @NotNull GoTargetSystem getTargetSystem() {
    long sdkModificationCount = GoSdkService.getInstance(myModule.getProject()).getModificationCount();
    // The field is read once into a local so that the check and the returned value use the same
    // record.
    CachedTargetSystem cached = myCachedTargetSystem;
    // The cache is only reused while the SDK modification count is unchanged; a settings change
    // reaches here as a null field through the topic listener.
    if (cached != null && cached.sdkModificationCount() == sdkModificationCount) {
      return cached.targetSystem();
    }
    GoBuildTargetSettings targetSettings = getState().buildTargetSettings;
    String os = realValue(targetSettings.os, GoUtil.systemOS());
    String arch = realValue(targetSettings.arch, GoUtil.systemArch());
    // UNSURE means cgo is not set explicitly, so the system default for the chosen os and arch is
    // used.
    ThreeState cgo = targetSettings.cgo == ThreeState.UNSURE ? GoUtil.systemCgo(os, arch) : targetSettings.cgo;
    String[] customFlags = targetSettings.customFlags;
    String[] experiments = targetSettings.experiments;
    // "Any" means no specific compiler, stored as null in the target system.
    String compiler = "Any".equals(targetSettings.compiler) ? null : targetSettings.compiler;
    Set<String> toolTags = GoToolTagsService.getInstance(myModule.getProject()).getToolTags(myModule, os, arch, experiments);
    GoTargetSystem targetSystem = new GoTargetSystem(os, arch, compiler, cgo, customFlags, experiments, toolTags);
    myCachedTargetSystem = new CachedTargetSystem(targetSystem, sdkModificationCount);
    return targetSystem;
  }

  public ModificationTracker getTargetSystemModificationTracker() {
    return myTargetSystemModificationTracker;
  }

  /**
   * A non-null default gives a non-null result. For example, with defaultValue "linux", the value
   * "default" returns "linux" and the value "windows" returns "windows".
   */
  @Contract("_,!null->!null")
  private static String realValue(@NotNull String value, @Nullable String defaultValue) {
    return "default".equals(value) ? defaultValue : value;
  }

  public void setBuildTargetSettings(@NotNull GoBuildTargetSettings settings) {
    GoModuleSettingsState state = getState();
    // The new settings are copied property by property into the existing buildTargetSettings
    // object, because that field is final and the cached state keeps pointing at it.
    if (!settings.equals(state.buildTargetSettings)) {
      LOG.debug("Build target settings changed");
      XmlSerializerUtil.copyBean(settings, state.buildTargetSettings);
      ApplicationManager.getApplication().runWriteAction(() -> {
        setState(state);
        // The state is saved even for a disposed module; only the notification is skipped.
        if (!myModule.isDisposed()) {
          LOG.debug("Notifying build target settings changed: start");
          myModule.getProject().getMessageBus().syncPublisher(BUILD_TARGET_TOPIC).changed(myModule, false);
          LOG.debug("Notifying build target settings changed: done");
        }
      });
    }
    else {
      LOG.debug("Build target settings not changed");
    }
  }

  private void cleanResolveCaches() {
    LOG.debug("Clean resolve caches: start");
    Project project = myModule.getProject();
    if (!project.isDisposed()) {
      GoUtil.cleanResolveCache(project);
      LOG.debug("Clean resolve caches: done");
    }
    else {
      LOG.debug("Clean resolve caches: skipped: project is disposed");
    }
  }

  private @NotNull GoModuleSettingsState getState() {
    // The state is cached per module and recomputed whenever the workspace model's modification
    // tracker changes, so edits to the iml are read again.
    return CachedValuesManager.getManager(myModule.getProject()).getCachedValue(myModule, () -> {

      GoModuleSettingsState state =
        myCustomImlComponentService.getComponentValue(myModule, COMPONENT_NAME, GoModuleSettingsState.class);

      if (state == null) {
        // If there's no data record in the iml, building a "default" state by hands.
        state = new GoModuleSettingsState();
      }

      // The cast is needed because getModificationTracker is called through
      // WorkspaceModelInternal.
      WorkspaceModelInternal workspaceModel = (WorkspaceModelInternal) WorkspaceModel.getInstance(myModule.getProject());
      return new CachedValueProvider.Result<>(state, workspaceModel.getModificationTracker());
    });
  }

  @RequiresWriteLock(generateAssertion = false)
  private void setState(@NotNull GoModuleSettingsState state) {
    myCustomImlComponentService.setComponentValueBlocking(myModule, COMPONENT_NAME, state);
  }

  /**
   * Registers the "Go" component name, so iml serialization handles this module component.
   */
  static class ComponentNameContributor implements CustomImlComponentNameContributor {
    @Override
    public @NotNull String getComponentName() {
      return COMPONENT_NAME;
    }
  }

  /**
   * Serialized state: enabled is written as an XML attribute, and the build target settings
   * properties are written directly into the same element without a wrapping tag. A new instance
   * has enabled set to false.
   */
  static class GoModuleSettingsState {
    @Attribute
    private boolean enabled;

    @Property(surroundWithTag = false)
    private final @NotNull GoBuildTargetSettings buildTargetSettings = new GoBuildTargetSettings();

    @Override
    public String toString() {
      return "GoModuleSettingsState{" +
             "enabled=" + enabled +
             ", buildTargetSettings=" + buildTargetSettings +
             '}';
    }
  }

  public static void showModulesConfigurable(@NotNull Module module) {
    // Must be called on the event dispatch thread; for a disposed module nothing is shown.
    ThreadingAssertions.assertEventDispatchThread();
    if (!module.isDisposed()) {
      ShowSettingsUtil.getInstance().editConfigurable(module.getProject(), new GoModuleSettingsConfigurable(module, true));
    }
  }
}
