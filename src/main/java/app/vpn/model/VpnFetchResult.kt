/*
 * Result types that readResponse builds and MainActivity reads to pick a server.
 */
package app.vpn.model

// One server of the list: its host name and its OpenVPN client config, decoded to text.
class VpnServer(val hostName: String, val config: String)

class VpnFetchResult(val servers: List<VpnServer> = emptyList()) {
    fun size() = servers.size
}
