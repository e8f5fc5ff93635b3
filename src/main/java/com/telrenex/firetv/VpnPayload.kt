/*
 * Holds tunnel parameters read from a JSON object and, together with a device and a
 * caller-supplied private key, turns them into a VpnProfile. fromJson reads every key except
 * requires_ipv6_block with a throwing getter. A missing or mistyped field therefore raises
 * JSONException rather than producing a partial payload.
 */
package com.telrenex.firetv

import org.json.JSONException
import org.json.JSONObject

data class VpnPayload(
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
    val requiresIpv6Block: Boolean
) {
    /**
     * The arguments are positional, so their order must match the order of the VpnProfile
     * constructor's parameters.
     */
    fun profile(device: Device, privateKey: String) = VpnProfile(
        device.id, device.name, privateKey, serverId, node, location, endpoint,
        serverPublicKey, address, dns, allowedIps, persistentKeepalive, mtu, requiresIpv6Block
    )

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): VpnPayload {
            return VpnPayload(
                serverId = json.getInt("server_id"),
                node = json.getString("node"),
                location = json.getJSONObject("location").getString("name"),
                endpoint = json.getString("endpoint"),
                serverPublicKey = json.getString("server_public_key"),
                address = json.getString("address"),
                dns = json.getJSONArray("dns").strings(),
                allowedIps = json.getJSONArray("allowed_ips").strings(),
                persistentKeepalive = json.getInt("persistent_keepalive"),
                mtu = json.getInt("mtu"),
                requiresIpv6Block = json.optBoolean("requires_ipv6_block", false)
            )
        }
    }
}
