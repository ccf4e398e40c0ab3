/*
 * Tests the service that asks the SDK's go command for tool tags per key, caches and persists the
 * answers, and publishes a build target event when an answer arrives.
 */
package com.selradex.sdk

import com.intellij.ide.trustedProjects.TrustedProjects
import com.selradex.GOROOT
import com.selradex.GoProject
import com.selradex.project.GoBuildTargetSettings
import com.selradex.project.GoModuleSettings
import com.selradex.sdk.download.GoDownloadingSdk
import com.selradex.util.GoUtil
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.readLines
import kotlin.test.*
import kotlinx.coroutines.*

class GoToolTagsServiceTest {
  private fun events(p: GoProject) = AtomicInteger().also { n ->
    p.project.messageBus.connect().subscribe(GoModuleSettings.BUILD_TARGET_TOPIC, GoModuleSettings.BuildTargetListener { _, _ -> n.incrementAndGet() })
  }
  private fun poll(c: () -> Boolean) = runBlocking { withTimeout(30_000) { while (!c()) delay(50) } }

  @Test
  fun `asks go once per key, publishes the answer, persists at most 20`() =
    GoProject(mapOf("sdk/bin/go" to "#!/bin/sh\necho >> \"\$0.log\"\nexec $GOROOT/bin/go \"\$@\"\n")).use { p ->
      p.dir.resolve("sdk/bin/go").toFile().setExecutable(true)
      // The SDK home holds the wrapper script written above, which appends a line to go.log on
      // every call before running the real go.
      GoSdkService.getInstance(p.project).setSdk(GoSdk("file://${p.dir}/sdk"))
      val n = events(p)
      val s = GoToolTagsService.getInstance(p.project)
      fun tags(vararg e: String) = s.getToolTags(p.module, GoUtil.systemOS(), GoUtil.systemArch(), arrayOf(*e))
      // The first ask returns null and starts a background query. The second, made before the
      // answer arrives, starts no new query, as the single log line shows.
      assertNull(tags())
      tags()
      poll { n.get() > 0 }
      val go = ProcessBuilder("go", "list", "-f", "{{context.ToolTags}}", "runtime").start()
      assertEquals(GoToolTagsService.parseToolTags(go.inputStream.reader().readText()), tags())
      assertEquals(1, n.get())
      assertEquals(1, p.dir.resolve("sdk/bin/go.log").readLines().size)
      val id = s.getState().toolTags.keys.single()
      // Loading 25 entries keeps 20, and the key already present survives the loaded state.
      s.loadState(GoToolTagsService.State().apply { repeat(25) { toolTags["k$it"] = "t" } })
      assertEquals(20, s.getState().toolTags.size)
      assertTrue(id in s.getState().toolTags)
      poll { tags("boringcrypto") != null }
      assertTrue("goexperiment.boringcrypto" in tags("boringcrypto")!!)
      val settings = GoModuleSettings.getInstance(p.module)
      settings.setBuildTargetSettings(GoBuildTargetSettings().apply { experiments = arrayOf("fieldtrack") })
      // Experiments set in the build target reach the tool tags of the cached target system.
      poll { settings.targetSystem.toolTags?.contains("goexperiment.fieldtrack") == true }
    }

  @Test
  fun `untrusted projects and downloading SDKs are not asked, trusting invalidates`() = GoProject(trusted = false).use { p ->
    val n = events(p)
    val s = GoToolTagsService.getInstance(p.project)
    val sdk = GoSdkService.getInstance(p.project).getSdk(p.module)
    // An untrusted project may not run go. Trusting it fires one build target event, and a
    // downloading SDK is still not asked.
    assertFalse(s.canAskToolchain(sdk))
    TrustedProjects.setProjectTrusted(p.project, true)
    poll { n.get() == 1 }
    assertTrue(s.canAskToolchain(sdk))
    assertFalse(s.canAskToolchain(GoDownloadingSdk(sdk.homeUrl)))
  }
}
