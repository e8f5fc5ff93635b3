/*
 * Pairs a bearer token with the signed-in account's email.
 */
package com.telrenex.firetv

data class Session(val token: String, val email: String)
