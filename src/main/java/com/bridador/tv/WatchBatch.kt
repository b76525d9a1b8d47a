/*
 * Posts watch samples for a target and passes whether it succeeded to done.
 */
package com.bridador.tv

import java.util.concurrent.CancellationException

internal suspend fun PlayerActivity.sendWatchBatch(
    target: WatchTarget,
    samples: List<WatchSample>,
    done: (Boolean) -> Unit
) {
    val success = try {
        val token = AuthSession(this).current()?.token
        // No request is sent without a non-blank token.
        token?.isNotBlank() == true &&
            api.post("watch/track-batch", watchBatchPayload(target, samples), token).optBoolean("success")
    } catch (e: CancellationException) {
        // Cancellation propagates without calling done; any other error reports false.
        throw e
    } catch (e: Exception) {
        false
    }
    done(success)
}
