/*
 * Immutable value holding a login challenge: two codes, a URI, an expiry and a polling interval.
 */
package com.bridador.tv

data class QrLoginChallenge(
    val deviceCode: String,
    val userCode: String,
    val uri: String,
    val expiresIn: Int,
    val interval: Int
)
