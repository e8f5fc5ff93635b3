/*
 * Stand-in for the TelreNex API server, which provisions real VPN nodes and cannot be had here.
 * It answers the API that ApiClient speaks on 127.0.0.1, on a free port, from the accounts and
 * locations in stubs/telrenex-api.json and the sessions and devices made through it. A new or
 * moved device's peer is "pending" in the reply and "active" from the next device listing, as a
 * node would provision it.
 */
package com.telrenex.firetv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StandInApiServer(dataFile: File = File("stubs/telrenex-api.json")) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Device(val id: Int, val owner: String, val name: String, val publicKey: String, var serverId: Int) {
        var status = "active"
        var peerState = "pending"
    }

    private val data = JSONObject(dataFile.readText())
    private val accounts = data.getJSONObject("accounts")
    private val locations = data.getJSONArray("locations").let { list -> List(list.length()) { list.getJSONObject(it) } }
    private val sessions = mutableMapOf<String, String>()
    private val devices = mutableListOf<Device>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The value for ApiClient's base-URL property. */
    val baseUrl get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { answer(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val (status, reply) = try {
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to route("${exchange.requestMethod} ${exchange.requestURI.path}", token, body)
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("message", refusal.message)
        } catch (error: JSONException) {
            400 to JSONObject().put("message", "Bad request: ${error.message}")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(request: String, token: String?, body: JSONObject): JSONObject {
        if (request == "POST /api/v1/session.php") return signIn(body)
        val email = sessions[token] ?: throw Refusal(401, "Your session has ended. Sign in again.")
        return when (request) {
            "DELETE /api/v1/session.php" -> JSONObject().put("signed_out", sessions.remove(token) != null)
            "GET /api/v1/servers.php" -> JSONObject()
                .put("servers", JSONArray(locations.map(::serverJson)))
                .put("recommended_server_id", recommended()?.getInt("id") ?: JSONObject.NULL)
            "GET /api/v1/devices.php" -> {
                val own = devices.filter { it.owner == email }
                own.filter { it.status == "active" }.forEach { it.peerState = "active" }
                JSONObject().put("devices", JSONArray(own.map(::deviceJson)))
            }
            "POST /api/v1/devices.php" -> register(email, body)
            "PUT /api/v1/devices.php" -> ownDevice(email, body).let { device ->
                device.serverId = availableLocation(body.getInt("server_id")).getInt("id")
                device.peerState = "pending"
                JSONObject().put("device", deviceJson(device))
            }
            "DELETE /api/v1/devices.php" -> ownDevice(email, body).let { device ->
                device.status = "revoked"
                device.peerState = "removed"
                JSONObject().put("device", deviceJson(device))
            }
            else -> throw Refusal(404, "No such request: $request")
        }
    }

    private fun signIn(body: JSONObject): JSONObject {
        val email = body.optString("email")
        if (!accounts.has(email) || accounts.getString(email) != body.optString("password")) {
            throw Refusal(401, "The email or password is incorrect.")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = email
        return JSONObject().put("access", JSONObject().put("token", token)).put("user", JSONObject().put("email", email))
    }

    private fun register(email: String, body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        val publicKey = body.optString("public_key").trim()
        if (name.isEmpty() || publicKey.isEmpty()) throw Refusal(422, "A device needs a name and a public key.")
        if (devices.any { it.publicKey == publicKey && it.status != "revoked" }) {
            throw Refusal(409, "A device with this public key is already registered.")
        }
        val location = if (body.has("server_id")) availableLocation(body.getInt("server_id"))
            else recommended() ?: throw Refusal(409, "No VPN location is available right now.")
        val device = Device(devices.size + 1, email, name, publicKey, location.getInt("id"))
        devices += device
        return JSONObject().put("device", deviceJson(device))
    }

    private fun ownDevice(email: String, body: JSONObject): Device {
        val id = body.getInt("device_id")
        return devices.firstOrNull { it.id == id && it.owner == email && it.status != "revoked" }
            ?: throw Refusal(404, "This device is not registered.")
    }

    private fun location(id: Int) = locations.firstOrNull { it.getInt("id") == id } ?: throw Refusal(404, "No such location.")

    private fun availableLocation(id: Int) = location(id).also {
        if (!isAvailable(it)) throw Refusal(409, "${it.getString("name")} is not accepting connections right now.")
    }

    private fun isAvailable(location: JSONObject) = location.getString("status") == "online"

    /** Devices on the location that are not revoked, or only those whose peer is in that state. */
    private fun peers(location: JSONObject, peerState: String? = null) = devices.count {
        it.serverId == location.getInt("id") && it.status != "revoked" && (peerState == null || it.peerState == peerState)
    }

    private fun load(location: JSONObject) = peers(location, "active").toDouble() / location.getInt("capacity")

    /** The available location with the lightest load; the first one listed on a tie. */
    private fun recommended() = locations.filter(::isAvailable).minByOrNull(::load)

    private fun serverJson(location: JSONObject): JSONObject {
        val load = load(location)
        return JSONObject()
            .put("id", location.getInt("id"))
            .put("node", location.getString("node"))
            .put("location", JSONObject().put("name", location.getString("name")).put("country_code", location.getString("country_code")))
            .put("available", isAvailable(location))
            .put("status", location.getString("status"))
            .put("capacity_state", if (load >= 1.0) "full" else "open")
            .put("load_level", if (load < 1.0 / 3) "low" else if (load < 2.0 / 3) "medium" else "busy")
            .put("active_peers", peers(location, "active"))
            .put("configured_peers", peers(location))
    }

    private fun deviceJson(device: Device): JSONObject {
        val location = location(device.serverId)
        val vpn = JSONObject()
            .put("server_id", device.serverId)
            .put("node", location.getString("node"))
            .put("location", JSONObject().put("name", location.getString("name")))
            .put("endpoint", location.getString("endpoint"))
            .put("server_public_key", location.getString("server_public_key"))
            .put("address", "10.66.${device.id / 250}.${device.id % 250 + 2}/32")
            .put("dns", location.getJSONArray("dns"))
            .put("allowed_ips", JSONArray(listOf("0.0.0.0/0")))
            .put("persistent_keepalive", 25)
            .put("mtu", 1420)
            .put("requires_ipv6_block", location.getBoolean("requires_ipv6_block"))
        return JSONObject()
            .put("id", device.id)
            .put("name", device.name)
            .put("public_key", device.publicKey)
            .put("status", device.status)
            .put("peer_state", device.peerState)
            .put("vpn", vpn)
    }
}
