/*
 * Runs as an extension on the caller's coroutine scope, so ensureActive checks that scope's job.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/** Logs the current account out on the server (failures ignored), then clears the session and finishes. */
internal suspend fun CoroutineScope.logOut(page: LoginPage) {
    // With no session, or with a null or blank token, no server call is made and the local
    // sign-out runs at once.
    val token = page.session?.current()?.token
    if (!token.isNullOrBlank()) {
        // A failed logout call still lets the local sign-out proceed.
        runCatching { page.api?.post("auth/logout", JSONObject(), token) }
    }
    // If cancelled meanwhile, the session is kept and onDone is skipped.
    ensureActive()
    // session and api are nullable. With a null session the clear is skipped, but onDone still
    // runs.
    page.session?.clear()
    page.onDone()
}
