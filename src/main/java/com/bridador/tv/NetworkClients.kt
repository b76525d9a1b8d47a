package com.bridador.tv

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * Shared OkHttp client with a 25 second overall call deadline, plus a call
 * factory for media requests that is backed by it.
 */
internal object NetworkClients {
    /**
     * Built on first use. Media calls share its connection pool and 25 second call deadline.
     */
    val base: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build()
    }

    /**
     * Delegates to base, so media requests get the same 25 second deadline.
     */
    val mediaCalls = Call.Factory { request -> base.newCall(request) }
}
