/*
 * Runs a VPN client screen: the user signs in, registers this device with a locally generated
 * WireGuard key pair, then picks servers on a dashboard and brings the tunnel up or down. onCreate
 * binds views and builds a TunnelController whose state callback feeds tunnelState. It then calls
 * restore, which checks the stored session and profile against the server's device list. Each user
 * action launches a coroutine on the main-thread scope. The busy flag and connectionPhase block
 * re-entry until the action's finally block calls setBusy(false). A connect runs in order:
 * ensureTunnelDown, an optional switchServer, a readiness poll, the VPN consent request (which may
 * pause the flow until onActivityResult), and finally tunnel.connect. renderConnection and
 * renderServers redraw everything from the shared fields.
 */
package com.telrenex.firetv

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    companion object {
        /**
         * Request code passed to startActivityForResult for the VPN consent dialog;
         * onActivityResult matches on it to find that dialog's result.
         */
        private const val VPN_PERMISSION_REQUEST = 4102
        /**
         * Phases in which a tunnel operation is in flight; toggleTunnel and locationSelected
         * ignore input while connectionPhase is one of these.
         */
        private val TRANSITION_PHASES = setOf(
            ConnectionPhase.CONNECTING,
            ConnectionPhase.SWITCHING,
            ConnectionPhase.DISCONNECTING
        )
    }

    /**
     * Phase shown by the UI, kept apart from the backend tunnelState because it adds the
     * in-between steps the backend state lacks; renderConnection picks all of its texts from it.
     */
    private enum class ConnectionPhase {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        SWITCHING,
        DISCONNECTING
    }

    private lateinit var tunnel: TunnelController
    /**
     * SupervisorJob stops one failed child from cancelling its siblings, such as the node refresh
     * loop. Dispatchers.Main.immediate runs the coroutine bodies on the UI thread, so they may
     * touch views and fields directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api = ApiClient()

    /**
     * Non-null once signed in; its token authorises every api call, and removeThisFireTv and
     * showLogin paths null it.
     */
    private var session: Session? = null
    private var profile: VpnProfile? = null
    private var servers: List<VpnServer> = emptyList()
    /**
     * Server id the catalogue marks as recommended; toggleTunnel tries it first and renderServers
     * labels its row Quick Connect.
     */
    private var recommendedServerId: Int? = null
    private var tunnelState = Tunnel.State.DOWN
    private var connectionPhase = ConnectionPhase.DISCONNECTED
    /**
     * The server the user last picked, seeded from the profile; it can differ from
     * profile.serverId until a switch completes.
     */
    private var selectedServerId: Int? = null
    /**
     * True once the backend reports this device ready; it gates the connect button in setBusy and
     * lets connectToServer skip the readiness poll.
     */
    private var deviceReady = false

    /**
     * Set through setBusy around every network or tunnel operation; the action methods return
     * early while it is set, and the tunnel callback then leaves connectionPhase to the running
     * coroutine.
     */
    private var busy = false
    /**
     * Set while the VPN consent activity is open, so connectToServer's finally block leaves busy
     * and connectionJob in place for onActivityResult to settle.
     */
    private var awaitingVpnPermission = false
    private var nodeRefreshJob: Job? = null
    private var connectionJob: Job? = null

    private lateinit var loginPanel: View
    private lateinit var devicePanel: View
    private lateinit var dashboardPanel: View

    private lateinit var errorBanner: TextView
    private lateinit var progress: ProgressBar

    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var deviceNameInput: EditText

    private lateinit var loginButton: Button
    private lateinit var addButton: Button
    private lateinit var connectButton: Button
    private lateinit var removeButton: Button

    private lateinit var dashboardTitle: TextView
    private lateinit var nodeStatus: TextView
    private lateinit var nodeList: LinearLayout
    private lateinit var connectionLocation: TextView
    private lateinit var connectionDetail: TextView
    private lateinit var statusIndicator: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Assigned before restore runs, because restore reads the stored session straight away.
        store = SecureStore(this)

        bindViews()
        tunnel = TunnelController(this) { state ->
            runOnUiThread {
                tunnelState = state
                // While an operation is running, its coroutine owns connectionPhase; the callback
                // only records tunnelState. This keeps, for example, a SWITCHING phase from
                // flipping to DISCONNECTED halfway through a switch.
                if (!busy) {
                    connectionPhase = if (state == Tunnel.State.UP)
                        ConnectionPhase.CONNECTED
                    else
                        ConnectionPhase.DISCONNECTED
                }
                renderConnection()
            }
        }

        loginButton.setOnClickListener { signIn() }
        addButton.setOnClickListener { addFireTv() }
        connectButton.setOnClickListener { toggleTunnel() }
        removeButton.setOnClickListener { removeThisFireTv() }

        // restore picks the first panel: login, device setup or dashboard.
        restore()
    }

    override fun onDestroy() {
        // Stops the refresh loop and any connect or disconnect in progress before the scope itself
        // is cancelled.
        nodeRefreshJob?.cancel()
        connectionJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_PERMISSION_REQUEST) {
            awaitingVpnPermission = false
            if (resultCode == RESULT_OK) {
                resumeAfterVpnPermission()
            } else {
                // Consent was refused. The paused connect coroutine has already returned without
                // clearing its state, so this branch resets the job, phase and busy flag itself.
                connectionJob = null
                connectionPhase = ConnectionPhase.DISCONNECTED
                setBusy(false)
                renderConnection()
                showError("Fire TV needs VPN permission before TelreNex can connect.")
            }
        }
    }

    private lateinit var store: SecureStore

    private fun bindViews() {
        loginPanel = findViewById(R.id.login_panel)
        devicePanel = findViewById(R.id.device_panel)
        dashboardPanel = findViewById(R.id.dashboard_panel)

        errorBanner = findViewById(R.id.error_banner)
        progress = findViewById(R.id.progress)

        emailInput = findViewById(R.id.email_input)
        passwordInput = findViewById(R.id.password_input)
        deviceNameInput = findViewById(R.id.device_name_input)

        loginButton = findViewById(R.id.login_button)
        addButton = findViewById(R.id.add_button)
        connectButton = findViewById(R.id.connect_button)
        removeButton = findViewById(R.id.remove_button)

        dashboardTitle = findViewById(R.id.dashboard_title)
        nodeStatus = findViewById(R.id.node_status)
        nodeList = findViewById(R.id.node_list)
        connectionLocation = findViewById(R.id.connection_location)
        connectionDetail = findViewById(R.id.connection_detail)
        statusIndicator = findViewById(R.id.status_indicator)

        deviceNameInput.setText("TelreNex Fire TV (${Build.MODEL})")
    }

    private fun restore() {
        val existingSession = store.session()
        val existingProfile = store.profile()
        session = existingSession
        profile = existingProfile
        // No stored session, so the login panel is shown at once without any network call.
        if (existingSession == null) {
            showLogin()
            return
        }

        setBusy(true)
        scope.launch {
            try {
                val devices = api.devices(existingSession.token)
                // The stored profile counts only if the server still lists its device id with a
                // status other than revoked; otherwise the session is kept and the user goes to
                // device setup.
                val current = existingProfile
                    ?.let { saved -> devices.firstOrNull { it.id == saved.deviceId && it.status != "revoked" } }
                if (current == null) {
                    profile = null
                    showDeviceSetup()
                    return@launch
                }
                // Rebuilds the profile from the server's current VPN block with the stored private
                // key; it falls back to the stored profile when the device has no vpn block.
                val localProfile = current.vpn?.profile(current, existingProfile.privateKey) ?: existingProfile
                store.saveProfile(localProfile)
                profile = localProfile
                selectedServerId = localProfile.serverId
                deviceReady = current.isReady()
                // A failure to fetch the catalogue throws into the catch below, which wipes the
                // stored session like any other restore error.
                refreshServers(existingSession.token)
                // If reading the tunnel state throws, the tunnel is treated as down.
                tunnelState = runCatching { tunnel.state() }.getOrDefault(Tunnel.State.DOWN)
                connectionPhase = if (tunnelState == Tunnel.State.UP)
                    ConnectionPhase.CONNECTED
                else
                    ConnectionPhase.DISCONNECTED
                showDashboard(localProfile)
                renderConnection()
                if (!deviceReady) {
                    // Polls for up to about 30 seconds while busy is still set.
                    waitForReady(existingSession.token, current.id)
                }
            } catch (error: Exception) {
                // Any failure here, a network error included, clears all stored data and returns
                // to sign-in.
                store.clearAll()
                session = null
                profile = null
                showLogin()
                showError(error.message ?: "TelreNex could not restore this session.")
            } finally {
                setBusy(false)
            }
        }
    }

    private fun signIn() {
        // The email is trimmed and lowercased before use; the password is passed exactly as typed.
        val email = emailInput.text.toString().trim().lowercase()
        val password = passwordInput.text.toString()
        if (email.isBlank() || password.isBlank()) {
            showError("Enter your TelreNex email and password.")
            return
        }

        setBusy(true)
        clearError()
        scope.launch {
            try {
                val newSession = api.login(email, password)
                store.saveSession(newSession)
                session = newSession
                // The password field is cleared only after a successful login.
                passwordInput.text.clear()
                showDeviceSetup()
            } catch (error: Exception) {
                showError(error.message ?: "Sign in failed.")
            } finally {
                setBusy(false)
            }
        }
    }

    private fun addFireTv() {
        val existingSession = session ?: run {
            showLogin()
            return
        }
        val name = deviceNameInput.text.toString().trim()
        // Bounds are inclusive: a 2-character name passes, 1 or 81 characters are rejected.
        if (name.length !in 2..80) {
            showError("Use a device name between 2 and 80 characters.")
            return
        }

        setBusy(true)
        clearError()
        scope.launch {
            try {
                val catalogue = api.servers(existingSession.token)
                servers = catalogue.servers
                recommendedServerId = catalogue.recommendedServerId
                // A pending identity left by an earlier failed attempt is reused, so a retry sends
                // the same public key and the first attempt's device name. Otherwise a new key
                // pair is saved before any registration call.
                val pendingIdentity = store.pendingIdentity() ?: run {
                    val keys = KeyPair()
                    PendingIdentity(
                        privateKey = keys.privateKey.toBase64(),
                        publicKey = keys.publicKey.toBase64(),
                        deviceName = name
                    ).also(store::savePendingIdentity)
                }

                // When no matching device is found, the registration error is rethrown, so that is
                // the message the banner shows.
                val device = try {
                    api.registerDevice(
                        existingSession.token,
                        pendingIdentity.deviceName,
                        pendingIdentity.publicKey,
                        recommendedServerId
                    )
                } catch (registrationError: Exception) {
                    // The device may already be registered with this key; reuse it if so.
                    api.devices(existingSession.token)
                        .firstOrNull { it.publicKey == pendingIdentity.publicKey && it.status != "revoked" }
                        ?: throw registrationError
                }

                // A device without a vpn block cannot be turned into a profile, so the add fails
                // here and the pending identity stays saved.
                val deviceProfile = device.vpn
                    ?.profile(device, pendingIdentity.privateKey)
                    ?: throw ApiException("The VPN node did not return a configuration.")

                store.saveProfile(deviceProfile)
                profile = deviceProfile
                selectedServerId = deviceProfile.serverId
                // The pending key is dropped only after the profile holding it is saved, so the
                // private key is kept at every step.
                store.clearPendingIdentity()
                deviceReady = device.isReady()
                showDashboard(deviceProfile)
                if (!deviceReady) {
                    waitForReady(existingSession.token, device.id)
                }
            } catch (error: Exception) {
                showError(error.message ?: "This Fire TV could not be added.")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Polls the device list up to 20 times, 1.5 s apart (about 30 s in all), and returns true as
     * soon as the device reports ready. A device missing from the list counts as not ready, and
     * network errors propagate to the caller.
     */
    private suspend fun waitForReady(token: String, deviceId: Int): Boolean {
        renderConnection()
        repeat(20) {
            delay(1_500)
            val current = api.devices(token).firstOrNull { it.id == deviceId }
            if (current?.isReady() == true) {
                deviceReady = true
                renderConnection()
                return true
            }
        }
        // On timeout it only shows the banner and returns false; each caller decides whether that
        // is fatal.
        showError("This location is taking longer than expected. Try again in a moment.")
        return false
    }

    private fun toggleTunnel() {
        if (busy || connectionPhase in TRANSITION_PHASES) return
        // Either signal counts as connected, so a tunnel found up by the state callback also
        // toggles to disconnect.
        if (connectionPhase == ConnectionPhase.CONNECTED || tunnelState == Tunnel.State.UP) {
            disconnectTunnel()
            return
        }
        // Order of choice: the recommended server, then the selected one, then the first
        // available. For example, if recommended id 3 is unavailable and selected id 5 is
        // available, id 5 is used.
        val target = servers.firstOrNull { it.id == recommendedServerId && it.available }
            ?: servers.firstOrNull { it.id == selectedServerId && it.available }
            ?: servers.firstOrNull { it.available }
        if (target == null) {
            showError("No VPN location is available right now.")
            return
        }
        connectToServer(target)
    }

    private fun locationSelected(server: VpnServer) {
        if (busy || connectionPhase in TRANSITION_PHASES) return
        if (!server.available) {
            showError("${server.location} is not accepting connections right now.")
            return
        }

        selectedServerId = server.id
        renderServers()
        // Picking the node that is already connected only moves focus to the connect button
        // instead of reconnecting.
        if (connectionPhase == ConnectionPhase.CONNECTED && profile?.serverId == server.id) {
            connectButton.requestFocus()
        } else {
            connectToServer(server)
        }
    }

    private fun connectToServer(server: VpnServer) {
        val existingSession = session ?: run {
            showLogin()
            return
        }
        // Without a profile there is nothing to connect, and the call returns silently.
        val currentProfile = profile ?: return
        if (busy) return

        selectedServerId = server.id
        val requiresNodeChange = currentProfile.serverId != server.id
        setBusy(true)
        clearError()
        // SWITCHING is shown only when a live tunnel must move to another node; every other case
        // shows CONNECTING.
        connectionPhase = if (tunnelState == Tunnel.State.UP && requiresNodeChange) {
            ConnectionPhase.SWITCHING
        } else {
            ConnectionPhase.CONNECTING
        }
        renderConnection()
        renderServers()

        connectionJob = scope.launch {
            try {
                // The tunnel is always torn down first, even when reconnecting to the same node; a
                // teardown that does not finish throws and ends the attempt.
                ensureTunnelDown()

                if (requiresNodeChange) {
                    connectionPhase = ConnectionPhase.SWITCHING
                    renderConnection()
                    // Marking the device not ready makes the readiness check below wait for the
                    // new node, unless the switch response already reports it ready. A failed
                    // switch request gives back the readiness of the profile still in use.
                    val previouslyReady = deviceReady
                    deviceReady = false
                    renderConnection()
                    val switchedDevice = runCatching {
                        api.switchServer(
                            existingSession.token,
                            currentProfile.deviceId,
                            server.id
                        )
                    }.onFailure { deviceReady = previouslyReady }.getOrThrow()
                    // The switched profile reuses the existing private key; only the server-side
                    // configuration changes.
                    val switchedProfile = switchedDevice.vpn
                        ?.profile(switchedDevice, currentProfile.privateKey)
                        ?: throw ApiException("The selected node did not return a configuration.")
                    store.saveProfile(switchedProfile)
                    profile = switchedProfile
                    selectedServerId = server.id
                    deviceReady = switchedDevice.isReady()
                    // If this catalogue refresh throws, the attempt ends in the catch below,
                    // although the new profile is already saved and active.
                    refreshServers(existingSession.token)
                }

                val activeProfile = profile
                    ?: throw ApiException("This Fire TV has no VPN profile.")
                // Polling runs only when the device is not already known to be ready.
                val deviceIsReady = deviceReady || waitForReady(
                    existingSession.token,
                    activeProfile.deviceId
                )
                if (!deviceIsReady) {
                    throw ApiException("The selected location is not ready yet.")
                }

                // VpnService.prepare returns an intent only while user consent is still needed;
                // null means consent is already given.
                val permissionIntent = VpnService.prepare(this@MainActivity)
                if (permissionIntent != null) {
                    awaitingVpnPermission = true
                    connectionPhase = ConnectionPhase.CONNECTING
                    renderConnection()
                    @Suppress("DEPRECATION")
                    startActivityForResult(permissionIntent, VPN_PERMISSION_REQUEST)
                    // Returns with busy still set; onActivityResult either resumes the connection
                    // or resets the state.
                    return@launch
                }

                tunnelState = tunnel.connect(activeProfile)
                connectionPhase = ConnectionPhase.CONNECTED
                renderConnection()
            } catch (error: Exception) {
                connectionPhase = ConnectionPhase.DISCONNECTED
                showError(error.message ?: "TelreNex could not connect.")
            } finally {
                // Skipped while consent is pending, so the UI stays locked until onActivityResult
                // runs.
                if (!awaitingVpnPermission) {
                    connectionJob = null
                    setBusy(false)
                    renderConnection()
                    renderServers()
                }
            }
        }
    }

    /**
     * Reads the real tunnel state, falling back to the last known one on error, and disconnects if
     * it is not down. It then checks up to 15 times, 100 ms apart (about 1.5 s), and throws if the
     * tunnel never reports down. The check comes before each delay, so a tunnel that is already
     * down returns at once.
     */
    private suspend fun ensureTunnelDown() {
        var current = runCatching { tunnel.state() }.getOrDefault(tunnelState)
        if (current != Tunnel.State.DOWN) {
            connectionPhase = ConnectionPhase.DISCONNECTING
            renderConnection()
            current = tunnel.disconnect()
            tunnelState = current
        }

        repeat(15) {
            current = runCatching { tunnel.state() }.getOrDefault(current)
            if (current == Tunnel.State.DOWN) {
                tunnelState = Tunnel.State.DOWN
                return
            }
            delay(100)
        }

        throw ApiException("The previous VPN connection did not close cleanly. Try again.")
    }

    /**
     * Runs only after consent is granted; it connects with the current profile without repeating
     * teardown or the readiness check.
     */
    private fun resumeAfterVpnPermission() {
        val currentProfile = profile ?: return
        setBusy(true)
        connectionPhase = ConnectionPhase.CONNECTING
        renderConnection()
        connectionJob = scope.launch {
            try {
                tunnelState = tunnel.connect(currentProfile)
                connectionPhase = ConnectionPhase.CONNECTED
            } catch (error: Exception) {
                connectionPhase = ConnectionPhase.DISCONNECTED
                showError(error.message ?: "TelreNex could not connect.")
            } finally {
                connectionJob = null
                setBusy(false)
                renderConnection()
                renderServers()
            }
        }
    }

    private fun disconnectTunnel() {
        if (busy) return
        setBusy(true)
        clearError()
        connectionPhase = ConnectionPhase.DISCONNECTING
        renderConnection()
        connectionJob = scope.launch {
            try {
                ensureTunnelDown()
                connectionPhase = ConnectionPhase.DISCONNECTED
            } catch (error: Exception) {
                // After a failed teardown the phase follows tunnelState, which ensureTunnelDown
                // updated from the disconnect result.
                connectionPhase = if (tunnelState == Tunnel.State.UP)
                    ConnectionPhase.CONNECTED
                else
                    ConnectionPhase.DISCONNECTED
                showError(error.message ?: "TelreNex could not disconnect.")
            } finally {
                connectionJob = null
                setBusy(false)
                renderConnection()
                renderServers()
            }
        }
    }

    private fun removeThisFireTv() {
        val existingSession = session ?: return
        val currentProfile = profile

        // Every step below runs while busy is set, so no connect can start mid-removal.
        setBusy(true)
        scope.launch {
            try {
                if (tunnelState == Tunnel.State.UP) {
                    tunnel.disconnect()
                }
                if (currentProfile != null) {
                    // If revoking fails, the error skips the cleanup below and the stored session
                    // stays intact for a retry; logout errors are ignored.
                    api.revokeDevice(existingSession.token, currentProfile.deviceId)
                }
                runCatching { api.logout(existingSession.token) }
                store.clearAll()
                nodeRefreshJob?.cancel()
                session = null
                profile = null
                servers = emptyList()
                recommendedServerId = null
                selectedServerId = null
                tunnelState = Tunnel.State.DOWN
                connectionPhase = ConnectionPhase.DISCONNECTED
                deviceReady = false
                showLogin()
            } catch (error: Exception) {
                showError(error.message ?: "This Fire TV could not be removed.")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * The refresh loop stops whenever the dashboard is left; only showDashboard restarts it.
     */
    private fun showLogin() {
        nodeRefreshJob?.cancel()
        loginPanel.visibility = View.VISIBLE
        devicePanel.visibility = View.GONE
        dashboardPanel.visibility = View.GONE
        emailInput.requestFocus()
    }

    private fun showDeviceSetup() {
        nodeRefreshJob?.cancel()
        loginPanel.visibility = View.GONE
        devicePanel.visibility = View.VISIBLE
        dashboardPanel.visibility = View.GONE
        deviceNameInput.requestFocus()
    }

    private fun showDashboard(existingProfile: VpnProfile) {
        loginPanel.visibility = View.GONE
        devicePanel.visibility = View.GONE
        dashboardPanel.visibility = View.VISIBLE
        // A selection already made by the user or by restore is kept; only a missing one is seeded
        // from the profile.
        if (selectedServerId == null) {
            selectedServerId = existingProfile.serverId
        }
        renderServers()
        connectButton.requestFocus()
        renderConnection()
        startNodeRefresh()
    }

    /**
     * Location shown: the selected server, then the profile's location, then a placeholder.
     * CONNECTED and DISCONNECTING show the profile's location, because that is the node the tunnel
     * uses.
     */
    private fun renderConnection() {
        val selectedServer = servers.firstOrNull { it.id == selectedServerId }
        val visibleLocation = selectedServer?.location
            ?: profile?.location
            ?: getString(R.string.no_location_selected)

        when (connectionPhase) {
            ConnectionPhase.DISCONNECTED -> {
                nodeStatus.text = getString(R.string.state_not_connected)
                dashboardTitle.text = getString(R.string.vpn_is_off)
                connectionLocation.text = visibleLocation
                connectionDetail.text = getString(R.string.connection_not_protected)
                connectButton.text = getString(R.string.quick_connect)
                statusIndicator.setBackgroundResource(R.drawable.status_disconnected)
            }
            ConnectionPhase.CONNECTING -> {
                nodeStatus.text = getString(R.string.state_connecting)
                dashboardTitle.text = getString(R.string.securing_connection)
                connectionLocation.text = visibleLocation
                connectionDetail.text = getString(R.string.connection_wait)
                connectButton.text = getString(R.string.please_wait)
                statusIndicator.setBackgroundResource(R.drawable.status_working)
            }
            ConnectionPhase.CONNECTED -> {
                nodeStatus.text = getString(R.string.state_connected)
                dashboardTitle.text = getString(R.string.you_are_protected)
                connectionLocation.text = profile?.location.orEmpty()
                connectionDetail.text = getString(R.string.connection_protected)
                connectButton.text = getString(R.string.disconnect_button)
                statusIndicator.setBackgroundResource(R.drawable.status_connected)
            }
            ConnectionPhase.SWITCHING -> {
                nodeStatus.text = getString(R.string.state_switching)
                dashboardTitle.text = getString(R.string.changing_location)
                connectionLocation.text = visibleLocation
                connectionDetail.text = getString(R.string.switching_safely)
                connectButton.text = getString(R.string.please_wait)
                statusIndicator.setBackgroundResource(R.drawable.status_working)
            }
            ConnectionPhase.DISCONNECTING -> {
                nodeStatus.text = getString(R.string.state_disconnecting)
                dashboardTitle.text = getString(R.string.turning_vpn_off)
                connectionLocation.text = profile?.location.orEmpty()
                connectionDetail.text = getString(R.string.closing_tunnel)
                connectButton.text = getString(R.string.please_wait)
                statusIndicator.setBackgroundResource(R.drawable.status_working)
            }
        }
    }

    /**
     * Throws on network failure, leaving the old list in place; the list is redrawn only while the
     * dashboard is visible.
     */
    private suspend fun refreshServers(token: String) {
        val catalogue = api.servers(token)
        servers = catalogue.servers
        recommendedServerId = catalogue.recommendedServerId
        if (dashboardPanel.visibility == View.VISIBLE) {
            renderServers()
        }
    }

    /**
     * Cancelling first keeps a single loop running. Each pass waits 60 s, and a failed refresh is
     * swallowed so the loop goes on.
     */
    private fun startNodeRefresh() {
        nodeRefreshJob?.cancel()
        nodeRefreshJob = scope.launch {
            while (true) {
                delay(60_000)
                // The loop ends once the session is cleared.
                val token = session?.token ?: break
                runCatching { refreshServers(token) }
            }
        }
    }

    /**
     * Rebuilds the whole list on each call, then points the connect button's left D-pad move at
     * the active row, or else at the first recommended row.
     */
    private fun renderServers() {
        nodeList.removeAllViews()
        // View.NO_ID means no row qualified. Ids from View.generateViewId are never NO_ID.
        var focusTargetRowId = View.NO_ID
        val activeNodeId = selectedServerId ?: profile?.serverId
        servers.forEach { server ->
            val isActive = activeNodeId == server.id
            val isConnected = connectionPhase == ConnectionPhase.CONNECTED &&
                profile?.serverId == server.id
            val isRecommended = recommendedServerId == server.id
            val state = if (server.available) {
                "Available"
            } else {
                // An unavailable server shows its status with the first letter capitalised, e.g.
                // "maintenance" becomes "Maintenance".
                server.status.replaceFirstChar { it.uppercase() }
            }
            val labels = buildList {
                // Connected takes the place of Selected; e.g. a connected, recommended, available
                // node reads "Available | Connected | Quick Connect".
                if (isConnected) add("Connected")
                else if (isActive) add("Selected")
                if (isRecommended) add("Quick Connect")
            }
            val row = addServerRow(
                title = server.location,
                meta = if (labels.isEmpty()) state else "$state | ${labels.joinToString(" | ")}",
                server = server,
                selected = isActive
            )
            // An active row always takes focus, even over an earlier recommended row; a
            // recommended row only sets the target if nothing has been chosen yet.
            if (isActive || (focusTargetRowId == View.NO_ID && isRecommended)) {
                focusTargetRowId = row
            }
        }

        // A disabled placeholder row with no click listener stands in for an empty catalogue.
        if (servers.isEmpty()) {
            val row = layoutInflater.inflate(R.layout.node_item, nodeList, false)
            row.findViewById<TextView>(R.id.node_name).text = getString(R.string.no_nodes)
            row.findViewById<TextView>(R.id.node_meta).text = getString(R.string.no_nodes_meta)
            row.isEnabled = false
            nodeList.addView(row)
        }

        if (focusTargetRowId != View.NO_ID) {
            connectButton.nextFocusLeftId = focusTargetRowId
        }
    }

    private fun addServerRow(
        title: String,
        meta: String,
        server: VpnServer,
        selected: Boolean
    ): Int {
        // Returns the generated id so renderServers can wire the connect button's focus to this
        // row.
        val row = layoutInflater.inflate(R.layout.node_item, nodeList, false)
        row.id = View.generateViewId()
        row.findViewById<TextView>(R.id.country_flag).text =
            countryFlag(server.countryCode)
        row.findViewById<TextView>(R.id.node_name).text = title
        row.findViewById<TextView>(R.id.node_meta).text = meta
        applyLoadIndicator(row, server)
        row.isEnabled = server.available
        row.isSelected = selected
        // Unavailable rows are dimmed as well as disabled.
        row.alpha = if (server.available) 1f else 0.55f
        // D-pad right from any row jumps to the connect button.
        row.nextFocusRightId = R.id.connect_button
        row.setOnClickListener { locationSelected(server) }
        nodeList.addView(row)
        return row.id
    }

    private fun countryFlag(countryCode: String): String {
        val code = countryCode.trim().uppercase()
        // Anything but exactly two letters A–Z gives "--". For "us": 'U' − 'A' = 20 gives 0x1F1FA,
        // 'S' − 'A' = 18 gives 0x1F1F8, and together they form the flag.
        if (code.length != 2 || code.any { it !in 'A'..'Z' }) return "--"
        // Map each letter to its Unicode regional indicator symbol.
        return code
            .map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }
            .joinToString("")
    }

    private fun applyLoadIndicator(row: View, server: VpnServer) {
        // An unavailable server always shows as offline, whatever its load level; the level is
        // matched without regard to case, e.g. "Medium" gives two bars.
        val level = if (server.available) {
            server.loadLevel.lowercase()
        } else {
            "offline"
        }
        // Any level other than busy, medium or low falls through to zero bars and the offline
        // label.
        val activeBars = when (level) {
            "busy" -> 3
            "medium" -> 2
            "low" -> 1
            else -> 0
        }
        val activeBackground = when (level) {
            "busy" -> R.drawable.load_bar_busy
            "medium" -> R.drawable.load_bar_medium
            "low" -> R.drawable.load_bar_low
            else -> R.drawable.load_bar_inactive
        }
        // Bars with an index below activeBars take the level's colour; e.g. with 2 active bars,
        // indexes 0 and 1 are coloured and index 2 stays inactive.
        listOf(R.id.load_bar_one, R.id.load_bar_two, R.id.load_bar_three).forEachIndexed { index, id ->
            val bar = row.findViewById<View>(id)
            bar.setBackgroundResource(
                if (index < activeBars) activeBackground else R.drawable.load_bar_inactive
            )
        }
        val label = row.findViewById<TextView>(R.id.load_label)
        when (level) {
            "busy" -> {
                label.setText(R.string.load_busy)
                label.setTextColor(getColor(R.color.load_busy))
            }
            "medium" -> {
                label.setText(R.string.load_medium)
                label.setTextColor(getColor(R.color.load_medium))
            }
            "low" -> {
                label.setText(R.string.load_low)
                label.setTextColor(getColor(R.color.load_low))
            }
            else -> {
                label.setText(R.string.load_offline)
                label.setTextColor(getColor(R.color.mint_muted))
            }
        }
    }

    /**
     * Called with false in every action's finally block, except while VPN consent is pending.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        progress.visibility = if (value) View.VISIBLE else View.GONE
        loginButton.isEnabled = !value
        addButton.isEnabled = !value
        // The connect button also needs deviceReady, so it stays disabled while idle until the
        // device reports ready.
        connectButton.isEnabled = !value && deviceReady
        removeButton.isEnabled = !value
    }

    private fun showError(message: String) {
        errorBanner.text = message
        errorBanner.visibility = View.VISIBLE
    }

    /**
     * Only hides the banner; the next showError replaces the text.
     */
    private fun clearError() {
        errorBanner.visibility = View.GONE
    }
}
