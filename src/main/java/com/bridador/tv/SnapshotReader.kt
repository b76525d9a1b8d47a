/*
 * Fetches JSON for a key while connected and saves each result to the store; when offline, or when
 * most fetch failures occur, it returns the last saved copy instead.
 */
package com.bridador.tv

import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class SnapshotReader(
    private val store: OfflineStore,
    private val connected: () -> Boolean,
) {
    suspend fun read(key: String, fetch: suspend () -> JSONObject): JSONObject {
        // When offline, a missing or unparsable snapshot ends in an IOException.
        if (!connected()) return readSaved(key)
            ?: throw IOException("اطلاعات این صفحه هنوز برای حالت آفلاین ذخیره نشده است.")
        return try {
            fetch().also { store.write(key, it.toString()) }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic Exception branch so it is never turned
            // into a snapshot fallback.
            throw cancelled
        } catch (apiIssue: ApiMessageException) {
            // 4xx responses are rethrown as they are; other failures may
            // fall back to the last saved snapshot.
            if (apiIssue.status in 400..499) throw apiIssue
            readSaved(key) ?: throw apiIssue
        } catch (cause: Exception) {
            readSaved(key) ?: throw cause
        }
    }

    /**
     * Saved text that fails to parse yields null.
     */
    private fun readSaved(key: String): JSONObject? = store.read(key)
        ?.let { saved -> runCatching { JSONObject(saved) }.getOrNull() }
}
