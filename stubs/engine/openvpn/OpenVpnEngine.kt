// Stand-in for the OpenVPN engine, which no registry here serves and which is not rebuilt: it opens
// no tunnel. It keeps the config and name it is given and, as an engine reports its counters, sends
// the app a traffic broadcast with a new connection's counters, all at zero.
package openvpn

import android.content.Context
import android.content.Intent

object OpenVpnEngine {
    const val ACTION_TRAFFIC = "openvpn.TRAFFIC"

    var config: String? = null
    var name: String? = null

    fun start(context: Context, config: String, name: String) {
        this.config = config
        this.name = name
        val counters = Intent(ACTION_TRAFFIC).setPackage(context.packageName)
        for (extra in listOf("upload_all", "download_all", "upload_session", "download_session")) {
            counters.putExtra(extra, "0")
        }
        context.sendBroadcast(counters)
    }
}
