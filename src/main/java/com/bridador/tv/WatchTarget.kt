package com.bridador.tv

/** A content type and id to watch. */
data class WatchTarget(val contentType: String, val contentId: Int)
