/*
 * Hosts the launch of a Trusted Web Activity through TwaLauncher and closes itself once the user
 * returns or the link session ends. An intent carrying a launch Uri starts the web activity. An
 * intent carrying the close extra finishes the host instead. The launched flag survives recreation
 * and turns any later resume or new intent into a finish. A shared-preferences flag records
 * whether the web activity is running. It is set to true on launch and cleared to false on finish
 * or on web-app logout.
 */
package com.gallerio.linkkit.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gallerio.LinkEvent
import com.gallerio.LinkResult
import com.gallerio.LinkResultListener
import com.gallerio.MoneytreeLink
import com.google.androidbrowserhelper.trusted.TwaLauncher

internal class LinkKitHost : AppCompatActivity() {

  private lateinit var twaLauncher: TwaLauncher
  /**
   * Becomes true on the first onResume after the launch in onCreate, so the next resume means the
   * user has come back.
   */
  private var launched : Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // When the activity is recreated after a launch, this restored true value makes handleIntent
    // below finish at once.
    launched = savedInstanceState?.getBoolean("LinkKit:Launched") ?: false

    twaLauncher = TwaLauncher(this)

    // Turns logout and session-finished events into a close request; all other results are
    // ignored.
    MoneytreeLink.getInstance().addOnLinkResult(this, object : LinkResultListener {
      override fun onResult(linkResult: LinkResult) {
        when (linkResult) {
          is LinkResult.Event -> when (linkResult.event) {
            LinkEvent.LoggedOut,
              LinkEvent.LinkWebSessionFinished -> {
              closeLinkKit()
            }

            LinkEvent.WebAppLogout -> {
              // The running flag is cleared before the SDK logout call, not only later in finish.
              setLinkKitRunning(false)
              MoneytreeLink.getInstance().logout(this@LinkKitHost)
              closeLinkKit()
            }

            else -> {}
          }
          else -> {}
        }
      }

      private fun closeLinkKit() {
        // Bring LinkKitHost back to the top with the close flag so it finishes itself
        val intent = Intent(this@LinkKitHost, LinkKitHost::class.java).apply {
          putExtra(EXTRA_CLOSE, "close")
          // CLEAR_TOP with SINGLE_TOP sends the intent to the existing instance through
          // onNewIntent, where launched is already true, so it finishes.
          flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                  Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        this@LinkKitHost.startActivity(intent)
        // Removing the listener after the close request keeps later events from starting the host
        // again.
        MoneytreeLink.getInstance().removeOnLinkResult(this)
      }
    })

    handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleIntent(intent)
  }

  override fun onResume() {
    super.onResume()

    if (launched) {
      // Returning to this activity after the TWA was launched, so close it
      finish()
    } else {
      // The first resume follows the launch made in onCreate, so it only arms the flag.
      launched = true
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean("LinkKit:Launched", launched)
    super.onSaveInstanceState(outState)
  }

  override fun finish() {
    super.finish()
    setLinkKitRunning(false)
    // Passing zero for both animations makes closing the host invisible, matching the start.
    overridePendingTransition(0, 0)
  }

  override fun onDestroy() {
    super.onDestroy()

    twaLauncher.destroy()
  }

  private fun handleIntent(intent: Intent) {
    if (launched) {
      // The TWA has already been launched from this activity
      finish()
      return
    }
    when {
      // The launch extra is checked before the close extra, and the null check here makes the !!
      // below safe.
      intent.extras?.getParcelable<Uri>(EXTRA_LAUNCH) != null -> {
        val linkKitUri = intent.extras?.getParcelable<Uri>(EXTRA_LAUNCH)
        setLinkKitRunning(true)
        twaLauncher.launch(linkKitUri!!)
      }
      // This happens in case LinkKitHost has been launched to close itself
      intent.extras?.containsKey(EXTRA_CLOSE) == true -> {
        finish()
      }
      else -> throw IllegalArgumentException("${javaClass.simpleName} was started with unknown arguments")
    }
  }

  @SuppressLint("ApplySharedPref")
  private fun setLinkKitRunning(value: Boolean) {
    // Private preferences file "MTLinkSDK"; commit writes before returning, so the flag is current
    // when the next code runs.
    getSharedPreferences("MTLinkSDK", MODE_PRIVATE)
            .edit()
            // commit writes the flag synchronously
            .putBoolean("LinkKitRunning", value)
            .commit()
  }

  companion object {

    const val EXTRA_LAUNCH = "LAUNCH_LINK_KIT"
    const val EXTRA_CLOSE = "CLOSE_LINK_KIT"

    fun startLinkKitHost(activity: Activity, linkKitUri: Uri) {
      val intent = Intent(activity, LinkKitHost::class.java).apply {
        // Reuse LinkKitHost if it is already at the top of the task
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(EXTRA_LAUNCH, linkKitUri)
      }
      activity.startActivity(intent)
      activity.overridePendingTransition(0, 0)
    }
  }
}
