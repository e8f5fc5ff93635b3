/*
 * Drives MainActivity end to end under Robolectric, against a StandInApiServer started fresh for
 * each test (its URL in telrenex.api.base_url) and the shadowed tunnel backend. The helpers chain
 * together: launch builds the activity, signIn and addFireTv fill in fields and click, and click
 * waits until the progress view hides, advancing the main looper in 100 ms steps. Assertions read
 * panels, banner text and location rows from the views. SecureStore, a fresh TunnelController and
 * separate ApiClient sessions read the stored, tunnel and server state without going through the
 * screen. Launches within one test share the app's preferences, so a later launch sees what an
 * earlier one saved.
 */
package com.telrenex.firetv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Signing in, adding the TV, the location list, connecting, switching, disconnecting and removal,
 * run through MainActivity as its host starts it, against the stand-in API server and the stand-in
 * tunnel backend.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val email = "viewer@telrenex.test"
    private val password = "fireside-42"
    private lateinit var server: StandInApiServer

    @Before
    fun startServer() {
        server = StandInApiServer()
        System.setProperty("telrenex.api.base_url", server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("telrenex.api.base_url")
    }

    /**
     * setup takes the activity through create, start and resume, as its host would.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper, its clock 100 ms a step, until the condition holds. */
    private fun settle(condition: () -> Boolean) {
        // The deadline is in wall-clock time, so a condition that never holds fails with "timed
        // out" after 20 s. The short sleep gives background work real time to progress between
        // looper steps.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * This reads only the view's own visibility, not whether a parent hides it.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Returns at once if the progress view is already hidden when first checked.
     */
    private fun MainActivity.idle() = settle { !shown(R.id.progress) }
    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.node_list).let { list -> List(list.childCount) { list.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * single throws if no row, or more than one row, has that name.
     */
    private fun MainActivity.row(name: String) = rows().single { it.text(R.id.node_name) == name }

    /** Clicks a button whose work holds the screen busy, and waits for that work to end. */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Signs in afresh each time, which opens one more server session, so the check reads the
     * server's device list independently of the activity's token.
     */
    private fun serverDevices() = runBlocking { ApiClient().run { devices(login(email, password).token) } }

    private fun MainActivity.signIn(email: String, password: String) {
        findViewById<EditText>(R.id.email_input).setText(email)
        findViewById<EditText>(R.id.password_input).setText(password)
        click(R.id.login_button)
    }

    private fun MainActivity.addFireTv(name: String = "Living room TV") {
        findViewById<EditText>(R.id.device_name_input).setText(name)
        click(R.id.add_button)
    }

    /** A signed-in Fire TV on the dashboard, its device ready. */
    private fun added() = launch().apply { signIn(email, password); addFireTv() }

    /** Waits for the VPN permission request that a connect makes, and answers it as the user would. */
    private fun MainActivity.answerVpnPermission(granted: Boolean, beforeAnswer: () -> Unit = {}) {
        // Peeking leaves the request queued, so beforeAnswer can run checks while the permission
        // prompt is still unanswered. Taking nextStartedActivityForResult then consumes the
        // request before the result is delivered.
        settle { shadowOf(this).peekNextStartedActivityForResult() != null }
        beforeAnswer()
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idle()
    }

    private fun MainActivity.connected() = apply {
        // This uses performClick rather than click because answerVpnPermission does the waiting
        // and then idles after the answer.
        findViewById<View>(R.id.connect_button).performClick()
        answerVpnPermission(true)
    }

    /** The tunnel's state as the backend keeps it, read through a new TunnelController. */
    private fun tunnelState() = runBlocking { TunnelController(RuntimeEnvironment.getApplication()) {}.state() }

    @Test
    fun firstLaunchShowsSignIn() {
        val activity = launch()

        assertTrue(activity.shown(R.id.login_panel))
        assertFalse(activity.shown(R.id.device_panel))
        assertFalse(activity.shown(R.id.dashboard_panel))
    }

    @Test
    fun signInChecksTheFieldsThenKeepsTheSessionAndShowsDeviceSetup() {
        val activity = launch()

        activity.signIn(email, "")
        // An empty password is refused with a field message; the wrong password then returns the
        // server's 401 text.
        assertEquals("Enter your TelreNex email and password.", activity.text(R.id.error_banner))
        activity.signIn(email, "wrong")
        assertEquals("The email or password is incorrect.", activity.text(R.id.error_banner))
        assertTrue(activity.shown(R.id.login_panel))

        activity.signIn(" Viewer@TelreNex.test ", password)
        assertTrue(activity.shown(R.id.device_panel))
        assertFalse(activity.shown(R.id.error_banner))
        assertEquals(email, SecureStore(activity).session()?.email)
    }

    @Test
    fun addingTheFireTvSavesItsProfileAndShowsTheDashboard() {
        val activity = launch()
        activity.signIn(email, password)

        activity.addFireTv("X")
        // "X" has one character, below the two-character minimum.
        assertEquals("Use a device name between 2 and 80 characters.", activity.text(R.id.error_banner))

        activity.addFireTv("Living room TV")
        val profile = SecureStore(activity).profile()!!
        assertEquals("Living room TV", profile.deviceName)
        // No location was named, so the device takes the recommended one, which is Amsterdam on an
        // empty server.
        assertEquals("Amsterdam", profile.location)
        // The pending key pair is cleared once the profile is saved.
        assertNull(SecureStore(activity).pendingIdentity())
        assertTrue(activity.shown(R.id.dashboard_panel))
        // Rows follow the server's order, and Tokyo is listed even though it is offline.
        assertEquals(listOf("Amsterdam", "Toronto", "Tokyo"), activity.rows().map { it.text(R.id.node_name) })
        assertTrue(activity.findViewById<View>(R.id.connect_button).isEnabled)
    }

    @Test
    fun addingAgainReusesTheDeviceRegisteredWithThePendingKey() {
        val activity = launch()
        activity.signIn(email, password)
        val keys = KeyPair()
        val publicKey = keys.publicKey.toBase64()
        // A saved pending identity plus a device already registered with its public key reproduces
        // an add that registered but never saved a profile. The server would refuse a second
        // registration with that key, so success with one device shows the existing one was
        // reused.
        SecureStore(activity).savePendingIdentity(PendingIdentity(keys.privateKey.toBase64(), publicKey, "Den TV"))
        val registered = runBlocking { ApiClient().run { registerDevice(login(email, password).token, "Den TV", publicKey) } }

        activity.addFireTv()

        assertEquals(registered.id, SecureStore(activity).profile()?.deviceId)
        assertEquals(1, serverDevices().size)
        assertTrue(activity.shown(R.id.dashboard_panel))
    }

    @Test
    fun locationsListShowsEachLocationAndRefreshes() {
        val activity = added()

        val amsterdam = activity.row("Amsterdam")
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1", amsterdam.text(R.id.country_flag))
        // Meta parts are joined with " | ", and Amsterdam is both the selection and the
        // recommendation.
        assertEquals("Available | Selected | Quick Connect", amsterdam.text(R.id.node_meta))
        assertEquals("Low load", amsterdam.text(R.id.load_label))
        val tokyo = activity.row("Tokyo")
        assertFalse(tokyo.isEnabled)
        assertEquals("Maintenance", tokyo.text(R.id.node_meta))
        assertEquals("Offline", tokyo.text(R.id.load_label))

        // With this TV now on Amsterdam, the server recommends Toronto at the next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        settle { activity.row("Toronto").text(R.id.node_meta) == "Available | Quick Connect" }
        assertEquals("Available | Selected", activity.row("Amsterdam").text(R.id.node_meta))
    }

    @Test
    fun relaunchRestoresTheDashboardThenFollowsTheServer() {
        val first = added()
        val token = SecureStore(first).session()!!.token

        // A second launch restores the dashboard from the stored session and profile, then loads
        // the same three rows.
        val second = launch().apply { idle() }
        assertTrue(second.shown(R.id.dashboard_panel))
        assertEquals(3, second.rows().size)

        runBlocking {
            val api = ApiClient()
            val other = api.login(email, password).token
            // Revoking the only device from another session makes the next launch fall back to
            // device setup.
            api.revokeDevice(other, api.devices(other).single().id)
        }
        val third = launch().apply { idle() }
        assertTrue(third.shown(R.id.device_panel))

        // Ending the first launch's session on the server makes the next launch show sign-in with
        // the server's 401 text and drop the stored session.
        runBlocking { ApiClient().logout(token) }
        val fourth = launch().apply { idle() }
        assertTrue(fourth.shown(R.id.login_panel))
        assertEquals("Your session has ended. Sign in again.", fourth.text(R.id.error_banner))
        assertNull(SecureStore(fourth).session())
    }

    @Test
    fun quickConnectBringsTheTunnelUpOnceVpnPermissionIsGranted() {
        val activity = added()

        activity.findViewById<View>(R.id.connect_button).performClick()
        // Denying permission leaves the tunnel down and the dashboard off.
        activity.answerVpnPermission(false)
        assertEquals("Fire TV needs VPN permission before TelreNex can connect.", activity.text(R.id.error_banner))
        assertEquals("VPN is off", activity.text(R.id.dashboard_title))
        assertEquals(Tunnel.State.DOWN, tunnelState())

        activity.connected()
        assertEquals(Tunnel.State.UP, tunnelState())
        assertEquals("You are protected", activity.text(R.id.dashboard_title))
        assertEquals("Amsterdam", activity.text(R.id.connection_location))
        assertEquals("Available | Connected | Quick Connect", activity.row("Amsterdam").text(R.id.node_meta))
    }

    @Test
    fun choosingALocationClosesTheTunnelMovesTheDeviceAndConnects() {
        val activity = added().connected()

        activity.row("Tokyo").performClick()
        // Tokyo is offline, so choosing it is refused with a message naming it.
        assertEquals("Tokyo is not accepting connections right now.", activity.text(R.id.error_banner))

        activity.row("Toronto").performClick()
        // The tunnel must already be down while the permission prompt is pending, which shows the
        // old tunnel closes before the move and reconnect.
        activity.answerVpnPermission(true) { assertEquals(Tunnel.State.DOWN, tunnelState()) }
        assertEquals(Tunnel.State.UP, tunnelState())
        assertEquals("Toronto", activity.text(R.id.connection_location))
        assertEquals("Toronto", SecureStore(activity).profile()?.location)
        // The server now has the device on Toronto, id 2.
        assertEquals(2, serverDevices().single().vpn?.serverId)
    }

    @Test
    fun disconnectBringsTheTunnelDown() {
        val activity = added().connected()

        // Clicking connect while connected disconnects.
        activity.click(R.id.connect_button)

        assertEquals(Tunnel.State.DOWN, tunnelState())
        assertEquals("VPN is off", activity.text(R.id.dashboard_title))
    }

    @Test
    fun removingTheFireTvClosesTheTunnelRevokesItAndSignsOut() {
        val activity = added().connected()

        activity.click(R.id.remove_button)

        assertEquals(Tunnel.State.DOWN, tunnelState())
        assertTrue(activity.shown(R.id.login_panel))
        assertNull(SecureStore(activity).session())
        assertNull(SecureStore(activity).profile())
        // The server keeps the removed device, marked revoked.
        assertEquals("revoked", serverDevices().single().status)
    }
}
