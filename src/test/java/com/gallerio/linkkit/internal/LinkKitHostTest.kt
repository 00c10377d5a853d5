/*
 * Robolectric tests for LinkKitHost, which opens a link session with a view intent and finishes
 * when the session ends. A caller activity asks LinkKitHost to start, and the host is launched
 * from the intent that call queued. Events are injected through MoneytreeLink's internal
 * notifyLinkResult, and close requests are read back from the caller's started-activity queue.
 */
package com.gallerio.linkkit.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import com.gallerio.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkKitHostTest {

  private val uri = Uri.parse("https://linkkit.example/session")
  private val caller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
  private val prefs = caller.get().getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)
  /**
   * single() fails if startLinkKitHost queued no launch or several, and it also removes that
   * launch from the queue before the host starts.
   */
  private val host = run {
    LinkKitHost.startLinkKitHost(caller.get(), uri)
    Robolectric.buildActivity(LinkKitHost::class.java, started().single()).setup()
  }

  /**
   * Pops every queued started intent, so each call sees only the launches made since the previous
   * call.
   */
  private fun started() = generateSequence { shadowOf(caller.get()).nextStartedActivity }.toList()

  /**
   * EXTRA_CLOSE separates close requests from other launches.
   */
  private fun closeIntents() = started().filter { it.hasExtra(LinkKitHost.EXTRA_CLOSE) }

  private fun notify(event: LinkEvent) = MoneytreeLink.getInstance().notifyLinkResult(LinkResult.Event(event))

  @After
  fun destroy() {
    host.destroy()
    caller.destroy()
  }

  @Test
  fun opensLinkKit() {
    val launched = started().single()
    assertEquals(Intent.ACTION_VIEW, launched.action)
    assertEquals(uri, launched.data)
    assertTrue(prefs.getBoolean("LinkKitRunning", false))
  }

  @Test
  fun closesWhenTheUserComesBack() {
    // A pause followed by a resume stands for the user coming back from the web view, which must
    // finish the host and clear the running flag.
    host.pause().resume()
    assertTrue(host.get().isFinishing)
    assertFalse(prefs.getBoolean("LinkKitRunning", true))
  }

  @Test
  fun closesWhenTheWebSessionFinishes() {
    notify(LinkEvent.LinkWebSessionFinished)
    val close = closeIntents().single()
    // The flags must match exactly, since CLEAR_TOP with SINGLE_TOP delivers the close to the
    // existing host through newIntent.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, close.flags)
    host.newIntent(close)
    assertTrue(host.get().isFinishing)
  }

  @Test
  fun webAppLogoutLogsOutAndClosesOnce() {
    prefs.edit().putString("token", "t").commit()
    val heard = mutableListOf<LinkEvent>()
    MoneytreeLink.getInstance().addOnLinkResult(caller.get()) { heard += (it as LinkResult.Event).event }
    notify(LinkEvent.WebAppLogout)
    // Runs the LoggedOut notification that logout posted; without idle() only WebAppLogout would
    // be heard.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(LinkEvent.WebAppLogout, LinkEvent.LoggedOut), heard)
    // The map is empty because logout clears the whole preferences file, so the token and the
    // running flag both go.
    assertEquals(emptyMap<String, Any>(), prefs.all)
    // Both WebAppLogout and the posted LoggedOut reach the host, yet it must send only one close.
    assertEquals(1, closeIntents().size)
  }

  @Test
  fun recreatedHostDoesNotLaunchAgainAndDropsTheOldListener() {
    // The first instance is destroyed, so its listener leaves on ON_DESTROY, and the new instance
    // must not relaunch.
    host.recreate()
    assertEquals(1, started().size)
    assertTrue(host.get().isFinishing)
    notify(LinkEvent.LoggedOut)
    assertEquals(1, closeIntents().size)
  }

  @Test
  fun unknownArgumentsThrow() {
    assertThrows(IllegalArgumentException::class.java) {
      // An Intent without the expected extras must be rejected at create.
      Robolectric.buildActivity(LinkKitHost::class.java, Intent()).create()
    }
  }
}
