/*
 * Passes the Ref.ObjectRef itself rather than its element, so fetchArtists sees whichever page the
 * reference holds at the time it reads it.
 */
package com.bridador.tv

import kotlin.jvm.internal.Ref

/**
 * Runs fetchArtists against whichever home page the shared reference holds.
 */
internal class HomeArtistsFetchAction(
    private val activity: MainActivity,
    private val page: Ref.ObjectRef<HomePage>,
) : () -> Unit {

    override fun invoke() {
        activity.fetchArtists(page)
    }
}
