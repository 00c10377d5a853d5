/*
 * Result type passed to listeners; Event is its only case and carries one LinkEvent.
 */
package com.gallerio

sealed class LinkResult {
  class Event(val event: LinkEvent) : LinkResult()
}
