/*
 * Loads the magazine feed for home and hands it to the page in the shared reference, but only if
 * that page is still the current home.
 */
package com.bridador.tv

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MainActivity.loadHomeMagazine(page: Ref.ObjectRef<HomePage>) {
    // runCatching also catches CancellationException, so the ensureActive check below is what ends
    // a cancelled load.
    val result = runCatching {
        magazineRepository.feed(null)
    }
    // Stop here if cancelled while the feed loaded.
    currentCoroutineContext().ensureActive()
    // Apply only to the page still shown; failures are ignored.
    if (currentHome == page.element && result.isSuccess) {
        page.element.magazine(result.getOrThrow())
    }
}
