/*
 * Holds one device record parsed from the API's JSON; isReady needs both an active status and an
 * accepted peer state.
 */
package com.telrenex.firetv

import org.json.JSONObject

data class Device(
    val id: Int,
    val name: String,
    val publicKey: String?,
    val status: String,
    val peerState: String?,
    val vpn: VpnPayload?,
) {
    /**
     * A null peerState is never in the set, so it counts as not ready.
     */
    fun isReady(): Boolean = status == "active" && peerState in setOf("active", "authorised", "authorized")

    companion object {
        fun fromJson(json: JSONObject) = Device(
            id = json.getInt("id"),
            name = json.getString("name"),
            publicKey = json.optNullableString("public_key"),
            status = json.getString("status"),
            peerState = json.optNullableString("peer_state"),
            vpn = json.optJSONObject("vpn")?.let(VpnPayload::fromJson),
        )
    }
}
