package com.bridador.tv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bridador.stub.StubServer
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the app against the stand-in backend: one server for the JVM, its certificate trusted. */
object AppHarness {
    val stub: StubServer by lazy {
        StubServer(File("stubs/data.json")).start().also {
            System.setProperty("javax.net.ssl.trustStore", it.trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "stub-password")
        }
    }

    fun launch(): ActivityController<MainActivity> {
        RuntimeEnvironment.getApplication().getSharedPreferences("bridador", 0).edit().putString("server", stub.base).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { current = it.get() }
    }

    /** Lets the main looper and the network threads run until [done] holds, or fails after [seconds]. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "Timed out; screen shows: ${texts(null)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /** The activity on top: the last one that the app started, once the host has started it. */
    var current: Activity? = null

    /** Runs the app for [millis] of real time, then starts any activity that it asked for. */
    fun settle(millis: Long = 1500) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) }
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            current = Robolectric.buildActivity(type, intent).setup().get()
        }
    }

    fun texts(root: View?): List<String> {
        val view = root ?: return emptyList()
        if (view.visibility != View.VISIBLE) return emptyList()
        return when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    fun MainActivity.screenTexts() = texts(window.decorView)
}
