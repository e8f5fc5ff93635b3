/*
 * Stand-in for the WireGuard library's GoBackend, which runs a native Go tunnel inside Android's
 * VpnService, a device side that cannot run on a JVM. This Robolectric shadow (registered in
 * robolectric.properties) replaces its constructor, getState and setState: it keeps each tunnel's
 * state by name, brings a tunnel up only with a config, tells the tunnel of each change and returns
 * the new state. Config parsing and keys stay the library's own.
 */
package com.telrenex.firetv

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {
    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = getState(tunnel)
        val target = when (state) {
            Tunnel.State.TOGGLE -> if (current == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
            else -> state
        }
        if (target == Tunnel.State.UP && config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
        if (target != current) {
            states[tunnel.name] = target
            tunnel.onStateChange(target)
        }
        return target
    }

    companion object {
        private val states = ConcurrentHashMap<String, Tunnel.State>()

        @Resetter
        @JvmStatic
        fun reset() = states.clear()
    }
}
