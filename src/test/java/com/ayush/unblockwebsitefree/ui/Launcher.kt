/*
 * Holds idleUntil, which MainActivityTest also uses, and Launcher, a manual run of the app.
 * Robolectric's main looper runs posted work only when it is idled, so every wait for the IO fetch
 * or for mainScope jobs goes through idleUntil.
 */
package com.ayush.unblockwebsitefree.ui

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.ayush.unblockwebsitefree.GlobalApp
import com.ayush.unblockwebsitefree.R
import openvpn.OpenVpnEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

// Runs Android's main looper until done, for at most 10 s, while the app's IO work goes on.
fun idleUntil(done: () -> Boolean) {
    // 200 rounds of 50 ms make the 10 s; when done() never turns true it just returns, which
    // leaves the failure to the caller's next step.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
}

// Starts the app as Android would, on the server list at -Dlist.url, and prints its screen; then
// the user allows the VPN and taps Connect, and the screen is printed again. Not a test: the
// default test run leaves it out.
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val listUrl = requireNotNull(System.getProperty("list.url")) { "-Dlist.url is not set" }
        // commit() writes at once, before the activity is built and its fetch starts.
        GlobalApp.getInstance().dataUtil.preferences.edit().putString("SERVER_LIST_URL", listUrl).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.servers.size() > 0 || activity.triedAlternativeServer }
        println("Servers: " + activity.servers.servers.joinToString { it.hostName })
        printScreen(activity)

        // With a null prepare result, checkVpnAllowed() finds consent already given.
        ShadowVpnService.setPrepareResult(null)
        activity.findViewById<TextView>(R.id.connectButton).performClick()
        idleUntil { activity.findViewById<TextView>(R.id.totalUploadTv).text.isNotEmpty() }
        println("Engine started with ${OpenVpnEngine.name}:\n${OpenVpnEngine.config}")
        printScreen(activity)
    }

    private fun printScreen(activity: MainActivity) {
        val screen = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        for (i in 0 until screen.childCount) {
            // Every child of the root layout must be a TextView, with the Button included as a
            // subclass, or this cast throws.
            val view = screen.getChildAt(i) as TextView
            println("${activity.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
    }
}
