/*
 * Turns exceptions into fixed user-facing messages and holds the playback and update failure
 * texts.
 */
package com.bridador.tv

import java.net.SocketTimeoutException

internal object NetworkErrors {
    /**
     * Deadline and socket timeouts share one message; every other exception gets the generic text.
     */
    fun message(error: Exception): String = when (error) {
        is NetworkDeadlineException, is SocketTimeoutException ->
            "دریافت اطلاعات بیش از حد طول کشید. لطفاً دوباره تلاش کنید."

        else -> "دریافت اطلاعات انجام نشد. لطفاً دوباره تلاش کنید."
    }

    const val PLAYBACK_FAILED = "پخش انجام نشد. لطفاً دوباره تلاش کنید."
    const val UPDATE_FAILED = "بروزرسانی انجام نشد. لطفاً دوباره تلاش کنید."
}
