/*
 * Parses the server-list body into the VpnFetchResult that MainActivity keeps, one VpnServer per
 * data line.
 */
package app.vpn.coroutine

import android.util.Base64
import app.vpn.model.VpnFetchResult
import app.vpn.model.VpnServer
import java.io.InputStream

// Reads the server-list API's text: "*" and "#" lines are skipped, every other line is one server
// of 15 comma-separated fields, the host name first and the base64 OpenVPN config last. A malformed
// line throws.
fun InputStream.readResponse(): VpnFetchResult {
    val servers = bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("*") && !it.startsWith("#") }
            .map { line ->
                val fields = line.split(",")
                // Index 14 is the fifteenth field, and an empty field between two commas still
                // counts toward it.
                VpnServer(fields[0], String(Base64.decode(fields[14], Base64.DEFAULT)))
            }
    return VpnFetchResult(servers)
}
