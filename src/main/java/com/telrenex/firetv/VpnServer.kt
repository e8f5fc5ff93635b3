/*
 * Parses one server entry from a JSON object that uses snake_case keys and nests name and
 * country_code inside a location object. Required keys throw JSONException when absent, while the
 * optional ones fall back to defaults.
 */
package com.telrenex.firetv

import org.json.JSONException
import org.json.JSONObject

data class VpnServer(
    val id: Int,
    val node: String,
    val location: String,
    val countryCode: String,
    val available: Boolean,
    val status: String,
    val capacityState: String,
    val loadLevel: String,
    val activePeers: Int,
    val configuredPeers: Int,
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): VpnServer {
            // A missing location object throws here, before any other field is read.
            val location = json.getJSONObject("location")
            return VpnServer(
                id = json.getInt("id"),
                node = json.getString("node"),
                location = location.getString("name"),
                countryCode = location.optString("country_code"),
                available = json.getBoolean("available"),
                status = json.getString("status"),
                capacityState = json.getString("capacity_state"),
                loadLevel = json.optString("load_level", "low"),
                activePeers = json.optInt("active_peers"),
                configuredPeers = json.optInt("configured_peers"),
            )
        }
    }
}
