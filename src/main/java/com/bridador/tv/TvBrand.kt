package com.bridador.tv

import android.app.Activity

object TvBrand {
    /** Black wordmark on a light palette, the regular wordmark otherwise. */
    fun wordmark(activity: Activity): Int = if (TvPalette(activity).light) R.drawable.bridador_logo_black else R.drawable.bridador_logo
}
