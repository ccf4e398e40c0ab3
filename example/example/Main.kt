// The host's part for this plugin: loads it through its plugin.xml, opens a directory as a project
// and performs one IDE gesture per command, through what plugin.xml registers.
package example

import com.intellij.codeInsight.codeVision.ui.model.CodeVisionPredefinedActionEntry
import com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry
import com.intellij.codeInsight.hints.codeVision.DaemonBoundCodeVisionProvider
import com.intellij.history.LocalHistory
import com.intellij.ide.BrowserUtil
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vcs.CheckinProjectPanel
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.ui.BooleanCommitOption
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory
import com.intellij.openapi.vcs.checkin.CommitCheck
import com.intellij.openapi.vcs.checkin.CommitInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.impl.DialogBackgroundImageProviderBase
import com.intellij.psi.PsiManager
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.selradex.project.GoModuleSettings
import com.selradex.sdk.GoSdk
import com.selradex.sdk.GoSdkService
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Runs one command against a project opened from args[0]: args[1] picks the command and any
 * further arguments are file paths relative to that directory. A usage error exits with 2, a
 * failure with 1 and a completed command with 0.
 */
fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("usage: DIR fmt|commit FILE... | index FILE | vision GOMOD | settings | background")
    exitProcess(2)
  }
  val dir = File(args[0]).absoluteFile
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.path) ?: fail("no such directory: $dir")
  // single() throws unless the project has exactly one module, so every later step works on that
  // module.
  val module = ModuleManager.getInstance(project).modules.single()
  // without a go command on the PATH the project has no SDK
  val goroot = runCatching { ProcessBuilder("go", "env", "GOROOT").start().inputStream.bufferedReader().readText().trim() }.getOrDefault("")
  if (goroot.isNotEmpty()) GoSdkService.getInstance(project).setSdk(GoSdk("file://$goroot"))
  // Trust and Go support are set before any command runs, so each command works on a trusted
  // project with Go support on.
  TrustedProjects.setProjectTrusted(project, true)
  GoModuleSettings.getInstance(module).setGoSupportEnabled(true)
  // Each path is resolved against the project directory, e.g. "DIR fmt a.go" looks up DIR/a.go. A
  // missing file exits with 1 before any command runs.
  val files = args.drop(2).map { LocalFileSystem.getInstance().findFileByPath(File(dir, it).path) ?: fail("no such file: $it") }
  when (args[1]) {
    "fmt" -> fmt(project, files)
    "commit" -> commit(project, files)
    "index" -> for (index in ExtensionPointName<FileBasedIndexExtension<*, *>>("com.intellij.fileBasedIndex").extensionList) {
      // files.single() needs exactly one file argument. Keys are turned into strings before
      // sorting, so each index's keys print in text order.
      println("${index.getName().name}: ${FileBasedIndex.getInstance().getFileData(index.getName(), files.single(), project).keys.map(Any?::toString).sorted()}")
    }
    "vision" -> vision(project, files.single())
    "settings" -> {
      // invokeAndWait shows the settings dialog on the event thread and blocks until it closes, so
      // the next line prints the value the dialog left.
      ApplicationManager.getApplication().invokeAndWait { GoModuleSettings.showModulesConfigurable(module) }
      println("Go support: ${GoModuleSettings.getInstance(module).isGoSupportEnabled}")
    }
    "background" -> for (provider in ExtensionPointName<DialogBackgroundImageProviderBase>("com.intellij.dialogBackgroundImageProvider").extensionList) {
      // Each provider prints four URLs, one for every pairing of dark and islands.
      for (dark in listOf(false, true)) for (islands in listOf(false, true)) println("dark=$dark islands=$islands: ${provider.getImageUrl(dark, islands)}")
    }
    else -> fail("unknown command: ${args[1]}")
  }
  // Only a completed command reaches this line: fail exits with 1 without closing the project.
  ProjectManager.getInstance().closeAndDispose(project)
  exitProcess(0)
}

/**
 * The Nothing return type lets fail stand after ?: wherever a value is required.
 */
private fun fail(message: String): Nothing {
  System.err.println(message)
  exitProcess(1)
}

private fun fmt(project: Project, files: List<VirtualFile>) {
  val action = ActionManager.getInstance().getAction("GoFmtFileAction")!!
  // The context answers only the project and the file array, and gives null for any other key.
  val data = DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else if (id == CommonDataKeys.VIRTUAL_FILE_ARRAY.name) files.toTypedArray() else null }
  val event = AnActionEvent(data, Presentation().apply { text = action.templatePresentation.text })
  // update decides whether the action is enabled for this context. A disabled action ends the run
  // with exit code 1 instead of being performed.
  action.update(event)
  if (!event.presentation.isEnabled) fail("${action.templatePresentation.text}: no Go files of a Go module")
  action.actionPerformed(event)
  // The text comes from each file's document, so it shows what the action left in the editor
  // buffers.
  for (file in files) println("== ${file.name}\n${FileDocumentManager.getInstance().getDocument(file)!!.text}")
  println("local history labels: ${LocalHistory.getInstance().labels}")
}

/**
 * runBlocking lets the commit checks run as coroutines and returns only after all of them have
 * finished.
 */
private fun commit(project: Project, files: List<VirtualFile>) = runBlocking {
  val panel = object : CheckinProjectPanel { override val project = project }
  val checks = ExtensionPointName<CheckinHandlerFactory>("com.intellij.checkinHandlerFactory").extensionList.map { factory ->
    factory.createHandler(panel, CommitContext()).also { (it.getBeforeCheckinConfigurationPanel() as? BooleanCommitOption)?.checkBox?.isSelected = true }
  }
  // Only handlers that are enabled CommitChecks run, in ascending execution order. A null result
  // means no problem and is dropped, and "ok" is printed when no problem is left.
  val problems = checks.filterIsInstance<CommitCheck>().filter { it.isEnabled() }.sortedBy { it.getExecutionOrder() }.mapNotNull { it.runCheck(CommitInfo(files)) }
  println(problems.joinToString("\n") { it.text }.ifEmpty { "ok" })
}

private fun vision(project: Project, goMod: VirtualFile) {
  val psiFile = PsiManager.getInstance(project).findFile(goMod)!!
  val editor = EditorImpl(FileDocumentManager.getInstance().getDocument(goMod)!!, project)
  // The go.mod is shown in a fresh editor, and the code vision entries of every daemon-bound
  // provider are collected for it.
  val entries = ExtensionPointName<DaemonBoundCodeVisionProvider>("com.intellij.codeInsight.daemonBoundCodeVisionProvider").extensionList.flatMap { it.computeForEditor(editor, psiFile) }
  for ((range, entry) in entries) println("$range: ${(entry as? TextCodeVisionEntry)?.text ?: entry.longPresentation}")
  // The click happens only when the first entry is a predefined-action entry. With no entries, or
  // any other kind first, nothing is clicked.
  val first = entries.firstOrNull()?.second as? CodeVisionPredefinedActionEntry ?: return
  first.onClick(editor)
  println("clicked; browsed: ${BrowserUtil.browsedUrls}")
}
