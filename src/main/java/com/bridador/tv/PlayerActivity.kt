/*
 * Runs one ExoPlayer at a time for the content and any VAST ads. onCreate restores saved state,
 * wires the header controls, and starts a coroutine that resolves a pre-roll, starts the ad or the
 * content, and then calls tick every 500 ms. During an ad, tick drives ad tracking and the skip
 * button. During content it samples quality, reports progress, handles intro and outro skips,
 * shows the end-credits shelf, and triggers mid-roll requests. Every switch between ad and content
 * goes through playerForNewMedia, while position, playing, speed and trackParameters carry the
 * content state across it.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONObject

/**
 * Plays one title from the play-links payload its starter hands over ("data" and the extras that
 * PlaybackRequestHandler and MainActivity put in), online or from a finished download: pre-roll
 * and mid-roll ads, skip of intro and outro, the options (audio, subtitles, quality, speed),
 * episodes, thumbnails on the time bar, progress kept and reported.
 */
@UnstableApi
class PlayerActivity : ComponentActivity() {
    internal val api by lazy { Api(this) }
    internal val prefs by lazy { AccountPlaybackProgress.preferences(this) }
    /**
     * Identifies the title for progress and episode routing. It is also the prefs key under which
     * the resume position is stored.
     */
    internal val key by lazy { intent.getStringExtra("key").orEmpty() }
    /**
     * The presence of the extra alone selects offline mode, whatever its value.
     */
    internal val offline by lazy { intent.hasExtra(OfflineDownloads.PLAYER_EXTRA) }
    /**
     * A missing or malformed data extra yields an empty object, so streams becomes an empty list
     * instead of failing.
     */
    private val data by lazy { runCatching { JSONObject(intent.getStringExtra("data").orEmpty()) }.getOrDefault(JSONObject()) }
    private val streams by lazy { data.optJSONArray("streams")?.objects().orEmpty() }
    /**
     * Non-null only when the key parses as an episode route. It enables the episodes button,
     * next-episode play and the tracker's episode flag.
     */
    private val route by lazy { PlayerEpisodeRoute.parse(key) }
    private val mode get() = if (offline) "Offline" else "Online"
    internal lateinit var view: PlayerView
    internal lateinit var seekPreview: SeekPreview
    internal var player: ExoPlayer? = null
    /**
     * Index into streams of the variant being played.
     */
    internal var streamIndex = 0
    /**
     * True only while the content, not an ad, is loaded. tick, saveProgress and requestAd read it
     * to tell the two apart.
     */
    internal var contentStarted = false
    internal var offlinePreview: PreviewVtt? = null
    internal var adReport: AdDiagnostics? = null
    internal var settingsDialog: Dialog? = null
    internal var errorDialog: Dialog? = null
    /**
     * Content position in ms, carried across player rebuilds for ads, retries and recreation.
     */
    internal var position = 0L
    internal var playing = true
    internal var speed = 1f
    internal var trackParameters: TrackSelectionParameters? = null
    private var offlineEntry: OfflineEntry? = null
    /**
     * Intro and outro markers of the current stream, rebuilt by bindMarkers each time content
     * starts.
     */
    private var markers = PlaybackMarkers(emptyList(), null, null)
    /**
     * Once set, the matching skip prompt stays hidden for the rest of this screen.
     */
    private var introDismissed = false
    private var outroDismissed = false
    /**
     * Non-null exactly while an ad plays. The listener callbacks check it to send events to ad
     * handling.
     */
    private var ad: VastLinear? = null
    /**
     * Tracking events already sent for the current ad, so each fires at most once. It is cleared
     * for every new ad.
     */
    private val adFired = mutableSetOf<String>()
    /**
     * Present only when the payload has a non-null midroll entry.
     */
    private var midroll: MidrollCue? = null
    private val handler = Handler(Looper.getMainLooper())
    private val analytics = PlaybackAnalytics { action, code -> AppAnalytics.playback(this, key, action, code) }
    private val quality = PlaybackQuality { action, value -> AppAnalytics.quality(this, key, action, mode, value) }
    private var tracker: WatchProgressTracker? = null
    private lateinit var skip: Button
    private var shelf: EndCreditsShelf? = null
    /**
     * Once the shelf is dismissed, it is not shown again during this playback.
     */
    private var shelfDismissed = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_player)
        view = findViewById(R.id.vod_player)
        view.setErrorMessageProvider(PlaybackErrorMessageProvider())
        SubtitleAppearance(this).applyTo(view.subtitleView)
        seekPreview = SeekPreview(this, view)
        skip = findViewById(R.id.player_skip)
        // A saved stream index wins. Otherwise the intent's index is clamped into the stream list:
        // index 5 with 3 streams gives 2, and an empty list gives 0.
        streamIndex = state?.getInt("stream") ?: intent.getIntExtra("index", 0).coerceIn(0, (streams.size - 1).coerceAtLeast(0))
        // Resume order: saved state, then the payload's resume_position_ms, then the position
        // stored locally for this key, else 0.
        position = state?.getLong("position") ?: data.optLong("resume_position_ms", prefs.getLong(key, 0L))
        playing = state?.getBoolean("playing") ?: true
        speed = state?.getFloat("speed") ?: 1f
        // Analytics and quality counters are restored, so their progress continues across
        // recreation instead of starting over.
        analytics.restore(state?.getBoolean("started") ?: false, state?.getBoolean("completed") ?: false)
        quality.restore(state?.getLongArray("watched"), state?.getInt("milestone") ?: 0, state?.getInt("flags") ?: 0)
        // The cue gets the start position and whether this screen is being recreated.
        if (data.has("midroll") && !data.isNull("midroll")) midroll = MidrollCue(position, state != null)
        header()
        // A tracker exists only when watchTarget returns a target. Its timers run on the
        // main-thread handler, which onDestroy clears.
        watchTarget(data, route != null)?.let { target ->
            tracker = WatchProgressTracker(schedule = { delay, action -> handler.postDelayed(action, delay) }) { batch, beacon, done ->
                // The last batch, sent on leaving, outlives this screen.
                (if (beacon) CoroutineScope(SupervisorJob() + Dispatchers.Main) else lifecycleScope).launch { sendWatchBatch(target, batch, done) }
            }
        }
        recommend()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first hides a visible credits shelf; only a second press leaves the player.
            override fun handleOnBackPressed() { if (shelf?.visibility == View.VISIBLE) dismissShelf() else finish() }
        })
        lifecycleScope.launch {
            if (offline) {
                val downloads = OfflineDownloads.get(this@PlayerActivity)
                // An offline key with no finished download closes the player at once.
                offlineEntry = downloads.completed(key, intent.getStringExtra(OfflineDownloads.PLAYER_EXTRA)) ?: return@launch finish()
                offlinePreview = downloads.preview(offlineEntry!!.title)
            }
            // A pre-roll is requested only online, only on a fresh start rather than a recreation,
            // and only when the payload has a non-null preroll.
            val preroll = if (!offline && state == null && data.has("preroll") && !data.isNull("preroll")) {
                // Any ad failure is recorded and the content starts instead. Cancellation is
                // rethrown, so leaving the screen stops this flow.
                try { requestBeginPlaybackAd() } catch (e: CancellationException) { throw e } catch (e: Exception) { adReport?.record(AdFailure.code(e)); null }
            } else null
            if (preroll != null) startAd(preroll) else startContent()
            // The polling loop for the whole screen. It ends when lifecycleScope is cancelled as
            // the activity is destroyed.
            while (true) { delay(500); tick() }
        }
    }

    /** Films like this one, offered while its end credits run; a chosen film opens on its page. */
    private fun recommend() {
        // Only movie keys get recommendations, and only online.
        val id = EndCreditsRecommendations.movieId(key)?.takeIf { !offline } ?: return
        lifecycleScope.launch {
            // A failed fetch gives an empty list, so no shelf is built.
            val items = try { api.get("movies/$id/recommendations", AuthSession(this@PlayerActivity).current()?.token).optJSONArray("data")?.objects().orEmpty() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
            val movies = EndCreditsRecommendations.movies(items, id).takeIf { it.isNotEmpty() } ?: return@launch
            // The shelf is attached at the bottom of the player view's parent, which must be a
            // FrameLayout for the cast to work. tick decides when the shelf is visible.
            shelf = EndCreditsShelf(this@PlayerActivity, movies, { dismissShelf() }) { movie ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("bridador://title/movie/${movie.optString("id")}"), this@PlayerActivity, MainActivity::class.java))
                // Choosing a film hands its deep link to MainActivity and then closes the player.
                finish()
            }.also { (view.parent as FrameLayout).addView(it, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)) }
        }
    }

    /**
     * Focus returns to the player view so the remote controls playback again.
     */
    private fun dismissShelf() { shelfDismissed = true; shelf?.visibility = View.GONE; view.requestFocus() }

    private fun header() {
        // A non-blank series title takes precedence over the title extra.
        findViewById<TextView>(R.id.player_title).text = intent.getStringExtra("series_title")?.takeIf { it.isNotBlank() } ?: intent.getStringExtra("title").orEmpty()
        findViewById<TextView>(R.id.player_english_title).text = intent.getStringExtra("title_en").orEmpty()
        val season = intent.getIntExtra("season_number", 0)
        // An episode shows its season and episode through a string resource. A film shows its year
        // through RailCaption.fa.
        findViewById<TextView>(R.id.player_year).text = if (season > 0) getString(R.string.player_episode_title, season, intent.getIntExtra("episode_number", 0))
            else RailCaption.fa(intent.getStringExtra("year").orEmpty())
        findViewById<View>(R.id.player_back).setOnClickListener { finish() }
        // The audio button appears only with more than one stream. Each row is labelled by
        // audio_label, with a fixed default when that field is absent.
        findViewById<View>(R.id.player_audio).apply { visibility = if (streams.size > 1) View.VISIBLE else View.GONE }
            .setOnClickListener { choose(getString(R.string.player_audio), streams.mapIndexed { i, s -> s.optString("audio_label", "زبان اصلی") to AudioChoice(i, this) }) }
        findViewById<View>(R.id.player_subtitles).setOnClickListener { subtitles() }
        findViewById<View>(R.id.player_quality).setOnClickListener { qualities() }
        findViewById<View>(R.id.player_speed).setOnClickListener {
            val p = player ?: return@setOnClickListener
            choose(getString(R.string.player_speed), listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).map { "${RailCaption.fa(it)}×" to SpeedChoice(p, it) })
        }
        // The episodes button needs an episode route and online playback.
        findViewById<View>(R.id.player_episodes).apply { visibility = if (route != null && !offline) View.VISIBLE else View.GONE }.setOnClickListener { episodes() }
        findViewById<View>(R.id.player_myket_ad_offer).apply { visibility = if (offline) View.GONE else View.VISIBLE }.setOnClickListener {
            val p = player ?: return@setOnClickListener
            // Runs the offered-ad flow with the current player and stream index.
            lifecycleScope.launch { playOfferedMyketAd(this, p, streamIndex) }
        }
        skip.setOnClickListener {
            val p = player ?: return@setOnClickListener
            // The prompt is worked out again at click time, so the button acts on whichever
            // segment the position is in now.
            when (markers.prompt(p.currentPosition, introDismissed, outroDismissed)) {
                PlaybackMarkers.Prompt.Intro -> { introDismissed = true; markers.intro?.let { p.seekTo(it.endMs) } }
                // Skipping the outro starts the next episode when a route exists. Only without a
                // route does it seek past the outro.
                PlaybackMarkers.Prompt.Outro -> { outroDismissed = true; next() ?: markers.outro?.let { p.seekTo(it.endMs) } }
                null -> {}
            }
            skip.visibility = View.GONE
        }
    }

    /** The options chooser: each row closes it, then runs its choice on the player view. */
    private fun choose(title: String, rows: List<Pair<String, () -> Unit>>) {
        // An empty row list opens no dialog.
        if (rows.isEmpty()) return
        val dialog = AlertDialog.Builder(this).setTitle(title).setItems(rows.map { it.first }.toTypedArray(), null).create()
        // Items are set with a null listener and handled on the list view instead, so the chosen
        // lambda runs through ChoiceDismissAndRun.
        dialog.listView?.setOnItemClickListener { _, _, index, _ -> ChoiceDismissAndRun(dialog, this, rows[index].second)() }
        // settingsDialog is cleared only if it still points at this dialog, so a newer dialog
        // opened in the meantime stays tracked.
        dialog.setOnDismissListener { if (settingsDialog === dialog) settingsDialog = null }
        settingsDialog = dialog
        dialog.show()
    }

    private fun subtitles() {
        val p = player ?: return
        // The row that turns subtitles off always comes first.
        val rows = mutableListOf<Pair<String, () -> Unit>>(getString(R.string.player_subtitle_disabled) to SubtitlesOff(p))
        for (group in p.currentTracks.groups) if (group.type == C.TRACK_TYPE_TEXT) for (i in 0 until group.length) {
            val format = group.getTrackFormat(i)
            // The label falls back to the format's language, then to a fixed name plus the current
            // row count. The first unnamed track is numbered 1, because the off row is already in
            // rows.
            rows += (format.label ?: format.language ?: "زیرنویس ${RailCaption.fa(rows.size)}") to SubtitleChoice(p, format, this, group, i)
        }
        // The last row opens SubtitleAppearance's dialog, whose callback applies the style to the
        // subtitle view again.
        rows += "ظاهر زیرنویس" to { SubtitleAppearance(this).let { look -> look.dialog { look.applyTo(view.subtitleView) }.show() } }
        choose(getString(R.string.player_subtitles), rows)
    }

    private fun qualities() {
        val p = player ?: return
        // Lists only supported video tracks, ordered by QualityHeightDescending.
        val tracks = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }
            .sortedWith(QualityHeightDescending())
        // The auto row removes any video override. A max-size cap set in startContent stays,
        // because only overrides are cleared.
        val auto: () -> Unit = { p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build() }
        choose(getString(R.string.player_quality), listOf("خودکار" to auto) +
            tracks.map { (group, i) -> "${RailCaption.fa(group.getTrackFormat(i).height)}p" to { selectTrack(C.TRACK_TYPE_VIDEO, group, i) } })
    }

    internal fun selectTrack(type: Int, group: Tracks.Group, index: Int) {
        val p = player ?: return
        // The track type is enabled again before the override is set, so a type disabled earlier,
        // such as subtitles turned off, becomes active again.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
    }

    private fun episodes() {
        val current = route ?: return
        // The dialog gets a loader for the series' seasons and a callback that plays the chosen
        // episode.
        PlayerEpisodesDialog(this, lifecycleScope, current,
            { playerSeasons(api.get(current.seriesPath, AuthSession(this).current()?.token)) },
            { season, episode -> playEpisode(current.playPath(season, episode), season, episode) }).show()
    }

    /** Starts the episode after this one, if the series has it; null when there is none. */
    private fun next(): Unit? {
        // Returns Unit as soon as a route exists. The lookup runs later, so the caller cannot tell
        // whether a following episode exists.
        val current = route ?: return null
        lifecycleScope.launch {
            // A failed seasons fetch leaves the player as it is.
            val seasons = runCatching { playerSeasons(api.get(current.seriesPath, AuthSession(this@PlayerActivity).current()?.token)) }.getOrNull() ?: return@launch
            // When nextPlayerEpisode finds nothing, the player closes.
            val following = nextPlayerEpisode(seasons, current) ?: return@launch finish()
            // The following episode is looked up within the current season number.
            runCatching { playEpisode(current.playPath(current.season, following.number), current.season, following.number) }
        }
        return Unit
    }

    private suspend fun playEpisode(path: String, season: Int, episode: Int) {
        val payload = try {
            api.playback(path)
        } catch (e: PlaybackLoginRequired) {
            // A login requirement sends the whole request, pointed at this episode, to
            // MainActivity and closes the player.
            val request = PlaybackRequest.fromPlayer(intent)?.copy(path = path, season = season, episode = episode)
            startActivity(Intent(this, MainActivity::class.java).putExtra(PlaybackRequest.LOGIN_EXTRA, request?.encode()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish(); return
        }
        val next = payload.optJSONObject("data") ?: payload
        // The current position is saved before leaving, so this episode can resume later.
        saveProgress()
        // Starts a fresh copy of this activity from the same intent with the new payload and key,
        // stream index 0 and a new request time, then closes this one.
        startActivity(Intent(intent).putExtra("data", next.toString()).putExtra("key", path).putExtra("index", 0)
            .putExtra("season_number", season).putExtra("episode_number", episode).putExtra(PlaybackRequest.REQUESTED_AT, SystemClock.elapsedRealtime()))
        finish()
    }

    internal fun bindMarkers() {
        // Markers come from the current stream, and their skip segments are hidden from the seek
        // preview.
        markers = PlaybackMarkers.from(streams.getOrNull(streamIndex))
        seekPreview.setHiddenRanges(markers.skipSegments)
    }

    /**
     * Prefers the stream's own webvtt, then the payload's. Blank text or the text "null" gives
     * null; a missing payload field reads as "" and also gives null.
     */
    internal fun previewSource(): String? =
        (streams.getOrNull(streamIndex)?.optString("webvtt")?.takeIf { it.isNotBlank() && it != "null" } ?: data.optString("webvtt"))
            .takeIf { it.isNotBlank() && it != "null" }

    internal fun mediaItem(): MediaItem {
        // A finished download plays from its stored request and skips the subtitle list below.
        offlineEntry?.let { return it.download.request.toMediaItem() }
        // Only subtitle entries whose url starts with http are attached, all as SubRip. A blank or
        // "null" language or label is left unset.
        val subtitles = data.optJSONArray("subtitles")?.objects().orEmpty().filter { it.optString("url").startsWith("http") }.map {
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.optString("url"))).setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(it.optString("language").takeIf { l -> l.isNotBlank() && l != "null" })
                .setLabel(it.optString("label").takeIf { l -> l.isNotBlank() && l != "null" }).build()
        }
        // A missing stream gives an empty URI.
        return MediaItem.Builder().setUri(streams.getOrNull(streamIndex)?.optString("url").orEmpty()).setSubtitleConfigurations(subtitles).build()
    }

    /** Releases the player in use and attaches a new one to the view. */
    internal fun playerForNewMedia(): ExoPlayer {
        // Only one player exists at a time. Callers must apply position, speed and tracks again
        // themselves.
        player?.release()
        // Offline playback reads through the download store's factory for this title; online
        // playback uses the shared media OkHttp client.
        val source: DataSource.Factory = offlineEntry?.let { OfflineDownloads.get(this).playbackFactory(it.title.id) }
            ?: OkHttpDataSource.Factory(NetworkClients.mediaCalls)
        val created = ExoPlayer.Builder(this, SubtitleRenderersFactory(this)).setMediaSourceFactory(DefaultMediaSourceFactory(source)).build()
        // The same listener object is added to every player, so its callbacks check ad to know
        // what is playing.
        created.addListener(listener)
        view.player = created
        player = created
        return created
    }

    private fun startContent() {
        // Clearing ad first makes the listener treat all events as content from here on.
        ad = null
        findViewById<View>(R.id.player_ad_actions).visibility = View.GONE
        bindMarkers()
        // The seek preview is turned off while the player is rebuilt, then turned on again with
        // its thumbnail source at the end.
        seekPreview.setEnabled(false); seekPreview.clear()
        val p = playerForNewMedia()
        // Track choices carried over from before an ad win. Otherwise a positive preferred quality
        // height caps the video height, with width unbounded.
        trackParameters?.let { p.trackSelectionParameters = it }
            ?: UserSettings(this).qualityHeight.takeIf { it > 0 }?.let { p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setMaxVideoSize(Int.MAX_VALUE, it).build() }
        // Resumes at position, which ads, retries and recreation keep up to date.
        p.setMediaItem(mediaItem(), position)
        p.setPlaybackSpeed(speed)
        // Set before prepare, so tick and saveProgress treat this player as content.
        contentStarted = true
        p.prepare()
        p.playWhenReady = playing
        seekPreview.setEnabled(true)
        if (offline) seekPreview.setOfflineSource(offlinePreview) else seekPreview.setSource(previewSource())
    }

    /** One VAST request: the ad tag, its wrappers, then the linear ad, or null. */
    internal suspend fun requestAd(): VastLinear? {
        // The report is labelled midroll once content has started, else preroll. It is kept in
        // adReport for recording failures.
        val report = AdDiagnostics(this, if (contentStarted) "midroll" else "preroll")
        adReport = report
        val url = PrerollTag.url(api.base, prefs.getString("advertising_id", "").orEmpty())
        // Each hop of the VAST chain is read with its own HttpRequest on the base client, and
        // every step is recorded through the report.
        return VastPreroll.resolve(url, VastStepRecorder(report)) { hop ->
            HttpRequest(NetworkClients.base, 10_000L).read(Request.Builder().url(hop).build(), VastBodyReader(report))
        }
    }

    /** Plays [linear] in place of the content, which comes back from [position] when the ad ends. */
    internal fun startAd(linear: VastLinear) {
        // Tracking memory is reset for each ad, so the events of a new ad fire again.
        ad = linear; adFired.clear()
        // Marks the player as not showing content, which stops saveProgress and the content part
        // of tick.
        contentStarted = false
        seekPreview.setEnabled(false)
        skip.visibility = View.GONE; shelf?.visibility = View.GONE
        val p = playerForNewMedia()
        // A blank media type is passed as null, so ExoPlayer infers the type from the URI.
        p.setMediaItem(MediaItem.Builder().setUri(linear.mediaUrl).setMimeType(linear.mediaType.takeIf { it.isNotBlank() }).build())
        p.prepare(); p.playWhenReady = true
        // Each impression URL is pinged in its own coroutine.
        linear.impressions.forEach { lifecycleScope.launch { pingTracking(it, "impression") } }
        val actions = findViewById<View>(R.id.player_ad_actions); actions.visibility = View.VISIBLE
        val adSkip = findViewById<Button>(R.id.player_ad_skip)
        // Hidden at first; tick shows it when the ad has a skip offset.
        adSkip.visibility = View.GONE
        // Skipping sends the skip events and then returns to content.
        adSkip.setOnClickListener { ping(VastProgress.skip(adFired)); endAd() }
        findViewById<Button>(R.id.player_ad_cta).apply {
            // The call-to-action appears only when the ad icon has a click-through URL. A failed
            // launch is ignored.
            visibility = if (linear.icon?.clickThrough.isNullOrBlank()) View.GONE else View.VISIBLE
            setOnClickListener { linear.icon?.clickThrough?.let { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } } }
        }
    }

    private fun ping(events: List<String>) {
        // Events are recorded before pinging, so an event with no tracking URLs still counts as
        // fired.
        for (event in events) { adFired += event; ad?.tracking?.get(event).orEmpty().forEach { lifecycleScope.launch { pingTracking(it, event) } } }
    }

    private fun endAd() {
        // Returns early if no ad is playing, so the content is not restarted twice, for example by
        // a skip click followed by the ended event.
        if (ad == null) return
        ad = null
        startContent()
    }

    private fun tick() {
        val p = player ?: return
        // An unknown or non-positive duration counts as 0.
        val pos = p.currentPosition; val dur = p.duration.takeIf { it > 0 } ?: 0L
        val current = ad
        if (current != null) {
            // Due VAST events are pinged once each, recorded in adFired.
            ping(VastProgress.due(pos, dur, adFired))
            // adFired.add returns false for a URL already sent, which filters it out.
            current.progressTracking.filter { it.due(pos, dur) && adFired.add("progress:${it.url}") }.forEach { lifecycleScope.launch { pingTracking(it.url, "progress") } }
            val skipAt = current.skipOffsetMs
            findViewById<Button>(R.id.player_ad_skip).apply {
                visibility = if (skipAt != null) View.VISIBLE else View.GONE
                isEnabled = skipAt != null && pos >= skipAt
                // The countdown rounds up to whole seconds: 1 200 ms left gives (1200 + 999) /
                // 1000 = 2.
                text = if (skipAt != null && pos < skipAt) getString(R.string.player_ad_countdown, ((skipAt - pos + 999) / 1000).toInt()) else getString(R.string.player_skip_ad)
            }
            // Ad ticks end here, and none of the content logic runs.
            return
        }
        // Between an ad ending and content starting, contentStarted is false and nothing runs.
        if (!contentStarted) return
        val now = SystemClock.elapsedRealtime()
        quality.sample(pos, dur, now, p.playbackParameters.speed)
        // Progress is reported in whole seconds, and only while the player is actually playing.
        if (p.isPlaying) tracker?.onPosition((pos / 1000).toInt())
        // Seeks straight to the auto-skip target whenever markers gives one for this position.
        markers.autoSkipTarget(pos)?.let { p.seekTo(it) }
        val prompt = markers.prompt(pos, introDismissed, outroDismissed)
        // The skip prompt hides while the user scrubs.
        skip.visibility = if (prompt != null && !seekPreview.isScrubbing) View.VISIBLE else View.GONE
        skip.setText(if (prompt == PlaybackMarkers.Prompt.Outro) R.string.player_skip_outro else R.string.player_skip_intro)
        shelf?.let { credits ->
            val show = !shelfDismissed && EndCreditsRecommendations.inCredits(markers.outro, pos, contentStarted, ad != null, seekPreview.isScrubbing)
            // The shelf becomes visible once when the credits start and focuses its first film.
            // Leaving the credit span hides it again.
            if (show && credits.visibility != View.VISIBLE) { credits.visibility = View.VISIBLE; credits.findViewWithTag<View>("first_recommendation")?.requestFocus() }
            else if (!show) credits.visibility = View.GONE
        }
        val cue = midroll ?: return
        cue.observePosition(pos, dur)
        // When the cue asks for an ad, it is fetched in a new coroutine while ticks continue.
        if (cue.shouldRequest(pos, dur, p.isPlaying)) lifecycleScope.launch {
            val linear = try { requestMidrollAd() } catch (e: CancellationException) { throw e } catch (e: Exception) { adReport?.record(AdFailure.code(e)); null }
            val again = player ?: return@launch
            // The state is checked again after the fetch with a fresh player reference. A missing
            // ad or one arriving too late is dropped, and the cue is told.
            if (linear == null || !cue.canStart(again.currentPosition, again.duration, again.isPlaying)) { cue.requestInterrupted(); return@launch }
            cue.markStarted()
            // The content state is captured before startAd replaces the player, so startContent
            // later resumes at the same point, speed and tracks.
            position = again.currentPosition; playing = again.playWhenReady; speed = again.playbackParameters.speed; trackParameters = again.trackSelectionParameters
            startAd(linear)
        }
    }

    private val listener = object : Player.Listener {
        override fun onEvents(p: Player, events: Player.Events) {
            // Ad playback is left out of the analytics and quality statistics.
            if (ad != null) return
            val now = SystemClock.elapsedRealtime()
            quality.state(now, p.playbackState == Player.STATE_BUFFERING, p.playbackState == Player.STATE_READY, p.isPlaying)
            if (p.isPlaying) {
                analytics.playing()
                // When quality.playing returns true and the intent carries a positive search id,
                // the search is reported as having led to this play.
                if (quality.playing(now, intent.getLongExtra(PlaybackRequest.REQUESTED_AT, 0L)))
                    intent.getLongExtra(PlaybackRequest.SEARCH_ID, 0L).takeIf { it > 0 }?.let { AppAnalytics.searchLedToPlay(this@PlayerActivity, it, key) }
            } else if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) { quality.pauseMedia(now); tracker?.onPause() }
        }

        override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
            // Only seek discontinuities during content are counted.
            if (reason != Player.DISCONTINUITY_REASON_SEEK || ad != null) return
            quality.seek(SystemClock.elapsedRealtime()); tracker?.onSeek((new.positionMs / 1000).toInt())
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state != Player.STATE_ENDED) return
            // An ended ad sends its completion events and returns to content.
            if (ad != null) { ping(VastProgress.complete(adFired)); endAd(); return }
            analytics.ended()
            // Completion is reported with the duration in whole seconds.
            tracker?.onComplete(((player?.duration ?: 0L) / 1000).toInt())
            // The stored resume position is removed, so the title starts from the beginning next
            // time.
            prefs.edit().remove(key).apply()
            // next() returns null when there is no episode route, and then the player closes.
            if (next() == null) finish()
        }

        override fun onPlayerError(error: PlaybackException) {
            // A failing ad pings its error URLs and falls back to content without showing a
            // dialog.
            if (ad != null) { ad?.errors?.forEach { lifecycleScope.launch { pingTracking(it, "error") } }; endAd(); return }
            analytics.error(error.errorCodeName)
            quality.failure(SystemClock.elapsedRealtime(), intent.getLongExtra(PlaybackRequest.REQUESTED_AT, 0L))
            // Keeps the last content position so a retry resumes there.
            position = player?.currentPosition ?: position
            // Any earlier error dialog is dismissed, so only one is shown at a time.
            errorDialog?.dismiss()
            errorDialog = AlertDialog.Builder(this@PlayerActivity).setMessage(NetworkErrors.PLAYBACK_FAILED)
                .setPositiveButton(R.string.player_ad_retry) { _, _ -> analytics.retry(); startContent() }
                .setNegativeButton(R.string.player_back) { _, _ -> finish() }
                .setOnDismissListener { errorDialog = null }.show()
        }
    }

    private fun saveProgress() {
        val p = player ?: return
        // Nothing is saved during an ad or before content starts, so an ad position never
        // overwrites the resume point.
        if (ad != null || !contentStarted) return
        position = p.currentPosition
        prefs.edit().putLong(key, position).apply()
        // Guests also get a local history entry with the position and duration.
        if (AuthSession(this).current() == null) GuestWatchHistory(this).record(key, position, p.duration, null)
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        saveProgress()
        // Live player values are saved when a player exists; otherwise the last carried values are
        // saved.
        state.putLong("position", position); state.putBoolean("playing", player?.playWhenReady ?: playing)
        state.putFloat("speed", player?.playbackParameters?.speed ?: speed); state.putInt("stream", streamIndex)
        state.putBoolean("started", analytics.started); state.putBoolean("completed", analytics.completed)
        state.putLongArray("watched", quality.watchedBits()); state.putInt("milestone", quality.milestoneIndex()); state.putInt("flags", quality.flags())
    }

    /**
     * Pausing saves progress, pauses the tracker and flushes the quality statistics, in that
     * order.
     */
    override fun onPause() { super.onPause(); saveProgress(); tracker?.onPause(); quality.flush(SystemClock.elapsedRealtime()) }

    override fun onDestroy() {
        // tracker.onLeave runs before the handler callbacks it may have scheduled are removed.
        tracker?.onLeave()
        handler.removeCallbacksAndMessages(null)
        // The player is released and set to null, so a coroutine that runs late finds no player.
        player?.release(); player = null
        super.onDestroy()
    }
}
