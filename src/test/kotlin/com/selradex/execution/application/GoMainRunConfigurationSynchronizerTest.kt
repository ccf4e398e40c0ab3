/*
 * Tests how the synchronizer turns main package ids, keyed to their directories, into managed Go
 * application run configurations. sync runs prepareSync on the id-to-directory map and passes the
 * result straight to applySync, which writes to the RunManager. With go.mod a configuration names
 * the module's package, and without one it points at the directory.
 */
package com.selradex.execution.application

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.selradex.GoProject
import kotlin.test.*

class GoMainRunConfigurationSynchronizerTest {
  private fun project(vararg dirs: String) = GoProject(dirs.associate { "$it/m.go" to "package main\n" } + ("go.mod" to "module m\n"))
  private fun conf(s: RunnerAndConfigurationSettings) = s.configuration as GoApplicationConfiguration
  private fun sync(p: GoProject, vararg ids: String) = GoMainRunConfigurationSynchronizer(p.project).run {
    applySync(prepareSync(ids.associateWith { p.file(it.trim()) }))
  }

  @Test
  fun `sync creates one managed configuration per main package, then updates it`() = project("a", "b").use { p ->
    val rm = RunManager.getInstance(p.project)
    sync(p, "a", "b")
    val all = rm.allSettings
    assertEquals(listOf("a", "b"), all.map { it.name })
    assertEquals(listOf("a", "b"), all.map { conf(it).autoManagedConfigId })
    // No configuration was selected before, so the first one made becomes selected.
    assertSame(all[0], rm.selectedConfiguration)
    // The next sync overwrites a user change to a managed configuration's package and keeps the
    // same settings objects.
    conf(all[1]).`package` = "x"
    sync(p, "a", "b")
    assertEquals(all, rm.allSettings)
    assertEquals("m/b", conf(all[1]).`package`)
  }

  @Test
  fun `without go mod each main package gets a directory configuration`() =
    GoProject(mapOf("cmd/srv/main.go" to "package main\n", "cmd/cli/main.go" to "package main\n")).use { p ->
      sync(p, "cmd/cli", "cmd/srv")
      val all = RunManager.getInstance(p.project).allSettings
      assertEquals(listOf("cli", "srv"), all.map { it.name })
      assertEquals(listOf("cli", "srv").map { p.file("cmd/$it").path }, all.map { conf(it).directoryPath })
      assertTrue(all.all { conf(it).kind == GoApplicationConfiguration.Kind.DIRECTORY })
    }

  @Test
  fun `sync promotes, leaves user ones, drops duplicate ids, keeps selection, picks unique names`() = project("a", "b", "c", "d").use { p ->
    val rm = RunManager.getInstance(p.project)
    fun add(name: String, pkg: String, id: String? = null) = rm.createConfiguration(name, GoApplicationRunConfigurationType.FACTORY).also {
      conf(it).`package` = pkg
      conf(it).autoManagedConfigId = id
      rm.addConfiguration(it)
    }
    // The setup has a temporary configuration for package a and a user one for b. It also has two
    // whose ids both normalize to c, and a user one already named d.
    val tmp = add("t", "m/a").apply { isTemporary = true }
    val user = add("u", "m/b")
    val c1 = add("c1", "", " c ")
    val c2 = add("c2", "", "c")
    add("d", "x")
    rm.selectedConfiguration = user
    sync(p, "a", "b", "c", "d")
    // The temporary configuration for a is made permanent and gets id a, while the user
    // configuration for b keeps no id.
    assertFalse(tmp.isTemporary)
    assertEquals("a", conf(tmp).autoManagedConfigId)
    assertNull(conf(user).autoManagedConfigId)
    assertEquals("m/c", conf(c1).`package`)
    assertEquals("c", conf(c1).autoManagedConfigId)
    // c1's padded id is stored as c and its package filled in, while c2's duplicate id is cleared.
    assertNull(conf(c2).autoManagedConfigId)
    // The new configuration for d is named "d (1)" because d is already taken.
    assertEquals(listOf("t", "u", "c1", "c2", "d", "d (1)"), rm.allSettings.map { it.name })
    assertSame(user, rm.selectedConfiguration)
    // normalizeMainPackageId trims an id and turns a blank one into null.
    assertEquals("x", normalizeMainPackageId(" x "))
    assertNull(normalizeMainPackageId(" "))
  }
}
