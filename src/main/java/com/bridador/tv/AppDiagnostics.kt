/*
 * Logs debug and error lines under one shared tag, with the caller's tag in brackets before the
 * message; runCatching swallows any failure of the log call.
 */
package com.bridador.tv

import android.content.Context
import android.util.Log

/** Diagnostics of start-up, catalogue, updates and ad pings, written to the log; it never throws. */
object AppDiagnostics {
    fun debug(context: Context, tag: String, message: String) {
        runCatching { Log.d(TAG, "[$tag] $message") }
    }

    fun error(context: Context, tag: String, message: String, throwable: Throwable?) {
        runCatching { Log.e(TAG, "[$tag] $message", throwable) }
    }

    private const val TAG = "Bridador"
}
