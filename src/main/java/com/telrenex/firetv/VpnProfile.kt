/*
 * Holds one WireGuard tunnel profile and renders it either as config text with an Interface and a
 * Peer section, or as a flat JSON object. fromJson reads back the same keys that toJson writes, so
 * a profile survives a JSON round trip. Only serverId and requiresIpv6Block may be absent on the
 * way in.
 */
package com.telrenex.firetv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class VpnProfile(
    val deviceId: Int,
    val deviceName: String,
    val privateKey: String,
    val serverId: Int,
    val node: String,
    val location: String,
    val endpoint: String,
    val serverPublicKey: String,
    val address: String,
    val dns: List<String>,
    val allowedIps: List<String>,
    val persistentKeepalive: Int,
    val mtu: Int,
    val requiresIpv6Block: Boolean,
) {
    /**
     * The Interface section carries the client key, address, DNS and MTU, and the Peer section
     * carries the server key, endpoint and routes. A blank line separates the two sections.
     */
    fun wireGuardConfig(): String {
        val allowed = allowedIps.toMutableList()
        if (requiresIpv6Block && allowed.none { it == "::/0" }) allowed += "::/0"
        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = $address")
            appendLine("DNS = ${dns.joinToString(", ")}")
            appendLine("MTU = $mtu")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = $serverPublicKey")
            appendLine("Endpoint = $endpoint")
            appendLine("AllowedIPs = ${allowed.joinToString(", ")}")
            appendLine("PersistentKeepalive = $persistentKeepalive")
        }
    }

    /**
     * Writes allowedIps as stored, without the extra "::/0", so that route exists only in the
     * rendered config.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("deviceId", deviceId)
        .put("deviceName", deviceName)
        .put("privateKey", privateKey)
        .put("serverId", serverId)
        .put("node", node)
        .put("location", location)
        .put("endpoint", endpoint)
        .put("serverPublicKey", serverPublicKey)
        .put("address", address)
        .put("dns", JSONArray(dns))
        .put("allowedIps", JSONArray(allowedIps))
        .put("persistentKeepalive", persistentKeepalive)
        .put("mtu", mtu)
        .put("requiresIpv6Block", requiresIpv6Block)

    companion object {
        // getInt, getString and getJSONArray throw when a key is missing or has the wrong type. A
        // missing serverId becomes 0, and a missing requiresIpv6Block becomes false.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject) = VpnProfile(
            deviceId = json.getInt("deviceId"),
            deviceName = json.getString("deviceName"),
            privateKey = json.getString("privateKey"),
            serverId = json.optInt("serverId"),
            node = json.getString("node"),
            location = json.getString("location"),
            endpoint = json.getString("endpoint"),
            serverPublicKey = json.getString("serverPublicKey"),
            address = json.getString("address"),
            dns = json.getJSONArray("dns").strings(),
            allowedIps = json.getJSONArray("allowedIps").strings(),
            persistentKeepalive = json.getInt("persistentKeepalive"),
            mtu = json.getInt("mtu"),
            requiresIpv6Block = json.optBoolean("requiresIpv6Block", false),
        )
    }
}
