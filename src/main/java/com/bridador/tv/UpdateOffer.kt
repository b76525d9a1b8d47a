/*
 * Holds a validated update's version, notes, download URL, expected SHA-256 and size.
 */
package com.bridador.tv

data class UpdateOffer(val versionCode: Long, val versionName: String, val notes: String, val downloadUrl: String, val sha256: String, val size: Long, val mandatory: Boolean)
