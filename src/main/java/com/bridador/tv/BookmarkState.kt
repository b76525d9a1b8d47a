package com.bridador.tv

/** Whether a title is on the watchlist, and the bookmark that removes it. */
data class BookmarkState(val bookmarked: Boolean, val bookmarkId: String?)
