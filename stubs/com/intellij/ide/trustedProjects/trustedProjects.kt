// Stand-in for the IDE platform's API, written for this project: trusted projects.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic

interface TrustedProjectsListener {
  fun onProjectTrusted(project: Project) {}
  companion object {
    @JvmField val TOPIC = Topic(TrustedProjectsListener::class.java, Topic.BroadcastDirection.TO_CHILDREN)
  }
}

object TrustedProjects {
  /**
   * Kept only in this project object's user data; the platform stores trust per project path.
   */
  private val TRUSTED = Key<Boolean>("trusted")
  @JvmStatic fun isProjectTrusted(project: Project) = project.getUserData(TRUSTED) == true
  @JvmStatic fun setProjectTrusted(project: Project, trusted: Boolean) {
    project.putUserData(TRUSTED, trusted)
    if (trusted) ApplicationManager.getApplication().messageBus.syncPublisher(TrustedProjectsListener.TOPIC).onProjectTrusted(project)
  }
}
