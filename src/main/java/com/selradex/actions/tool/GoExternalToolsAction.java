/*
 * Runs an external Go tool on the selected local Go files, one run per module. The files are
 * filtered the same way in update and actionPerformed. Before each run, modified documents are
 * saved, document synchronization for the files is suspended, and the subclass builds the
 * executor. The completion callback resumes synchronization, then either reloads the new disk text
 * into each document through a line diff inside an undoable command, or refreshes the VFS. It ends
 * by adding a local history label.
 */
package com.selradex.actions.tool;

import com.selradex.GoFileType;
import com.selradex.editor.GoFileDocumentSynchronizationVetoerKt;
import com.selradex.psi.GoFile;
import com.selradex.sdk.GoSdkService;
import com.selradex.sdk.GoSdkUtil;
import com.selradex.util.GoExecutor;
import com.selradex.util.GoUtil;
import com.intellij.diff.comparison.iterables.DiffIterableUtil;
import com.intellij.diff.comparison.iterables.FairDiffIterable;
import com.intellij.diff.tools.util.text.LineOffsets;
import com.intellij.diff.tools.util.text.LineOffsetsUtil;
import com.intellij.diff.util.DiffRangeUtil;
import com.intellij.diff.util.LinesRange;
import com.intellij.diff.util.Range;
import com.intellij.history.LocalHistory;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.command.undo.UndoUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.ex.RangesBuilder;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.jetbrains.annotations.VisibleForTesting;

public abstract class GoExternalToolsAction extends DumbAwareAction {
  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update runs on a background thread, which suits getFiles because it does PSI and module
    // lookups for every selected file.
    return ActionUpdateThread.BGT;
  }
  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // The action is enabled only when there is a project and at least one selected file passes
    // filterAcceptableFiles.
    e.getPresentation().setEnabled(project != null && !getFiles(e, project).isEmpty());
  }

  private @NotNull @Unmodifiable List<VirtualFile> getFiles(@NotNull AnActionEvent e, @NotNull Project project) {
    VirtualFile[] files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
    // With no file selection the list is empty, so the action stays disabled.
    return files != null ? filterAcceptableFiles(project, List.of(files)) : Collections.emptyList();
  }

  public @NotNull @Unmodifiable List<VirtualFile> filterAcceptableFiles(@NotNull Project project,
                                                                        @NotNull Collection<VirtualFile> files) {
    // A file must be non-null, on the local disk, accepted by isAvailableOnFile, and in a module
    // that the SDK service reports as a Go module. The module lookup is the last and costliest
    // check.
    return ContainerUtil.filter(files,
                                file -> file != null
                                        && file.isInLocalFileSystem()
                                        && isAvailableOnFile(project, file)
                                        && GoSdkService.getInstance(project).isGoModule(findModuleForFile(project, file)));
  }

  /**
   * When true, runTool uses executeWithOutput instead of a progress task.
   */
  protected boolean showOutput() {
    return false;
  }

  /**
   * Override if need to check file or constrict list of available files
   */
  protected boolean isAvailableOnFile(@NotNull Project project, @NotNull VirtualFile file) {
    // The PSI check lets a file qualify even when its registered type is not the Go type, as long
    // as it parses to a GoFile.
    return FileTypeRegistry.getInstance().isFileOfType(file, GoFileType.INSTANCE) || PsiManager.getInstance(project).findFile(file) instanceof GoFile;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;

    List<VirtualFile> files = getFiles(e, project);

    // Grouping gives one tool run per module, so each executor is built for the module its files
    // share.
    MultiMap<Module, VirtualFile> byModule = ContainerUtil.groupBy(files, file -> findModuleForFile(project, file));

    for (var entry : byModule.entrySet()) {
      // The presentation text, or an empty string, serves as both the notification title and the
      // local history label.
      runTool(entry.getValue(), entry.getKey(), project, StringUtil.notNullize(e.getPresentation().getText()));
    }
  }

  /**
   * When true, the completion callback loads the tool's output into each file's document through a
   * diff in an undoable command instead of only refreshing the VFS.
   */
  protected boolean isUndoTransparentAction() {
    return false;
  }

  protected boolean runTool(@NotNull Collection<VirtualFile> files,
                            @Nullable Module module,
                            @NotNull Project project,
                            @NotNull @NlsContexts.NotificationTitle String title) {
    // Defaults to allowing background execution and to a consumer that does nothing.
    return runTool(files, module, project, title, true, t -> {});
  }

  /**
   * The order matters: documents are saved first so the tool reads current text from disk, and
   * synchronization is suspended only once the executor and callback exist.
   */
  private @NotNull ExternalToolExecutionSetup prepareExternalToolExecution(@NotNull Collection<VirtualFile> files,
                                                                           @Nullable Module module,
                                                                           @NotNull Project project,
                                                                           @NotNull @NlsContexts.NotificationTitle String title,
                                                                           @NotNull Consumer<? super GoExecutor.ExecutionResult> consumer) {
    boolean needSaveAll = false;
    Set<VirtualFile> dirtyFiles = new HashSet<>();
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();

    for (VirtualFile file : files) {
      // Only modified files are saved and remembered as dirty. A file without a Document triggers
      // a single saveAllDocuments afterwards.
      if(fileDocumentManager.isFileModified(file)) {
        dirtyFiles.add(file);
        Document document = fileDocumentManager.getDocument(file);
        if (document != null) {
          fileDocumentManager.saveDocument(document);
        } else {
          needSaveAll = true;
        }
      }
    }

    if(needSaveAll) {
      fileDocumentManager.saveAllDocuments();
    }

    if(!dirtyFiles.isEmpty()) {
      // Pending VFS updates are flushed so the saves reach disk before the tool starts; this is
      // skipped when nothing was saved.
      ManagingFS.getInstance().flushPendingUpdatesOrNotify();
    }

    GoExecutor goExecutor = createExecutor(project, module, title, files);
    VirtualFile scratchFile = ContainerUtil.find(files, f -> ScratchUtil.isScratch(f));
    if(scratchFile != null) {
      // A scratch file lies outside any module, so GO111MODULE=off makes the Go tooling run in
      // GOPATH mode.
      goExecutor.withExtraEnvironment(Collections.singletonMap("GO111MODULE", "off"));
    }
    Consumer<GoExecutor.ExecutionResult> executionCallback = result -> {
      // The caller's consumer sees the result before any document or VFS update.
      consumer.accept(result);

      for (VirtualFile file : files) {
        // Directories never take this branch. needRefresh tells updateDocumentText to use a forced
        // synchronous refresh for files that were saved before the run.
        if (!file.isDirectory() && isUndoTransparentAction()) {
          updateDocumentText(file, project, dirtyFiles.contains(file));
          // Every branch resumes synchronization for the whole collection, not only the current
          // file.
          GoFileDocumentSynchronizationVetoerKt.resumeFileDocumentSynchronization(files);
        } else if (dirtyFiles.contains(file)) {
          GoFileDocumentSynchronizationVetoerKt.resumeFileDocumentSynchronization(files);
          // A dirty file was just written by the IDE, so a forced synchronous refresh makes the
          // VFS pick up the tool's changes.
          VfsImplUtil.forceSyncRefresh(file);
        }
        else {
          GoFileDocumentSynchronizationVetoerKt.resumeFileDocumentSynchronization(files);
          // The arguments are async, recursive and reloadChildren, all true, so directories are
          // rescanned in full.
          VfsUtil.markDirtyAndRefresh(true, true, true, file);
        }
      }
      // The label is added once, after all files are handled.
      LocalHistory.getInstance().putSystemLabel(project, title);
    };
    // This pairs with the resume calls in the callback. Synchronization stays suspended until the
    // tool's result arrives.
    GoFileDocumentSynchronizationVetoerKt.suspendFileDocumentSynchronization(files);
    return new ExternalToolExecutionSetup(goExecutor, executionCallback);
  }

  protected boolean runTool(@NotNull Collection<VirtualFile> files,
                            @Nullable Module module,
                            @NotNull Project project,
                            @NotNull @NlsContexts.NotificationTitle String title,
                            boolean canBeInBackground,
                            @NotNull Consumer<? super GoExecutor.ExecutionResult> consumer) {
    ExternalToolExecutionSetup execution = prepareExternalToolExecution(files, module, project, title, consumer);
    if (showOutput()) {
      execution.executor().executeWithOutput(execution.callback());
    }
    else {
      execution.executor().executeWithProgress(canBeInBackground, true, execution.callback());
    }
    // Always returns true.
    return true;
  }

  protected @Nullable Task.Backgroundable createAwaitableTask(@NotNull Collection<VirtualFile> files,
                                                              @Nullable Module module,
                                                              @NotNull Project project,
                                                              @NotNull @NlsContexts.NotificationTitle String title,
                                                              boolean canBeInBackground,
                                                              @NotNull Consumer<? super GoExecutor.ExecutionResult> consumer) {
    ExternalToolExecutionSetup execution = prepareExternalToolExecution(files, module, project, title, consumer);
    // The task is created but not run. Because it carries the same callback, synchronization
    // resumes only after the caller has run it.
    return execution.executor().createTask(canBeInBackground, true, null, null, null, execution.callback());
  }

  protected @NotNull GoExecutor createExecutor(@NotNull Project project, @Nullable Module module,
                                               @NotNull @NlsContexts.NotificationTitle String title,
                                               @NotNull Collection<VirtualFile> files) {
    // Each file's canonical path becomes an argument, and files without one are dropped.
    String[] arguments = ArrayUtil.toStringArray(ContainerUtil.mapNotNull(files, VirtualFile::getCanonicalPath));
    return createExecutor(project, module, files, title, arguments).withRerun(() -> {
      // && binds tighter than ||, so the rerun is skipped if the project is disposed, or if there
      // is a module and it is disposed.
      if (project.isDisposed() || module != null && module.isDisposed()) return;
      // Files deleted since the first run are left out, and nothing runs if none remain.
      List<VirtualFile> validFiles = ContainerUtil.filter(files, VirtualFile::isValid);
      if (!validFiles.isEmpty()) runTool(validFiles, module, project, title);
    }, false);
  }

  private void updateDocumentText(@NotNull VirtualFile file, @Nullable Project project, boolean needRefresh) {
    if (file.isDirectory()) return;

    // Getting the document needs a read action, since this runs from the tool's completion
    // callback.
    Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
    UndoManager undoManager = project != null ? UndoManager.getInstance(project) : null;
    // The reload is skipped during undo or redo, and for read-only documents, so the tool's edit
    // is not mixed into those operations.
    boolean undoInProgress = undoManager != null && (undoManager.isUndoInProgress() || undoManager.isRedoInProgress());
    if (document != null && !undoInProgress && document.isWritable()) {
      // forceUndoIn makes the reload undoable for this file. The command is named after the action
      // text and bound to the document.
      UndoUtil.forceUndoIn(file, () -> CommandProcessor.getInstance().executeCommand(
        project,
        () -> {
          if (needRefresh) {
            VfsImplUtil.forceSyncRefresh(file);
          }
          else {
            // A plain synchronous, non-recursive refresh is enough for files that were not dirty
            // before the run.
            file.refresh(false, false);
          }
          // The text is read from disk after the refresh, so it holds the tool's output.
          CharSequence newText = LoadTextUtil.loadText(file);
          // The diff and the edits run on the UI thread. Only changed lines are rewritten, rather
          // than the whole text being replaced.
          ApplicationManager.getApplication().invokeAndWait(() -> {
            CharSequence oldText = document.getCharsSequence();
            LineOffsets oldLineOffsets = LineOffsetsUtil.create(document);
            LineOffsets newLineOffsets = LineOffsetsUtil.create(newText);
            FairDiffIterable changes = RangesBuilder.compareLines(oldText, newText, oldLineOffsets, newLineOffsets);
            WriteAction.run(() -> {
              applyPatch(changes, document, oldLineOffsets, newText, newLineOffsets);
              // Saving right after the patch keeps the document in step with the file the tool
              // wrote.
              FileDocumentManager.getInstance().saveDocument(document);
            });
          });
        },
        getTemplatePresentation().getText(),
        null,
        document));
    }
  }

  // applies the line changes to the document so that its text becomes content2
  @VisibleForTesting
  public static void applyPatch(@NotNull FairDiffIterable fragments,
                                @NotNull Document document,
                                @NotNull LineOffsets lineOffsets1,
                                @NotNull CharSequence content2,
                                @NotNull LineOffsets lineOffsets2) {
    int shift = 0;
    for (Range range : fragments.iterateChanges()) {
      int line1 = range.start1 + shift;
      int line2 = range.end1 + shift;
      int oLine1 = range.start2;
      int oLine2 = range.end2;

      // Empty ranges change nothing and do not move later lines.
      if (line1 == line2 && oLine1 == oLine2) {
        continue;
      }

      if (line1 == line2) {
        // insert
        CharSequence newContent = DiffRangeUtil.getLinesContent(content2, lineOffsets2, oLine1, oLine2, false);
        // At the end of the document there is no line start to insert before, so the newline goes
        // before the content. getLinesContent returns the lines without a trailing newline.
        if (line1 == document.getLineCount()) {
          document.insertString(document.getTextLength(), "\n" + newContent);
        }
        else {
          // Otherwise the content goes before line1 with a trailing newline, so the old line1
          // moves down intact.
          document.insertString(document.getLineStartOffset(line1), newContent + "\n");
        }
      }
      else if (oLine1 == oLine2) {
        // delete
        LinesRange linesRange = DiffRangeUtil.getLinesRange(LineOffsetsUtil.create(document), line1, line2, false);
        int offset1 = linesRange.getStartOffset();
        int offset2 = linesRange.getEndOffset();
        if (offset1 > 0) {
          offset1--;
        }
        else if (offset2 < document.getTextLength()) {
          offset2++;
        }
        document.deleteString(offset1, offset2);
      }
      else {
        // modify
        CharSequence newContent = DiffRangeUtil.getLinesContent(content2, lineOffsets2, oLine1, oLine2, false);
        LinesRange linesRange = DiffRangeUtil.getLinesRange(LineOffsetsUtil.create(document), line1, line2, false);
        int offset1 = linesRange.getStartOffset();
        int offset2 = linesRange.getEndOffset();
        // The text of the old lines, without their trailing newline, is replaced by the new lines,
        // so the line break after the range is kept.
        document.replaceString(offset1, offset2, newContent);
      }

      // The change's line-count delta, new lines minus old lines, is added so later ranges land on
      // the right document lines.
      shift += DiffIterableUtil.getRangeDelta(range);
    }
  }


  /**
   * Constructs a GoExecutor for the external tool. Does NOT start it!
   * Allows continue configuring executor before starting it
   */
  protected abstract @NotNull GoExecutor createExecutor(@NotNull Project project, @Nullable Module module,
                                                        @NotNull Collection<VirtualFile> files,
                                                        final @NotNull @NlsContexts.NotificationTitle String toolExecutionTitle,
                                                        final String @NotNull ... arguments);

  /**
   * Returns null for a null file. Selected items are resolved as a PSI file, or as a directory
   * when they are not a file.
   */
  private static @Nullable Module findModuleForFile(@NotNull Project project, @Nullable VirtualFile virtualFile) {
    if (virtualFile == null) return null;

    if (ScratchUtil.isScratch(virtualFile)) {
      // scratch files use the first Go module
      return ContainerUtil.getFirstItem(GoSdkUtil.getGoModules(project));
    }

    PsiFileSystemItem file = PsiManager.getInstance(project).findFile(virtualFile);
    // Directories have no PsiFile, so the lookup falls back to findDirectory.
    if (file == null) file = PsiManager.getInstance(project).findDirectory(virtualFile);
    return GoUtil.module(file);
  }

  /**
   * Only the first file is used. The result is null for an empty collection or for a file without
   * a parent.
   */
  protected static @Nullable String getFirstParentPath(@NotNull Collection<VirtualFile> files) {
    VirtualFile firstFile = ContainerUtil.getFirstItem(files);
    VirtualFile parent = firstFile != null ? firstFile.getParent() : null;
    return parent != null ? parent.getPath() : null;
  }

  /**
   * Pairs the executor with its completion callback, so runTool and createAwaitableTask share one
   * preparation step.
   */
  private record ExternalToolExecutionSetup(@NotNull GoExecutor executor,
                                            @NotNull Consumer<GoExecutor.ExecutionResult> callback) {
  }
}
