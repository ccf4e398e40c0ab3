/*
 * A per-project cache of Go tool tags, filled lazily in the background and kept across sessions.
 * getToolTags returns whatever is cached for a key made of the SDK home, GOOS, GOARCH and merged
 * GOEXPERIMENT. The first time a key is asked for, and the toolchain may run, it also launches a
 * coroutine that runs `go list` in the SDK home and stores the parsed tags. When a new answer
 * differs from the cached one, or this project becomes trusted, a build-target change is published
 * and resolve caches are cleared inside an EDT write action. `asked` tracks the keys requested in
 * this session, and at most 20 answers are persisted.
 */
package com.selradex.sdk

import com.selradex.project.GoModuleSettings
import com.selradex.sdk.download.GoDownloadingSdk
import com.selradex.util.GoExecutor
import com.selradex.util.GoExecutor.ExecutionResult
import com.selradex.util.GoProjectTrustUtil
import com.selradex.util.GoUtil
import com.selradex.util.runGoExecutorTask
import com.intellij.execution.OutputListener
import com.intellij.ide.trustedProjects.TrustedProjectsListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.util.xmlb.annotations.XMap
import org.jetbrains.annotations.VisibleForTesting
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Caches the tool tags printed by `go list -f {{context.ToolTags}} runtime`, keyed by SDK home,
 * `GOOS`, `GOARCH` and the merged `GOEXPERIMENT` value.
 *
 * `GOOS`, `GOARCH` and `GOEXPERIMENT` are passed to the command as environment variables.
 */
@Service(Service.Level.PROJECT)
@State(name = "GoToolTags", storages = [Storage("\$CACHE_FILE\$")])
class GoToolTagsService(private val project: Project, private val cs: CoroutineScope) : PersistentStateComponent<GoToolTagsService.State> {
  private data class Key(val sdkHomeUrl: String, val goos: String, val goarch: String, val goExperiment: String) {
    /**
     * The four parts are joined with "|", so ("home", "linux", "amd64", "e") gives the id
     * "home|linux|amd64|e".
     */
    val id: String get() = listOf(sdkHomeUrl, goos, goarch, goExperiment).joinToString(SEPARATOR)

    companion object {
      private const val SEPARATOR = "|"

      fun of(sdk: GoSdk, goos: String, goarch: String, experiments: Array<String>): Key? {
        // An SDK with an empty home URL yields no key, so getToolTags returns null and runs
        // nothing.
        val homeUrl = sdk.getHomeUrl().takeIf { it.isNotEmpty() } ?: return null
        return Key(homeUrl, goos, goarch, GoExecutor.mergeGoExperiments("", experiments))
      }
    }
  }

  /**
   * Maps key ids to tag sets; written by finished queries and by loadState.
   */
  private val answers = ConcurrentHashMap<String, Set<String>>()
  /**
   * Ids queried or in flight this session. An id stays here after success so it is never queried
   * twice, and is removed on failure or cancellation so a later call retries.
   */
  private val asked = ConcurrentHashMap.newKeySet<String>()

  init {
    ApplicationManager.getApplication().messageBus.connect(cs).subscribe(TrustedProjectsListener.TOPIC, object : TrustedProjectsListener {
      override fun onProjectTrusted(project: Project) {
        // The listener is application-wide, so it compares by identity to react only to this
        // project.
        if (project === this@GoToolTagsService.project) invalidateBuildTargets()
      }
    })
  }

  fun getToolTags(module: Module, goos: String, goarch: String, experiments: Array<String>): Set<String>? {
    val sdk = GoSdkService.getInstance(project).getSdk(module)
    val key = Key.of(sdk, goos, goarch, experiments) ?: return null
    val mayAsk = !ApplicationManager.getApplication().isUnitTestMode && canAskToolchain(sdk)
    // Because asked.add is atomic, concurrent callers start at most one query per key. The query
    // finishes later, so this call returns the earlier or persisted answer, or null.
    if (mayAsk && asked.add(key.id)) scheduleQuery(key, module)
    return answers[key.id]
  }

  @VisibleForTesting
  fun canAskToolchain(sdk: GoSdk): Boolean = sdk !is GoDownloadingSdk && GoProjectTrustUtil.isGoToolingExecutionAllowed(project)

  /**
   * Cancellation also drops the id from `asked` (see invokeOnCompletion), so a cancelled query
   * does not block retries.
   */
  private fun scheduleQuery(key: Key, module: Module) {
    cs.launch {
      val tags = queryToolTags(key, module)
      if (tags == null) {
        asked.remove(key.id)
        return@launch
      }
      // put returns the previous set; publishing only on a real change avoids clearing caches when
      // a persisted answer is merely confirmed.
      if (answers.put(key.id, tags) != tags) {
        publishBuildTargetChanged(module)
      }
    }.invokeOnCompletion { cause ->
      if (cause is CancellationException) asked.remove(key.id)
    }
  }

  private suspend fun queryToolTags(key: Key, module: Module): Set<String>? {
    val output = OutputListener()
    var result: ExecutionResult? = null
    // The callback is the only place `result` is set; if createTask returns null, `result` stays
    // null and is treated as a failure below.
    GoExecutor.`in`(module)
      .withPtyEnabled(false)
      .withUserDefinedEnvironment(mapOf("GOOS" to key.goos, "GOARCH" to key.goarch, "GOEXPERIMENT" to key.goExperiment))
      .withWorkDirectory(VfsUtilCore.urlToPath(key.sdkHomeUrl))
      .withParameters("list", "-f", TOOL_TAGS_TEMPLATE, "runtime")
      .withProcessListener(output)
      .createTask(true, false, null, RUN_CONTENT_KEY, null) { result = it }
      ?.let { runGoExecutorTask(it) }

    val executionResult = result
    // Both a null result and any status other than SUCCEEDED log stderr and return null, which
    // frees the key for a retry.
    if (executionResult?.status != ExecutionResult.Status.SUCCEEDED) {
      LOG.warn("Could not read tool tags for $key: $executionResult, stderr: ${output.output.stderr.trim()}")
      return null
    }
    val tags = parseToolTags(output.output.stdout)
    LOG.debug { "Tool tags for $key: $tags" }
    return tags
  }

  private fun invalidateBuildTargets() {
    cs.launch {
      // Only the first module is used as the event subject; with no modules nothing is published.
      val module = readAction { ModuleManager.getInstance(project).modules.firstOrNull() } ?: return@launch
      publishBuildTargetChanged(module)
    }
  }

  private suspend fun publishBuildTargetChanged(module: Module) = edtWriteAction {
    // The module may have been disposed while the coroutine waited for the write action.
    if (module.isDisposed) return@edtWriteAction
    project.messageBus.syncPublisher(GoModuleSettings.BUILD_TARGET_TOPIC).changed(module, true)
    GoUtil.cleanResolveCache(project)
  }

  override fun getState(): State {
    val state = State()
    // Entries asked for this session go first, so the cap keeps them over entries only loaded from
    // disk. The kept entries are sorted by id for stable output, and their tags are space-joined
    // in a form that parseToolTags reads back.
    val (used, unused) = answers.entries.partition { asked.contains(it.key) }
    (used + unused).take(MAX_PERSISTED_TARGETS).sortedBy { it.key }.associateTo(state.toolTags) { (id, tags) -> id to tags.joinToString(" ") }
    return state
  }

  override fun loadState(state: State) {
    // Answers already queried in this session take precedence over persisted ones.
    state.toolTags.forEach { (id, tags) -> if (!asked.contains(id)) answers[id] = parseToolTags(tags) }
  }

  class State {
    /**
     * Each entry is stored as a target element with key and tags attributes.
     */
    @get:XMap(entryTagName = "target", keyAttributeName = "key", valueAttributeName = "tags")
    var toolTags: MutableMap<String, String> = LinkedHashMap()
  }

  companion object {
    private const val TOOL_TAGS_TEMPLATE = "{{context.ToolTags}}"
    private const val RUN_CONTENT_KEY = "GoToolTagsService"
    private const val MAX_PERSISTED_TARGETS = 20

    @JvmStatic
    fun getInstance(project: Project): GoToolTagsService = project.service()

    /**
     * Reads both `go list` output and the persisted form. For example, "[a b\nc]\n" is trimmed,
     * has its brackets removed and is split into {a, b, c}. Empty pieces from repeated separators
     * are dropped, and first-seen order is kept.
     */
    @VisibleForTesting
    fun parseToolTags(output: String): Set<String> = output.trim()
      .removeSurrounding("[", "]")
      .split(' ', '\n', '\t')
      .filterNotTo(LinkedHashSet()) { it.isEmpty() }
  }
}

private val LOG = logger<GoToolTagsService>()
