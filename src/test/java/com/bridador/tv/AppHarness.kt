/*
 * Drives the app under Robolectric against one StubServer, started on first use, whose log lines
 * are collected in log so tests can read what the server reported. launch clears the download
 * manager singleton, writes the stub's address to the "server" preference and records the started
 * activity in current. settle and waitFor then pump the main looper in real time, and settle also
 * builds any activity the app asked to start, which replaces current. Screen reading and clicking
 * walk the visible view tree, and signIn chains these steps with a sign-in code read from the log.
 * see reads current, so launch or home must run first.
 */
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
    /**
     * A CopyOnWriteArrayList because the stub's callback appends to it from its own threads while
     * waitFor reads it on the test thread; signIn reads it by position, which works because lines
     * are only ever appended here.
     */
    val log = java.util.concurrent.CopyOnWriteArrayList<String>()

    /**
     * Built and started once per JVM on first use; the trust-store properties point the JVM's TLS
     * at the server's own PKCS12 store so its certificate is accepted.
     */
    val stub: StubServer by lazy {
        StubServer(File("stubs/data.json")) { line -> log += line; System.err.println("[stub] $line") }.start().also {
            System.setProperty("javax.net.ssl.trustStore", it.trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "stub-password")
        }
    }

    fun launch(): ActivityController<MainActivity> {
        // A process holds one download manager; the host runs each launch as a new process, so
        // the one an earlier app left behind is dropped.
        OfflineDownloads::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // commit is synchronous, so the address is written before setup below lets the activity
        // read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("bridador", 0).edit().putString("server", stub.base).commit()
        // setup runs create, start and resume, so the returned activity is already on screen.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { current = it.get() }
    }

    /** The app started and showing the stand-in's home. */
    fun home(): MainActivity = launch().get().also { see("قلعه ابرها") }

    /** Lets the main looper and the network threads run until [done] holds, or fails after [seconds]. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        // A wall-clock deadline: the default of 20 seconds gives 20000 ms.
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // Fails only once done is still false past the deadline, and the message lists the
            // visible texts of the top activity.
            check(System.currentTimeMillis() < until) { "Timed out; screen shows: ${texts(current?.window?.decorView)}" }
            // idleFor advances the paused main looper by 200 ms of simulated time, running posted
            // and delayed work, while the short real sleep lets network threads finish their
            // calls.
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
        // Robolectric records startActivity calls instead of launching them; at most one recorded
        // intent is built per call and becomes current.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            current = Robolectric.buildActivity(type, intent).setup().get()
        }
    }

    /**
     * Collects the text of visible TextViews depth first; a hidden group hides its whole subtree,
     * and views that are neither text nor groups add nothing.
     */
    fun texts(root: View?): List<String> {
        val view = root ?: return emptyList()
        if (view.visibility != View.VISIBLE) return emptyList()
        return when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    fun Activity.screenTexts() = texts(window.decorView)

    /** Clicks the first shown view whose text or description holds [label]. */
    fun Activity.click(label: String) = window.decorView.click(label)

    fun View.click(label: String) {
        // Searches twice: first for a trimmed exact match, then for any text that contains label.
        // So label "Save" picks a view reading "Save" even when "Save all" comes earlier. A
        // TextView is judged by its text, other views by contentDescription.
        fun find(view: View, exact: Boolean): View? {
            if (view.visibility != View.VISIBLE) return null
            val text = (view as? TextView)?.text?.toString() ?: view.contentDescription?.toString()
            if (text != null && (if (exact) text.trim() == label else text.contains(label))) return view
            return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), exact) } }
        }
        val view = checkNotNull(find(this, true) ?: find(this, false)) { "No \"$label\" on screen: ${texts(this)}" }
        var target: View = view
        // A label is often a child of a clickable card, so the click goes to the nearest clickable
        // ancestor, or to the topmost view reached if none is clickable.
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
    }

    fun Activity.shows(text: String) = screenTexts().any { it.contains(text) }

    /** Waits until [text] is on the screen of the activity on top. */
    fun see(text: String, seconds: Int = 20) = waitFor(seconds) { settle(100); (current?.shows(text) == true) }

    /** Signs in from the account entry with the code that the stand-in logs; [wrong] is tried first. */
    fun signIn(activity: MainActivity, wrong: String? = null) {
        activity.navigate("account")
        see("ورود با شماره موبایل")
        activity.click("ورود با شماره موبایل")
        see("دریافت کد تأیید")
        "09120000001".forEach { activity.currentLogin!!.insert(it.toString()) }
        // The log length before the request, so only code lines logged after it count and an
        // earlier code for the same number is not reused.
        val seen = log.size
        activity.click("دریافت کد تأیید")
        waitFor { log.drop(seen).any { it.contains("sign-in code for 09120000001") } }
        // The latest matching line; its last four characters are taken as the code.
        val code = log.drop(seen).last { it.contains("sign-in code for 09120000001") }.takeLast(4)
        see("تأیید و ورود")
        for (attempt in listOfNotNull(wrong, code)) {
            // Four erases clear the previous four-character attempt before the next one is typed.
            repeat(4) { activity.currentLogin!!.erase() }
            attempt.forEach { activity.currentLogin!!.insert(it.toString()) }
            activity.click("تأیید و ورود")
            // The wrong code must bring up the error text before the real code is tried.
            if (attempt == wrong) see("کد واردشده درست نیست.")
        }
        // Returns only once AuthSession reports a current session.
        waitFor { AuthSession(activity).current() != null }
    }
}
