/*
 * Outcomes a link session reports to listeners, carried inside LinkResult.Event.
 */
package com.gallerio

enum class LinkEvent {
  LoggedOut,
  LinkWebSessionFinished,
  WebAppLogout
}
