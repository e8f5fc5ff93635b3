/*
 * Checks how ApiClient turns HTTP replies into results or ApiException messages. A MockWebServer
 * stands in for the API, and its URL reaches the client through the telrenex.api.base_url system
 * property, which is set before each test and cleared after. The failure helper queues one canned
 * reply and returns the error text that devices produces. The last test makes three calls and then
 * inspects the method, path, Authorization header and body of each request in the order they were
 * sent.
 */
package com.telrenex.firetv

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * ApiClient.execute's rules, which every API call rests on. Robolectric hosts it, as it does the app:
 * coroutines look up android.os.Build, which only loads inside its sandbox.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private val api = ApiClient()

    @Before
    fun start() {
        server.start()
        // server.url("/") ends in a slash, and removing it keeps paths such as /api/v1/session.php
        // from gaining a double slash.
        System.setProperty("telrenex.api.base_url", server.url("/").toString().removeSuffix("/"))
    }

    @After
    fun stop() {
        server.shutdown()
        System.clearProperty("telrenex.api.base_url")
    }

    /**
     * Returns null if the call succeeds and the ApiException message if it fails; any other
     * exception escapes and fails the test.
     */
    private fun failure(status: Int, body: String): String? {
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        return try {
            runBlocking { api.devices("token") }
            null
        } catch (error: ApiException) {
            error.message
        }
    }

    @Test
    fun errorTextComesFromMessageThenErrorThenTheFallback() {
        assertEquals("From message", failure(409, """{"message": "From message", "error": "From error"}"""))
        // A blank message is skipped, so the text falls through to the error field.
        assertEquals("From error", failure(401, """{"message": " ", "error": "From error"}"""))
        assertEquals("Northwind could not complete that request.", failure(400, "{}"))
    }

    @Test
    fun aReplyThatIsNotJsonFails() {
        // The 502 reply gets its own text even though its body is HTML, while the 404 and the
        // empty 200 body both give the parse failure.
        assertEquals("Northwind had a server problem while changing location. Try again.", failure(502, "<html>Bad gateway</html>"))
        assertEquals("Northwind could not understand the server response.", failure(404, "Not found"))
        assertEquals("Northwind could not understand the server response.", failure(200, ""))
    }

    @Test
    fun requestsGoToTheBaseUrlWithTheTokenAndABodyPerMethod() {
        // One reply is queued per call, and the login-shaped body serves all three because only
        // login's result is checked.
        repeat(3) { server.enqueue(MockResponse().setBody("""{"access": {"token": "t1"}, "user": {"email": "a@b.test"}}""")) }
        runBlocking {
            assertEquals(Session("t1", "a@b.test"), api.login("a@b.test", "secret"))
            api.revokeDevice("t1", 7)
            api.logout("t1")
        }

        val login = server.takeRequest()
        assertEquals("POST /api/v1/session.php", "${login.method} ${login.path}")
        // Login is sent without a bearer token, unlike the two calls after it.
        assertNull(login.getHeader("Authorization"))
        assertEquals("secret", JSONObject(login.body.readUtf8()).getString("password"))
        val revoke = server.takeRequest()
        assertEquals("DELETE /api/v1/devices.php", "${revoke.method} ${revoke.path}")
        assertEquals("Bearer t1", revoke.getHeader("Authorization"))
        assertEquals(7, JSONObject(revoke.body.readUtf8()).getInt("device_id"))
        val logout = server.takeRequest()
        assertEquals("DELETE /api/v1/session.php", "${logout.method} ${logout.path}")
        // Logout's DELETE carries no body and no Content-Type, whereas revoke's DELETE sends JSON
        // with the device_id.
        assertEquals(0L, logout.bodySize)
        assertFalse(logout.headers.names().contains("Content-Type"))
    }
}
