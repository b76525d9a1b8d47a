/*
 * Sends app usage to a Matomo tracker: screen views, playback, quality and watch-progress events,
 * and search follow-ups. The tracking calls build their report text on the caller's thread and
 * hand a block to a lazily created worker through submit. That worker block resolves the visitor,
 * creates the tracker on first use, starts a new visit when the user ID changes, and adds custom
 * dimensions before the hit is sent. lastScreen, lastActionAt and the search sets are read and
 * changed only inside those queued blocks. buildTracker wraps the dispatcher's connectivity and
 * send calls in matomoOr, so their failures return defaults.
 */
package com.bridador.tv

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.matomo.sdk.Matomo
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.TrackMe
import org.matomo.sdk.dispatcher.DefaultDispatcher
import org.matomo.sdk.dispatcher.DefaultPacketSender
import org.matomo.sdk.dispatcher.EventDiskCache
import org.matomo.sdk.dispatcher.Packet
import org.matomo.sdk.extra.CustomDimension
import org.matomo.sdk.extra.TrackHelper
import org.matomo.sdk.tools.Connectivity

private const val SITE_ID = 4
private const val TRACKER_PATH = "administrator/analytics/matomo.php"
private const val APP_URL = "https://www.streaming.example/app/android-tv/"
private const val MOBILE_DIMENSION = 1
private const val USERNAME_DIMENSION = 2
private const val SESSION_TIMEOUT_MS = 30 * 60_000L

// Runs a Matomo call and falls back to the default value if it throws, so analytics failures
// never reach the app.
internal inline fun <T> matomoOr(default: T, action: () -> T): T = try {
    action()
} catch (_: Exception) {
    default
} catch (_: LinkageError) {
    default
}

object AppAnalytics {
    /**
     * Created on the first submit; every tracking block goes through its offer.
     */
    private val worker by lazy { AnalyticsWorker() }
    // Time of the last tracked screen or playback event.
    private var lastActionAt = 0L
    /**
     * Cleared when the visitor changes, so the next screen is reported even if its path repeats.
     */
    private var lastScreen: String? = null
    /**
     * Insertion-ordered IDs of searches already reported for this step, capped at 256 by
     * recordSearchStep.
     */
    private val searchOpened = linkedSetOf<Long>()
    private val searchPlayed = linkedSetOf<Long>()
    /**
     * Built on first use inside a queued block and reused afterwards.
     */
    private var tracker: Tracker? = null

    fun screen(context: Context, path: String) = submit(context) { tracker, hit ->
        val now = SystemClock.elapsedRealtime()
        // Example: the same path reported again 10 minutes later is skipped, but after 31 minutes
        // it is sent. lastActionAt is also refreshed by playback, so watching keeps a screen from
        // repeating.
        if (path != lastScreen || now - lastActionAt >= SESSION_TIMEOUT_MS) {
            hit.screen(path.trackingPath()).title(path.trackingPath()).with(tracker)
            lastScreen = path
            lastActionAt = now
        }
    }
    // Appends the item ID to the path only when it is a positive number.
    fun contentScreen(path: String, id: String?): String {
        // Example: "42" gives "path/42", while "0", "-5", "abc" or null give the bare path.
        val itemId = id?.toLongOrNull()?.takeIf { it > 0L }
        return if (itemId == null) path else "$path/$itemId"
    }
    fun playerScreen(key: String): String = "player/${mediaKey(key)}"

    fun playback(
        context: Context,
        key: String,
        action: PlaybackAnalytics.Action,
        errorCode: String? = null
    ) {
        val media = mediaKey(key)
        // With an error code the name becomes, for example, "E1 / 1.0.35 / movies/42"; without one
        // it is only the media path.
        val name = if (errorCode == null) media else "$errorCode / 1.0.35 / $media"
        submit(context) { tracker, hit ->
            hit.event("Playback", action.reportName).path("player/$media".trackingPath()).name(name).with(tracker)
            lastActionAt = SystemClock.elapsedRealtime()
        }
    }
    fun playbackError(context: Context, key: String, code: String) =
        playback(context, key, PlaybackAnalytics.Action.ERROR, code)

    fun quality(
        context: Context,
        key: String,
        action: String,
        mode: String,
        value: Float? = null
    ) = event(context, "Playback Quality", action, playerScreen(key), "1.0.35 / $mode", value)

    fun startupError(context: Context, key: String, mode: String, code: String) {
        // A startup failure produces two hits: a Playback error event with a "Startup / " prefixed
        // code and a quality event.
        playbackError(context, key, "Startup / $code")
        quality(context, key, "Play Request Failed", mode)
    }

    fun milestone(context: Context, key: String, percent: Int, mode: String) =
        event(
            context,
            "Watch Progress",
            "Watched $percent%",
            playerScreen(key),
            "${mediaKey(key)} / $mode"
        )

    // Returns the search's elapsed-realtime timestamp, which callers pass back as the ID for the
    // follow-up search events.
    fun recordSearch(context: Context, result: TvSearchParser.Result): Long {
        // The same clock is read again in recordSearchStep to measure the age of this ID.
        val searchId = SystemClock.elapsedRealtimeNanos()
        // A search counts as having results when any of the four totals is positive; otherwise a
        // second no-results event follows.
        val hasResults = result.movieTotal > 0 || result.seriesTotal > 0 ||
            result.collectionTotal > 0 || result.artistTotal > 0
        submit(context) { tracker, hit ->
            hit.event("Search".category(), "Search Completed".reportAction())
                .path("search".trackingPath()).with(tracker)
            if (!hasResults) {
                hit.event("Search".category(), "Search No Results".reportAction())
                    .path("search".trackingPath()).with(tracker)
            }
        }
        return searchId
    }

    fun searchResultOpened(context: Context, id: Long, path: String) =
        recordSearchStep(context, id, path, "Search Result Opened", searchOpened)

    fun searchLedToPlay(context: Context, id: Long, key: String) =
        recordSearchStep(context, id, playerScreen(key), "Search Led To Play", searchPlayed)

    // Reports each search at most once per step, and only within 30 minutes of the search.
    private fun recordSearchStep(
        context: Context,
        id: Long,
        path: String,
        action: String,
        seen: MutableSet<Long>
    ) {
        val elapsed = SystemClock.elapsedRealtimeNanos() - id
        // Rejects non-positive IDs and IDs older than 30 minutes. An ID from a later clock reading
        // makes elapsed negative, so it is dropped too.
        if (id <= 0L || elapsed !in 0..TimeUnit.MINUTES.toNanos(30)) return
        submit(context) { tracker, hit ->
            if (!seen.add(id)) return@submit
            // Once past 256 entries the oldest inserted ID is removed, which keeps memory bounded.
            if (seen.size > 256) seen.remove(seen.first())
            hit.event("Search".category(), action.reportAction()).path(path.trackingPath()).with(tracker)
        }
    }

    private fun event(
        context: Context,
        group: String,
        action: String,
        path: String,
        name: String,
        value: Float? = null
    ) = submit(context) { tracker, hit ->
        val event = hit.event(group.category(), action.reportAction()).path(path.trackingPath()).name(name)
        // The numeric value is attached only when given; otherwise the event has none.
        if (value != null) event.value(value)
        event.with(tracker)
    }

    // Maps a player key to its movie or episode path, or "unknown" if it matches neither.
    private fun mediaKey(key: String): String {
        // Example: a movie key gives "movies/<id>", and an episode key gives
        // "<seriesPath>/seasons/2/episodes/5".
        ContinueWatching.movieId(key)?.let { return "movies/$it" }
        val route = PlayerEpisodeRoute.parse(key) ?: return "unknown"
        return "${route.seriesPath}/seasons/${route.season}/episodes/${route.episode}"
    }

    // Captures the identity on the caller's thread and runs the tracking on the analytics worker.
    // If queueing fails, the event is dropped.
    private fun submit(context: Context, track: (Tracker, TrackHelper) -> Unit) {
        try {
            val appContext = context.applicationContext
            // Read here, before queueing, so the block uses the identity current when the event
            // happened.
            val identity = AuthSession.analyticsIdentity
            worker.offer {
                // When nothing was captured, the session is asked only if the identity is still
                // unset; if it was set meanwhile, the hit goes out as Anonymous.
                val visitor = identity ?: when (AuthSession.analyticsIdentity) {
                    null -> AnalyticsIdentity.from(AuthSession(appContext).current())
                    else -> AnalyticsIdentity.Anonymous
                }
                val activeTracker = tracker ?: buildTracker(appContext).also { tracker = it }
                // A different user ID gets a fresh random visitor ID and a new session, so visits
                // of different users are not merged.
                if (activeTracker.userId != visitor.userId) {
                    activeTracker.setVisitorId(Tracker.makeRandomVisitorId())
                    activeTracker.setUserId(visitor.userId)
                    activeTracker.startNewSession()
                    lastScreen = null
                }
                val trackMe = TrackMe()
                // Dimensions are attached only for signed-in visitors, and the username only when
                // not blank.
                if (visitor.userId != null) {
                    CustomDimension.setDimension(trackMe, MOBILE_DIMENSION, visitor.mobile)
                    if (visitor.username.isNotBlank()) {
                        CustomDimension.setDimension(trackMe, USERNAME_DIMENSION, visitor.username)
                    }
                }
                track(activeTracker, TrackHelper.track(trackMe))
            }
        } catch (_: RuntimeException) {
        } catch (_: LinkageError) {
        }
    }

    internal fun flushForTest(afterQueued: () -> Unit) = worker.offer(afterQueued)

    // Builds the tracker with a dispatcher whose connectivity checks and packet sends never throw.
    private fun buildTracker(context: Context): Tracker {
        // Fails inside the worker block when Matomo gives no instance.
        val instance = Matomo.getInstance(context) ?: error("Required value was null.")
        instance.setDispatcherFactory { tracker ->
            tracker.setOfflineCacheSize(512L * 1024L)
            DefaultDispatcher(
                BoundedMatomoCache(EventDiskCache(tracker)),
                object : Connectivity(context) {
                    override fun isConnected() = matomoOr(false) { super.isConnected() }
                    override fun getType() = matomoOr(Type.NONE) { super.getType() }
                },
                PostTrackingPackets(tracker.apiUrl),
                object : DefaultPacketSender() {
                    override fun send(packet: Packet) = matomoOr(false) {
                        super.send(packet)
                    }
                }
            )
        }
        // The tracker endpoint is the API base plus TRACKER_PATH; queued hits are dispatched every
        // 5 seconds.
        return TrackerBuilder.createDefault(Api(context).base + TRACKER_PATH, SITE_ID)
            .setApplicationBaseUrl(APP_URL)
            .build(instance)
            .setDispatchInterval(5_000L)
    }

    // Report values are sent unchanged.
    private fun String.category(): String = this

    private fun String.reportAction(): String = this

    private fun String.trackingPath(): String = this
}
