package com.telrenex.firetv

/**
 * A key pair made for this Fire TV and kept until the device registered with it has a saved
 * profile, so a retry reuses the same public key.
 */
data class PendingIdentity(val privateKey: String, val publicKey: String, val deviceName: String)
