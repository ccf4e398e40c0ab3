// Stand-in for the IDE platform's API, written for this project: checkin handlers and commit checks.
package com.intellij.openapi.vcs.checkin

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.openapi.vfs.VirtualFile

abstract class CheckinHandlerFactory {
  abstract fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler
}

abstract class CheckinHandler {
  open fun getBeforeCheckinConfigurationPanel(): RefreshableOnComponent? = null
}

/** A check run before the commit; checks run by execution order, and only enabled ones. */
interface CommitCheck {
  enum class ExecutionOrder { EARLY, MODIFICATION, LATE }

  fun getExecutionOrder(): ExecutionOrder
  fun isEnabled(): Boolean
  suspend fun runCheck(commitInfo: CommitInfo): CommitProblem?
}

/** The files being committed (deleted ones included). */
class CommitInfo(val files: Collection<VirtualFile>)

/** The committed files that still exist. */
fun getCommittedVirtualFiles(commitInfo: CommitInfo): List<VirtualFile> = commitInfo.files.filter { it.isValid }

interface CommitProblem {
  val text: String
}

interface CommitProblemWithDetails : CommitProblem {
  val showDetailsAction: String
  fun showDetails(project: Project)
}
