/*
 * Brings one WireGuard tunnel up or down through GoBackend and runs each backend call on the IO
 * dispatcher. The backend reports state transitions through the tunnel object, which passes each
 * new state to the stateChanged callback given at construction.
 */
package com.telrenex.firetv

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TunnelController(
    context: Context,
    private val stateChanged: (Tunnel.State) -> Unit
) {
    /**
     * Created on first use, from the application context rather than from the context passed in.
     */
    private val backend by lazy { GoBackend(context.applicationContext) }
    /**
     * The same tunnel object is passed on every call, so the backend always sees a single tunnel.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "TelreNex"
        override fun onStateChange(newState: Tunnel.State) { stateChanged(newState) }
    }

    suspend fun state(): Tunnel.State = withContext(Dispatchers.IO) { backend.getState(tunnel) }

    suspend fun connect(profile: VpnProfile): Tunnel.State = withContext(Dispatchers.IO) {
        // The config text is parsed before setState, so malformed text throws without changing the
        // tunnel's state.
        val config = Config.parse(ByteArrayInputStream(profile.wireGuardConfig().toByteArray()))
        backend.setState(tunnel, Tunnel.State.UP, config)
    }

    suspend fun disconnect(): Tunnel.State = withContext(Dispatchers.IO) {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }
}
