/*
 * Downloads the server list from the URL kept in preferences, defaulting to the VPN Gate API, and
 * parses it into a VpnFetchResult. An empty list switches the activity and preferences to the
 * alternative server and cancels the caller's scope. Errors are only printed, and whatever result
 * was set is returned.
 */
package app.vpn.coroutine

import com.ayush.unblockwebsitefree.GlobalApp
import com.ayush.unblockwebsitefree.ui.MainActivity
import app.vpn.model.VpnFetchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class VpnConnectionListFetcher(private val activity: MainActivity) {
    suspend operator fun invoke(scope: CoroutineScope): VpnFetchResult {
        val data=GlobalApp.getInstance()
                .dataUtil
        // Stays the default object if the request or parsing throws.
        var result = VpnFetchResult()
        var connection: HttpURLConnection? = null

        try {
            val url = URL(data.preferences.getString("SERVER_LIST_URL", "https://www.vpngate.net/api/iphone/"))
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                // Both limits are ten seconds; a timeout throws and lands in the catch.
                readTimeout = 10000
                connectTimeout = 10000
                setRequestProperty("Accept-Encoding", "identity")
                connect()
            }

            val inputStream = connection.inputStream
            result = withContext(Dispatchers.IO) {
                inputStream.readResponse()
            }

            // An empty list switches to the alternative server, but only once
            if (result.size() == 0 && !activity.triedAlternativeServer) {
                activity.triedAlternativeServer = true
                data.preferences.edit().putBoolean("USE_ALTERNATIVE_SERVER", true).apply()
                // Cancelling the scope does not stop this call, which still returns the empty
                // result.
                scope.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }

        return result
    }
}
