/*
 * Runs the app's one screen. onCreate starts the server-list fetch on an IO thread, listens for
 * the engine's traffic broadcasts and sends Connect taps to PrepareVpnJob. Each broadcast and each
 * tap launches a job on mainScope, on the main thread, and hands it this activity. connectVpn
 * starts the engine on the first fetched server and sets the flag that canShowTraffic reports.
 */
package com.ayush.unblockwebsitefree.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import app.vpn.coroutine.PrepareVpnJob
import app.vpn.coroutine.ReceiveTrafficJob
import app.vpn.coroutine.VpnConnectionListFetcher
import app.vpn.model.VpnFetchResult
import com.ayush.unblockwebsitefree.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import openvpn.OpenVpnEngine

class MainActivity : Activity() {
    var triedAlternativeServer = false
    // The fetched server list; empty until the fetcher has returned.
    var servers = VpnFetchResult()
    private var vpnStarted = false
    private val mainScope = MainScope()

    private val trafficReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainScope.launch { ReceiveTrafficJob(this@MainActivity, intent)() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Not exported, so broadcasts from other apps never reach this receiver.
        registerReceiver(trafficReceiver, IntentFilter(OpenVpnEngine.ACTION_TRAFFIC), Context.RECEIVER_NOT_EXPORTED)
        findViewById<Button>(R.id.connectButton).setOnClickListener {
            mainScope.launch { PrepareVpnJob(this@MainActivity)() }
        }
        // The fetch gets this IO scope rather than mainScope, and its result replaces servers
        // whole when it returns.
        CoroutineScope(Dispatchers.IO).launch {
            servers = VpnConnectionListFetcher(this@MainActivity)(this)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(trafficReceiver)
        super.onDestroy()
    }

    // True once a server is fetched and the user has allowed the VPN; otherwise asks for that
    // consent where it is missing.
    fun checkVpnAllowed(): Boolean {
        if (servers.size() == 0) return false
        // prepare gives null when the app already holds VPN consent; otherwise its Intent opens
        // the system consent screen, and this call answers false.
        val consent = VpnService.prepare(this) ?: return true
        startActivity(consent)
        return false
    }

    fun connectVpn() {
        // Throws on an empty list, so checkVpnAllowed() must have answered true first.
        val server = servers.servers[0]
        vpnStarted = true
        OpenVpnEngine.start(this, server.config, server.hostName)
    }

    fun canShowTraffic() = vpnStarted
}
