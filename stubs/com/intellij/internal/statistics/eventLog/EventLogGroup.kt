// Stand-in for the IDE platform's API, written for this project: usage statistics events, kept in memory.
package com.intellij.internal.statistics.eventLog

class EventLogGroup(val id: String, val version: Int) {
  /** Ids of the events logged in this group, in order. */
  val loggedEvents: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  fun registerEvent(eventId: String) = EventId(this, eventId)
}

class EventId(val group: EventLogGroup, val eventId: String) {
  fun log() {
    group.loggedEvents += eventId
  }
}

abstract class CounterUsagesCollector {
  abstract fun getGroup(): EventLogGroup
}
