/*
 * Replaces Glide's loader for GlideUrl models with one backed by OkHttp, so image requests go
 * through NetworkClients.base.
 */
package com.bridador.tv

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream

/** Makes Glide load images over the app's shared OkHttp client; once per process. */
object ImageTransport {
    @Volatile private var installed = false

    fun install(context: Context) {
        // Double-checked locking. The volatile flag skips the lock once installation is done, and
        // the second check inside the lock stops two threads from both registering.
        if (installed) return
        synchronized(this) {
            if (installed) return
            Glide.get(context).registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(NetworkClients.base))
            installed = true
        }
    }
}
