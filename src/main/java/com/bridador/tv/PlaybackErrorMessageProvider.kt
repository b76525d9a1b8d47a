/*
 * Gives every playback exception the same fixed Persian retry message with code 0, ignoring the
 * exception's type and details.
 */
package com.bridador.tv

import android.util.Pair

import androidx.media3.common.ErrorMessageProvider
import androidx.media3.common.PlaybackException

internal class PlaybackErrorMessageProvider : ErrorMessageProvider<PlaybackException> {

    override fun getErrorMessage(exception: PlaybackException): Pair<Int, String> {
        return Pair(
            0,
            "پخش انجام نشد. لطفاً دوباره تلاش کنید."
        )
    }
}
