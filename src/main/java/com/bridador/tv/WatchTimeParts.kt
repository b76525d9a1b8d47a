package com.bridador.tv

/** A watch time split into a display value and its unit. */
data class WatchTimeParts(val value: String, val unit: String)
