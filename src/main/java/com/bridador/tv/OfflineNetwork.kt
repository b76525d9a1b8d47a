/*
 * Checks and watches internet connectivity. observe registers a callback for internet-capable
 * networks and posts a fresh connected() check to the main thread on each event. changed runs only
 * when the result flips. The returned function stops delivery and unregisters the callback.
 */
package com.bridador.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

internal object OfflineNetwork {
    fun connected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun observe(context: Context, changed: (Boolean) -> Unit): () -> Unit {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val handler = Handler(Looper.getMainLooper())
        var disposed = false
        // Seeding with the current state means the update() at registration reports nothing unless
        // the state has already changed.
        var last = connected(context)
        fun update() {
            handler.post {
                // Checks queued before disposal still run, so this flag keeps them from calling
                // changed.
                if (disposed) return@post
                val now = connected(context)
                if (last != now) {
                    last = now
                    changed(now)
                }
            }
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update()
            override fun onLost(network: Network) = update()
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update()
        }
        manager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback,
        )
        update()
        // The returned lambda stops all further change callbacks.
        return {
            disposed = true
            // Unregistering a callback twice throws, so a second dispose is tolerated here.
            runCatching { manager.unregisterNetworkCallback(callback) }
            Unit
        }
    }
}
