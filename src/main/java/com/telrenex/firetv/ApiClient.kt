/*
 * Wraps the account's JSON HTTP endpoints as suspend calls. login yields a Session whose token
 * every other call sends as a bearer header. All calls funnel through execute, which builds the
 * request, runs it blocking on the IO dispatcher, parses the reply as a JSON object and turns
 * failures into ApiException with a readable message.
 */
package com.telrenex.firetv

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by all calls; a call that stalls past these limits throws OkHttp's
     * IOException rather than ApiException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    suspend fun login(email: String, password: String): Session {
        val body = JSONObject().put("email", email).put("password", password).put("client_name", "Northwind for Fire TV")
        val response = execute("/api/v1/session.php", "POST", null, body)
        // A reply missing access.token or user.email makes org.json throw JSONException, not
        // ApiException.
        return Session(response.getJSONObject("access").getString("token"), response.getJSONObject("user").getString("email"))
    }

    suspend fun devices(token: String): List<Device> {
        val devices = execute("/api/v1/devices.php", "GET", token, null).getJSONArray("devices")
        return List(devices.length()) { Device.fromJson(devices.getJSONObject(it)) }
    }

    suspend fun servers(token: String): ServerCatalogue {
        val response = execute("/api/v1/servers.php", "GET", token, null)
        val servers = response.getJSONArray("servers")
        return ServerCatalogue(
            List(servers.length()) { VpnServer.fromJson(servers.getJSONObject(it)) },
            if (response.isNull("recommended_server_id")) null else response.getInt("recommended_server_id")
        )
    }

    suspend fun registerDevice(token: String, name: String, publicKey: String, serverId: Int? = null): Device {
        val body = JSONObject().put("name", name).put("platform", "android_tv").put("public_key", publicKey)
        // server_id is left out entirely when null rather than sent as JSON null.
        serverId?.let { body.put("server_id", it) }
        return Device.fromJson(execute("/api/v1/devices.php", "POST", token, body).getJSONObject("device"))
    }

    suspend fun switchServer(token: String, deviceId: Int, serverId: Int): Device {
        val body = JSONObject().put("device_id", deviceId).put("server_id", serverId)
        return Device.fromJson(execute("/api/v1/devices.php", "PUT", token, body).getJSONObject("device"))
    }

    suspend fun revokeDevice(token: String, deviceId: Int) {
        // The device id travels in the DELETE body, which execute forwards when present.
        execute("/api/v1/devices.php", "DELETE", token, JSONObject().put("device_id", deviceId))
    }

    suspend fun logout(token: String) { execute("/api/v1/session.php", "DELETE", token, null) }

    // Sends the request on the IO dispatcher and returns the parsed JSON body, or throws ApiException on failure.
    // The system property telrenex.api.base_url, when set, takes the place of BuildConfig.API_BASE_URL.
    private suspend fun execute(path: String, method: String, token: String?, json: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(System.getProperty("telrenex.api.base_url", BuildConfig.API_BASE_URL) + path).header("Accept", "application/json")
        token?.let { request.header("Authorization", "Bearer $it") }
        val body = json?.toString()?.toRequestBody(jsonType)
        when (method) {
            "GET" -> request.get()
            "POST" -> request.post(body ?: ByteArray(0).toRequestBody(jsonType))
            "PUT" -> request.put(body ?: ByteArray(0).toRequestBody(jsonType))
            "DELETE" -> request.delete(body)
            else -> error("Unsupported request method")
        }
        client.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A non-JSON reply, including an empty one, fails here: a 502 HTML page gets the
            // server-problem message, while a 200 with an empty body gets the parse message.
            val payload = try { JSONObject(text) } catch (e: Throwable) {
                throw ApiException(if (response.code >= 500) "Northwind had a server problem while changing location. Try again." else "Northwind could not understand the server response.")
            }
            // optString gives an empty string for missing keys, so the text falls back from
            // message to error to a generic line; a 401 with {"error":"bad"} throws "bad".
            if (!response.isSuccessful) throw ApiException(payload.optString("message").ifBlank { payload.optString("error").ifBlank { "Northwind could not complete that request." } })
            payload
        }
    }
}
