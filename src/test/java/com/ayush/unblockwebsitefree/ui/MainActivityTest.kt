/*
 * Checks MainActivity under Robolectric: each test serves its own server list from a local
 * HttpServer, points SERVER_LIST_URL at it and waits for the fetch with idleUntil. A connect is
 * seen through OpenVpnEngine's config and name, which are object state that outlives a test, so
 * they are cleared before each one. The list servers are stopped after each test.
 */
package com.ayush.unblockwebsitefree.ui

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import app.vpn.coroutine.VpnConnectionListFetcher
import com.ayush.unblockwebsitefree.GlobalApp
import com.ayush.unblockwebsitefree.R
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import openvpn.OpenVpnEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val listServers = mutableListOf<HttpServer>()
    /**
     * A getter rather than a stored value, because Robolectric builds a new GlobalApp for each
     * test.
     */
    private val preferences get() = GlobalApp.getInstance().dataUtil.preferences

    @Before
    fun resetEngine() {
        OpenVpnEngine.config = null
    }

    @After
    fun stopListServers() {
        // stop(0) closes each server at once, without waiting for open exchanges.
        listServers.forEach { it.stop(0) }
    }

    // Serves the given servers (host name to config) in the API's format and starts MainActivity on it.
    private fun launch(vararg servers: Pair<String, String>): MainActivity {
        // readResponse drops the header line and the closing "*" line; each server line has 15
        // fields, with the Message field empty and the base64 config at index 14.
        val body = "*vpn_servers\r\n#HostName,IP,Score\r\n" + servers.joinToString("") { (host, config) ->
            "$host,127.0.0.1,1,2,3,Japan,JP,4,5,6,7,2weeks,op,,${Base64.getEncoder().encodeToString(config.toByteArray())}\r\n"
        } + "*\r\n"
        // Port 0 lets the system pick a free port, which is read back from address.port below.
        val listServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        listServer.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        listServer.start()
        listServers += listServer
        preferences.edit().putString("SERVER_LIST_URL", "http://127.0.0.1:${listServer.address.port}/").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The size alone would not do for an empty list: launch() with no servers has size 0 == 0
        // from the start, so it also waits for triedAlternativeServer.
        idleUntil { activity.servers.size() == servers.size && (servers.isNotEmpty() || activity.triedAlternativeServer) }
        return activity
    }

    private fun fields(activity: MainActivity) = listOf(R.id.totalUploadTv, R.id.totalDownloadTv,
            R.id.sessionUploadTv, R.id.sessionDownloadTv).map { activity.findViewById<TextView>(it).text.toString() }

    private fun connect(activity: MainActivity) {
        activity.findViewById<Button>(R.id.connectButton).performClick()
        // Either outcome ends the wait: a config handed to the engine, or a toast.
        idleUntil { OpenVpnEngine.config != null || ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun fetchesEveryServerWithItsConfigDecoded() {
        val activity = launch("one" to "client\nremote 127.0.0.1 1194\n", "two" to "client\nproto tcp\n")
        assertEquals(listOf("one", "two"), activity.servers.servers.map { it.hostName })
        assertEquals(listOf("client\nremote 127.0.0.1 1194\n", "client\nproto tcp\n"), activity.servers.servers.map { it.config })
    }

    @Test
    fun emptyListSwitchesToTheAlternativeServerOnlyOnce() {
        val activity = launch()
        assertTrue(activity.triedAlternativeServer)
        assertTrue(preferences.getBoolean("USE_ALTERNATIVE_SERVER", false))

        // Clearing the flag and fetching again from the same activity, which has already tried,
        // checks that the switch is not made twice: the result is empty, the passed scope stays
        // active and the flag stays false.
        preferences.edit().putBoolean("USE_ALTERNATIVE_SERVER", false).commit()
        val scope = CoroutineScope(Job())
        val result = runBlocking { VpnConnectionListFetcher(activity)(scope) }
        assertEquals(0, result.size())
        assertTrue(scope.isActive)
        assertFalse(preferences.getBoolean("USE_ALTERNATIVE_SERVER", false))
    }

    @Test
    fun connectHandsTheFirstServerToTheEngineAndShowsItsCounters() {
        // Consent is already given here, so checkVpnAllowed() answers true.
        ShadowVpnService.setPrepareResult(null)
        val activity = launch("first" to "client\nremote 127.0.0.1 1194\n", "second" to "client\n")
        connect(activity)
        idleUntil { fields(activity).all { it.isNotEmpty() } }
        assertEquals("client\nremote 127.0.0.1 1194\n", OpenVpnEngine.config)
        assertEquals("first", OpenVpnEngine.name)
        // These zeros come from the counters the engine broadcasts when it starts.
        assertEquals(listOf("0", "0", "0", "0"), fields(activity))
    }

    @Test
    fun withoutConsentOrServerTheProfileErrorShowsAndTheEngineStaysOff() {
        // Without setPrepareResult(null) the shadow's prepare gives an Intent, so
        // checkVpnAllowed() opens it and answers false.
        val withoutConsent = launch("first" to "client\n")
        connect(withoutConsent)
        assertEquals(withoutConsent.getString(R.string.error_load_profile), ShadowToast.getTextOfLatestToast())
        assertNotNull(shadowOf(withoutConsent).nextStartedActivity)
        assertNull(OpenVpnEngine.config)

        // Clears the first toast, which would otherwise end the second connect's wait at once.
        ShadowToast.reset()
        ShadowVpnService.setPrepareResult(null)
        // Consent is given now, but an empty list makes checkVpnAllowed() answer false before
        // prepare is asked.
        val withoutServer = launch()
        connect(withoutServer)
        assertEquals(withoutServer.getString(R.string.error_load_profile), ShadowToast.getTextOfLatestToast())
        assertNull(OpenVpnEngine.config)
    }

    @Test
    fun trafficShowsOnlyOnceConnected() {
        ShadowVpnService.setPrepareResult(null)
        val activity = launch("first" to "client\n")
        val traffic = Intent(OpenVpnEngine.ACTION_TRAFFIC).setPackage(activity.packageName)
                .putExtra("upload_all", "1 KB").putExtra("download_all", "2 KB")
                .putExtra("upload_session", "3 KB").putExtra("download_session", "4 KB")
        activity.sendBroadcast(traffic)
        // A single round of the looper delivers the broadcast and runs what it posts.
        idleUntil { true }
        assertEquals(listOf("", "", "", ""), fields(activity))

        connect(activity)
        activity.sendBroadcast(traffic)
        // connect() also brings the engine's zero counters; waiting for "1 KB" makes sure the
        // later broadcast is the one shown.
        idleUntil { fields(activity)[0] == "1 KB" }
        assertEquals(listOf("1 KB", "2 KB", "3 KB", "4 KB"), fields(activity))
    }
}
