/*
 * Keeps playback progress in SharedPreferences, using one store per signed-in account and a shared
 * "progress" store otherwise. preferences picks the store by the current session, and
 * migrateLegacy copies the shared store into the account store once. Because migrateLegacy calls
 * preferences, which store receives the copy depends on who is signed in when it runs.
 */
package com.bridador.tv

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

object AccountPlaybackProgress {
    fun migrateLegacy(context: Context) {
        val marker = context.getSharedPreferences("bridador", Context.MODE_PRIVATE)
        // The marker is kept in the "bridador" store, not in a progress store, so it stays set
        // across accounts.
        if (marker.getBoolean("account_progress_migrated", false)) return
        if (AuthSession(context).current() != null) {
            val target = preferences(context)
            val existing = target.all
            // Only Long values are copied, and keys already in the account store are kept. If
            // commit fails, the function returns before setting the marker, so the copy runs again
            // on the next call.
            target.edit().apply {
                for ((key, value) in context.getSharedPreferences("progress", Context.MODE_PRIVATE).all) {
                    if (existing.containsKey(key)) continue
                    when (value) {
                        is Long -> putLong(key, value)
                    }
                }
            }.commit() || return
        }
        // This line is also reached when nobody is signed in, so a later sign-in will not copy the
        // legacy progress.
        marker.edit().putBoolean("account_progress_migrated", true).commit()
    }

    fun preferences(context: Context): SharedPreferences {
        // Signed-in accounts get their own store, named after a hash of server base and mobile.
        val name = AuthSession(context).current()?.let { account ->
            val raw = "${Api(context).base}\n${account.mobile}"
            // The 64-character hex digest gives a fixed-length store name. The newline keeps base
            // and mobile apart inside the hashed text.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            "account_progress_$digest"
        } ?: "progress"
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
