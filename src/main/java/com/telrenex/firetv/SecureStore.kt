/*
 * Stores the sign-in session, the VPN profile and a key pair awaiting registration under fixed
 * keys in one private SharedPreferences file, with the profile and key pair kept as JSON text.
 * Each save uses apply, so the in-memory value changes at once and the disk write follows in the
 * background.
 */
package com.telrenex.firetv

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the session, the VPN profile and a pending identity in the app's private preferences, so
 * they come back on the next launch.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("telrenex", Context.MODE_PRIVATE)

    fun session(): Session? {
        // A missing token means no session, but a token without a stored email still gives a
        // session with an empty email.
        val token = prefs.getString("token", null) ?: return null
        return Session(token, prefs.getString("email", null).orEmpty())
    }

    fun saveSession(session: Session) {
        prefs.edit().putString("token", session.token).putString("email", session.email).apply()
    }

    fun profile(): VpnProfile? = prefs.getString("profile", null)?.let { VpnProfile.fromJson(JSONObject(it)) }

    fun saveProfile(profile: VpnProfile) {
        prefs.edit().putString("profile", profile.toJson().toString()).apply()
    }

    fun pendingIdentity(): PendingIdentity? {
        val json = prefs.getString("pending_identity", null)?.let(::JSONObject) ?: return null
        return PendingIdentity(json.getString("privateKey"), json.getString("publicKey"), json.getString("deviceName"))
    }

    fun savePendingIdentity(identity: PendingIdentity) {
        val json = JSONObject()
            .put("privateKey", identity.privateKey)
            .put("publicKey", identity.publicKey)
            .put("deviceName", identity.deviceName)
        prefs.edit().putString("pending_identity", json.toString()).apply()
    }

    fun clearPendingIdentity() {
        prefs.edit().remove("pending_identity").apply()
    }

    fun clearAll() {
        // This removes every key in the file, the session included.
        prefs.edit().clear().apply()
    }
}
