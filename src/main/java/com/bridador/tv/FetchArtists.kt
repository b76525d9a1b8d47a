/*
 * Loads the artist directory on the activity's lifecycle scope and gives the list to the page held
 * in the reference, or null on failure, with a retry callback that reruns this load.
 */
package com.bridador.tv

import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal fun MainActivity.fetchArtists(page: Ref.ObjectRef<HomePage>) {
    lifecycleScope.launch {
        val result = runCatching {
            artistsRepository.directory()
        }
        // Throws if the scope was cancelled during the load, so a cancelled job never updates the
        // page.
        currentCoroutineContext().ensureActive()
        result.onSuccess { artists ->
            page.element.artists(artists) {
                fetchArtists(page)
            }
        }.onFailure {
            page.element.artists(null) {
                fetchArtists(page)
            }
        }
    }
}
