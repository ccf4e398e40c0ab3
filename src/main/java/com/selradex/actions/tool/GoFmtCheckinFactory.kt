/*
 * Runs go fmt on the Go files being committed, as a commit check that may change them, and turns
 * any failed run into a commit problem. The factory creates one check per commit panel. The check
 * filters the committed files, groups them by module and then by parent directory, and runs one
 * formatting task per directory, awaiting each in turn. Any non-succeeded result is kept and
 * reported as a problem whose details action opens the Run tool window.
 */
package com.selradex.actions.tool

import com.selradex.editor.resumeFileDocumentSynchronization
import com.selradex.i18n.GoBundle
import com.selradex.util.GoExecutor
import com.selradex.util.GoUtil
import com.selradex.util.runGoExecutorTask
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.ui.BooleanCommitOption
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory
import com.intellij.openapi.vcs.checkin.CommitCheck
import com.intellij.openapi.vcs.checkin.CommitInfo
import com.intellij.openapi.vcs.checkin.CommitProblem
import com.intellij.openapi.vcs.checkin.CommitProblemWithDetails
import com.intellij.openapi.vcs.checkin.getCommittedVirtualFiles
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.function.Consumer

class GoFmtCheckinFactory : CheckinHandlerFactory() {
  override fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler {
    return GoFmtCommitCheck(panel.project)
  }

  private class GoFmtFileActionBridge : GoFmtFileAction() {
    suspend fun runAwaiting(files: Collection<VirtualFile>, module: Module, project: Project, title: @NlsSafe String, resultConsumer: Consumer<in GoExecutor.ExecutionResult>) {
      try {
        val task = withContext(Dispatchers.EDT) {
          // The task is built on the EDT under a write-intent read action. It may be null, in
          // which case nothing runs, but the finally block still resumes synchronization for the
          // files.
          writeIntentReadAction { createAwaitableTask(files, module, project, title, false, resultConsumer) }
        }
        if (task != null) runGoExecutorTask(task)
      }
      finally {
        // Document synchronization must be resumed even if the coroutine was cancelled
        withContext(Dispatchers.EDT + NonCancellable) { resumeFileDocumentSynchronization(files) }
      }
    }
  }

  private class GoFmtCommitCheck(private val project: Project) : CheckinHandler(), CommitCheck, DumbAware {
    /**
     * Formatting rewrites files, so the check declares itself as a modifying check rather than a
     * read-only one.
     */
    override fun getExecutionOrder() = CommitCheck.ExecutionOrder.MODIFICATION

    /**
     * The same GO_FMT setting is bound to the checkbox built in
     * getBeforeCheckinConfigurationPanel.
     */
    override fun isEnabled() = GoVcsConfiguration.getInstance(project).GO_FMT

    override suspend fun runCheck(commitInfo: CommitInfo): CommitProblem? {
      // Every directory's callback writes into this one Ref, so a later failure overwrites an
      // earlier one. Only the last failure is reported.
      val executionResultRef = Ref.create<GoExecutor.ExecutionResult>()
      val committedFiles = getCommittedVirtualFiles(commitInfo)
      withContext(Dispatchers.Default) {
        val fmtFileAction = GoFmtFileActionBridge()
        readAction { fmtFileAction.filterAcceptableFiles(project, committedFiles) }
          .groupBy { GoUtil.module(project, it) }.forEach { (module, moduleFiles) ->
            if (module == null) return@forEach
            val moduleFileIndex = ModuleRootManager.getInstance(module).fileIndex
            // Files are grouped by parent directory, so each directory is formatted with a single
            // awaited call.
            moduleFiles.groupBy { it.parent }.forEach forEachDir@{ (dir, dirFiles) ->
              if (!readAction { moduleFileIndex.isInContent(dir) }) return@forEachDir
              fmtFileAction.runAwaiting(dirFiles, module, project, NAME) { result ->
                if (result.status != GoExecutor.ExecutionResult.Status.SUCCEEDED) executionResultRef.set(result)
              }
            }
          }
      }
      // The Ref is empty when every run succeeded or no run took place, and then no problem is
      // returned.
      executionResultRef.get()?.let { executionResult ->
        if (executionResult.status != GoExecutor.ExecutionResult.Status.SUCCEEDED) return GoFmtCommitProblem(executionResult)
      }
      return null
    }

    override fun getBeforeCheckinConfigurationPanel(): RefreshableOnComponent {
      val instance = GoVcsConfiguration.getInstance(project)
      // The checkbox reads and writes GO_FMT directly, so toggling it in the commit panel enables
      // or disables this check.
      return BooleanCommitOption.create(project, this, false, NAME, instance::GO_FMT)
    }

    companion object {
      private const val NAME = "Go fmt"
    }
  }

  class GoFmtCommitProblem(val executionResult: GoExecutor.ExecutionResult) : CommitProblemWithDetails {
    override val showDetailsAction: String = GoBundle.message("go.before.check.in.show.fmt.error.button")

    /**
     * A NOT_STARTED result adds its message to the text, or an empty string when the message is
     * null. Any other failure gets a generic message.
     */
    override val text: String =
      if (executionResult.status != GoExecutor.ExecutionResult.Status.NOT_STARTED) GoBundle.message("go.checkin.factory.fmt.failed.message")
      else GoBundle.message("go.checkin.factory.fmt.not.started.message", executionResult.message ?: "")

    override fun showDetails(project: Project) {
      // The Run tool window is only activated if it exists. Otherwise nothing happens.
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.RUN)
      toolWindow?.activate(null, false)
    }
  }
}
