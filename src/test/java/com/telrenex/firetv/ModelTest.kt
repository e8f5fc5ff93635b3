/*
 * Checks Device.fromJson's readiness rule and how VpnProfile.wireGuardConfig writes the AllowedIPs
 * line.
 */
package com.telrenex.firetv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTest {
    private fun device(json: String) = Device.fromJson(JSONObject(json))

    @Test
    fun deviceIsReadyOnlyWhenActiveWithAnAuthorisedPeer() {
        // An explicit null public_key and a missing peer_state both read as null, and such a
        // device is not ready.
        val bare = device("""{"id": 1, "name": "TV", "status": "active", "public_key": null}""")
        assertNull(bare.publicKey)
        assertNull(bare.peerState)
        assertFalse(bare.isReady())

        // Three peer states count as ready: active and both spellings of authorised. Pending does
        // not.
        assertTrue(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "active"}""").isReady())
        assertTrue(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "authorised"}""").isReady())
        assertTrue(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "authorized"}""").isReady())
        assertFalse(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "pending"}""").isReady())
        // A revoked device is never ready, even with an active peer.
        assertFalse(device("""{"id": 1, "name": "TV", "status": "revoked", "peer_state": "active"}""").isReady())
        assertEquals("key", device("""{"id": 1, "name": "TV", "status": "active", "public_key": "key"}""").publicKey)
    }

    @Test
    fun wireGuardConfigAddsTheIpv6RouteOnceAndOnlyWhenTheBlockIsRequired() {
        // The last argument, true, is requiresIpv6Block, as the copy below shows; allowedIps lists
        // only the IPv4 default route.
        val profile = VpnProfile(
            1, "TV", "private", 1, "ams-1", "Amsterdam", "ams-1.vpn.telrenex.test:51820", "public",
            "10.66.0.3/32", listOf("10.64.0.1"), listOf("0.0.0.0/0"), 25, 1420, true
        )

        // The config adds ::/0 to AllowedIPs, but the profile's own list stays unchanged.
        assertTrue(profile.wireGuardConfig().contains("AllowedIPs = 0.0.0.0/0, ::/0\n"))
        assertEquals(listOf("0.0.0.0/0"), profile.allowedIps)
        val listed = profile.copy(allowedIps = listOf("0.0.0.0/0", "::/0"))
        // When ::/0 is already listed, it is not added a second time.
        assertTrue(listed.wireGuardConfig().contains("AllowedIPs = 0.0.0.0/0, ::/0\n"))
        // Without the flag, only the IPv4 route appears.
        assertTrue(profile.copy(requiresIpv6Block = false).wireGuardConfig().contains("AllowedIPs = 0.0.0.0/0\n"))
    }
}
