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
        val bare = device("""{"id": 1, "name": "TV", "status": "active", "public_key": null}""")
        assertNull(bare.publicKey)
        assertNull(bare.peerState)
        assertFalse(bare.isReady())

        assertTrue(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "active"}""").isReady())
        assertTrue(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "authorised"}""").isReady())
        assertTrue(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "authorized"}""").isReady())
        assertFalse(device("""{"id": 1, "name": "TV", "status": "active", "peer_state": "pending"}""").isReady())
        assertFalse(device("""{"id": 1, "name": "TV", "status": "revoked", "peer_state": "active"}""").isReady())
        assertEquals("key", device("""{"id": 1, "name": "TV", "status": "active", "public_key": "key"}""").publicKey)
    }
}
