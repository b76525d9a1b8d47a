/*
 * Exception for playback that needs sign-in, with a fixed message.
 */
package com.bridador.tv

class PlaybackLoginRequired :
    IllegalStateException("برای تماشا وارد حساب نمایش شوید.")
