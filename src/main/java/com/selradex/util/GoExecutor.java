/*
 * Collects a go command's arguments, working directory, environment and listeners through chained
 * setters, then runs it in a backgroundable task. When it runs, execute finds the go binary under
 * the project's SDK home and builds the environment in layers: extra variables, the module's
 * GOEXPERIMENT merge, then user variables. It starts the process and drains stdout and stderr on
 * two reader threads that share one output buffer. It polls for exit so a cancelled indicator can
 * stop the process, then hands a status and, on failure, the stderr text to the callback. The task
 * reads the fields only when it runs.
 */
package com.selradex.util;

import com.selradex.project.GoModuleSettings;
import com.selradex.sdk.GoSdkService;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Builds and runs one command of the {@code go} tool of the module's SDK. */
public final class GoExecutor {
  private static final Logger LOG = Logger.getInstance(GoExecutor.class);

  /**
   * NOT_STARTED covers a missing SDK and a failed start; FAILED covers every other nonzero exit
   * code, including the -1 left when waiting is interrupted.
   */
  public record ExecutionResult(@NotNull Status status, @Nullable String message) {
    public enum Status { SUCCEEDED, FAILED, NOT_STARTED }
  }

  private final @NotNull Project myProject;
  private final @Nullable Module myModule;
  /**
   * Parameters accumulate across withParameters calls, in call order.
   */
  private final List<String> myParameters = new ArrayList<>();
  /**
   * Insertion-ordered; a later putAll overwrites an earlier value for the same key.
   */
  private final Map<String, String> myExtraEnvironment = new LinkedHashMap<>();
  private final Map<String, String> myUserEnvironment = new LinkedHashMap<>();
  private final List<ProcessListener> myListeners = new ArrayList<>();
  private @Nullable String myWorkDirectory;
  private @Nullable String myPresentableName;

  private GoExecutor(@NotNull Project project, @Nullable Module module) {
    myProject = project;
    myModule = module;
  }

  public static @NotNull GoExecutor in(@NotNull Module module) {
    return new GoExecutor(module.getProject(), module);
  }

  public static @NotNull GoExecutor in(@NotNull Project project, @Nullable Module module) {
    return new GoExecutor(project, module);
  }

  public @NotNull GoExecutor withParameters(String @NotNull ... parameters) {
    myParameters.addAll(Arrays.asList(parameters));
    return this;
  }

  /** Null: the project's base directory. */
  public @NotNull GoExecutor withWorkDirectory(@Nullable String path) {
    myWorkDirectory = path;
    return this;
  }

  public @NotNull GoExecutor withExtraEnvironment(@NotNull Map<String, String> environment) {
    myExtraEnvironment.putAll(environment);
    return this;
  }

  /** The user's variables are set after the extra ones, so they win. */
  public @NotNull GoExecutor withUserDefinedEnvironment(@NotNull Map<String, String> environment) {
    myUserEnvironment.putAll(environment);
    return this;
  }

  /** ProcessBuilder gives no pseudo-terminal: output comes through pipes either way. */
  public @NotNull GoExecutor withPtyEnabled(boolean enabled) {
    return this;
  }

  public @NotNull GoExecutor withProcessListener(@NotNull ProcessListener listener) {
    myListeners.add(listener);
    return this;
  }

  public @NotNull GoExecutor withPresentableName(@Nullable String name) {
    myPresentableName = name;
    return this;
  }

  /** Output goes to the log and there is no Rerun button, so the rerun action is not kept. */
  public @NotNull GoExecutor withRerun(@Nullable Runnable rerun, boolean activateToolWindow) {
    return this;
  }

  /**
   * A task that runs the command, then passes the result to the callback; null when the project is
   * disposed. title: null for the presentable name; runContentKey heads the output shown in the log
   * (with showOutputOnError, of a run that did not succeed); onCancel runs if the task is cancelled.
   * Tasks run to their end either way, so canBeInBackground changes nothing.
   */
  public @Nullable Task.Backgroundable createTask(boolean canBeInBackground,
                                                  boolean showOutputOnError,
                                                  @Nullable String title,
                                                  @Nullable String runContentKey,
                                                  @Nullable Runnable onCancel,
                                                  @NotNull Consumer<? super ExecutionResult> callback) {
    return newTask(showOutputOnError, false, title, runContentKey, onCancel, callback);
  }

  /**
   * showOutput logs the output whatever the result; showOutputOnError logs it only when the status
   * is not SUCCEEDED. The task is created cancellable, which is what lets execute see a cancelled
   * indicator.
   */
  private @Nullable Task.Backgroundable newTask(boolean showOutputOnError, boolean showOutput,
                                                @Nullable String title, @Nullable String runContentKey,
                                                @Nullable Runnable onCancel, @NotNull Consumer<? super ExecutionResult> callback) {
    // A disposed project yields no task, and run then does nothing.
    if (myProject.isDisposed()) return null;
    String name = title != null ? title : getPresentableName();
    return new Task.Backgroundable(myProject, name, true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        StringBuilder output = new StringBuilder();
        ExecutionResult result = execute(indicator, output);
        // && binds tighter than ||, so this is showOutput || (showOutputOnError && not succeeded).
        // With no captured output the result message is logged instead, e.g. the missing-SDK
        // message.
        if (showOutput || showOutputOnError && result.status() != ExecutionResult.Status.SUCCEEDED) {
          LOG.info((runContentKey != null ? runContentKey : name) + " (" + result.status() + "):\n" + (output.length() > 0 ? output : result.message()));
        }
        // The callback runs on the task's thread, after the log entry.
        callback.accept(result);
      }

      @Override
      public void onCancel() {
        if (onCancel != null) onCancel.run();
      }
    };
  }

  /** Runs the command to its end on the calling thread. */
  public void executeWithProgress(boolean canBeInBackground, boolean showOutputOnError, @NotNull Consumer<? super ExecutionResult> callback) {
    // canBeInBackground is not passed on; with no title or key the presentable name heads the log.
    run(newTask(showOutputOnError, false, null, null, null, callback));
  }

  /** Like executeWithProgress, and the output is shown whatever the result. */
  public void executeWithOutput(@NotNull Consumer<? super ExecutionResult> callback) {
    run(newTask(true, true, null, null, null, callback));
  }

  private static void run(@Nullable Task.Backgroundable task) {
    if (task != null) ProgressManager.getInstance().run(task);
  }

  private @NotNull String getPresentableName() {
    // Without a set name, parameters build and ./... give the name "go build ./...".
    return myPresentableName != null ? myPresentableName : "go " + String.join(" ", myParameters);
  }

  private @NotNull ExecutionResult execute(@NotNull ProgressIndicator indicator, @NotNull StringBuilder output) {
    String homeUrl = GoSdkService.getInstance(myProject).getSdk(myModule).getHomeUrl();
    // An empty home URL, as GoSdk.NULL has, stops here before any process is built.
    if (homeUrl.isEmpty()) return new ExecutionResult(ExecutionResult.Status.NOT_STARTED, "No Go SDK is set up");
    List<String> command = new ArrayList<>();
    // The binary is <home path>/bin/go, with .exe added when GoUtil.systemOS gives windows.
    command.add(VfsUtilCore.urlToPath(homeUrl) + "/bin/" + ("windows".equals(GoUtil.systemOS()) ? "go.exe" : "go"));
    command.addAll(myParameters);
    String workDirectory = myWorkDirectory != null ? myWorkDirectory : myProject.getBasePath();
    ProcessBuilder builder = new ProcessBuilder(command);
    // With neither directory known, ProcessBuilder keeps the IDE's own working directory.
    if (workDirectory != null) builder.directory(new File(workDirectory));
    // Extra variables go in before the merge below reads GOEXPERIMENT, so an extra GOEXPERIMENT is
    // merged with the module's experiments instead of being replaced.
    builder.environment().putAll(myExtraEnvironment);
    if (myModule != null) {
      // The module's experiments join those of the environment; the user's variables still win.
      String[] experiments = GoModuleSettings.getInstance(myModule).getBuildTargetSettings().experiments;
      // Inherited a,b with experiments {b, c} gives a,b,c; with nothing on either side the
      // variable is still set, to an empty string.
      builder.environment().put("GOEXPERIMENT", mergeGoExperiments(builder.environment().getOrDefault("GOEXPERIMENT", ""), experiments));
    }
    builder.environment().putAll(myUserEnvironment);

    Process process;
    try {
      process = builder.start();
    }
    catch (IOException e) {
      // The exception's message, e.g. for a missing binary, becomes the result message.
      return new ExecutionResult(ExecutionResult.Status.NOT_STARTED, e.getMessage());
    }
    // Listeners hear of the start before the reader threads exist, so startNotified comes before
    // any onTextAvailable.
    for (ProcessListener listener : myListeners) listener.startNotified(new ProcessEvent(process));
    StringBuilder errors = new StringBuilder();
    // Both readers append to the same buffer, so stdout and stderr lines interleave in arrival
    // order; only stderr also goes to errors.
    Thread out = pump(process, process.getInputStream(), ProcessOutputTypes.STDOUT, output, null);
    Thread err = pump(process, process.getErrorStream(), ProcessOutputTypes.STDERR, output, errors);
    // Stays -1 when waiting is interrupted, which then reports FAILED.
    int exitCode = -1;
    try {
      // Polling every 50 ms instead of one blocking wait lets cancellation be noticed; the loop
      // then keeps waiting until the destroyed process exits.
      while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
        if (indicator.isCanceled()) {
          // Descendants are listed before the parent is destroyed, since once it is gone they may
          // no longer be found as its children.
          process.descendants().forEach(ProcessHandle::destroy);
          process.destroy();
        }
      }
      // Joining the readers after exit puts all output in the buffers before the termination event
      // and the result are made.
      out.join();
      err.join();
      exitCode = process.exitValue();
    }
    catch (InterruptedException e) {
      // The process is killed outright and the interrupt flag is restored for callers further up.
      process.destroyForcibly();
      Thread.currentThread().interrupt();
    }
    for (ProcessListener listener : myListeners) listener.processTerminated(new ProcessEvent(process, null, exitCode));
    if (exitCode == 0) return new ExecutionResult(ExecutionResult.Status.SUCCEEDED, null);
    // This is the lock the readers hold while appending, so errors is read with their appends
    // complete.
    synchronized (output) {
      return new ExecutionResult(ExecutionResult.Status.FAILED, errors.toString().trim());
    }
  }

  /** Reads a stream line by line on its own thread and hands each line to the listeners. */
  private @NotNull Thread pump(@NotNull Process process, @NotNull InputStream stream, @NotNull Key<?> type,
                               @NotNull StringBuilder output, @Nullable StringBuilder errors) {
    // readLine ends lines at LF or CR LF alike, and each line is passed on with a single \n.
    Thread thread = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          String text = line + "\n";
          synchronized (output) {
            output.append(text);
            if (errors != null) errors.append(text);
          }
          // Listeners are called on the reader thread and outside the lock, so stdout and stderr
          // callbacks can run at the same time.
          for (ProcessListener listener : myListeners) listener.onTextAvailable(new ProcessEvent(process, text), type);
        }
      }
      catch (IOException ignored) {
        // the process was stopped
      }
    }, "go output reader");
    thread.start();
    return thread;
  }

  /** The GOEXPERIMENT value: base's and the given experiments, comma-separated, each once. */
  public static @NotNull String mergeGoExperiments(@NotNull String base, String @NotNull [] experiments) {
    // For base "a, b" and experiments {"b,c", ""}, the pieces a, b, b, c are trimmed, empties
    // dropped and duplicates removed in first-seen order, giving a,b,c.
    return Stream.concat(Stream.of(base), Arrays.stream(experiments))
      .flatMap(value -> Arrays.stream(value.split(",")))
      .map(String::trim)
      .filter(value -> !value.isEmpty())
      .distinct()
      .collect(Collectors.joining(","));
  }
}
