// Stand-in for the IDE platform's API, written for this project: the commit dialog as seen by checkin handlers.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project

interface CheckinProjectPanel {
  val project: Project
}
