/*
 * A single process-wide instance passes link results to registered listeners and clears the stored
 * session on logout. A listener is registered with a lifecycle owner and is removed when that
 * owner reaches ON_DESTROY. notifyLinkResult calls the current listeners in the order they were
 * added. logout clears the preferences first, then posts LoggedOut to the main thread.
 */
package com.gallerio

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MoneytreeLink private constructor() {

  private val listeners = mutableListOf<LinkResultListener>()

  fun addOnLinkResult(owner: LifecycleOwner, listener: LinkResultListener) {
    // Duplicates are not checked, so a listener added twice hears every result twice.
    listeners.add(listener)
    owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_DESTROY) removeOnLinkResult(listener)
    })
  }

  fun removeOnLinkResult(listener: LinkResultListener) {
    listeners.remove(listener)
  }

  // Results of the web session enter here; over a copy, as listeners remove themselves.
  internal fun notifyLinkResult(linkResult: LinkResult) {
    listeners.toList().forEach { it.onResult(linkResult) }
  }

  fun logout(context: Context) {
    context.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE).edit().clear().apply()
    // Posted, since the host logs out from inside its listener.
    Handler(Looper.getMainLooper()).post { notifyLinkResult(LinkResult.Event(LinkEvent.LoggedOut)) }
  }

  companion object {

    private val instance = MoneytreeLink()

    fun getInstance() = instance
  }
}
