package com.bridador.tv

/** One watch sample: the playback second seen and when it was seen. */
data class WatchSample(val secondSeen: Int, val timestamp: Long)
