/*
 * Shows a thumbnail card above the Media3 time bar while the user drags it, using a preview
 * manifest that maps playback positions to sprite image URLs with optional crop rectangles. The
 * class registers itself as the time bar's scrub listener, and each scrub event goes through show.
 * show picks the cue for the position, starts a Glide load when the cue's sprite URL changes, and
 * calls placeCard to move the card over the thumb; render crops the loaded sprite into the image
 * view. The manifest comes either from setOfflineSource or from an OkHttp download launched by
 * setSource in the activity's lifecycle scope. cue, sprite, spriteUrl and target are shared
 * between these paths, and the identity check against target discards callbacks from superseded
 * Glide loads.
 */
package com.bridador.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.BufferedSource

@OptIn(UnstableApi::class)
internal class SeekPreview(
    private val activity: ComponentActivity,
    private val playerView: PlayerView,
) : TimeBar.OnScrubListener {

    private val timeBar = playerView.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
    private val card = playerView.findViewById<View>(R.id.player_seek_preview)
    /**
     * The card's parent must be a FrameLayout; placeCard uses it as the coordinate space for the
     * card's translation.
     */
    private val host = card.parent as FrameLayout
    private val image = playerView.findViewById<ImageView>(R.id.player_seek_preview_image)
    private val time = playerView.findViewById<TextView>(R.id.player_seek_preview_time)
    private val images = Glide.with(activity)
    /**
     * The call timeout bounds the whole manifest fetch, including reading the body.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    private var enabled = false
    private var sourceUrl: String? = null
    private var manifest: PreviewVtt? = null
    private var manifestJob: Job? = null
    /**
     * Positions inside any of these ranges get a blank white card instead of a thumbnail.
     */
    private var hiddenRanges: List<TimeRange> = emptyList()
    private var scrubbing = false
    /**
     * The last shown position, replayed when the source or hidden ranges change mid-drag and read
     * by placeCard.
     */
    private var position = 0L
    private var cue: PreviewCue? = null
    private var sprite: Bitmap? = null
    private var spriteUrl: String? = null
    /**
     * A sprite URL whose load failed; cues using it are skipped until clear resets this.
     */
    private var failedUrl: String? = null
    private var target: CustomTarget<Bitmap>? = null

    init {
        timeBar.addListener(this)
    }

    val isScrubbing: Boolean get() = scrubbing

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) dismiss()
    }

    fun dismiss() {
        scrubbing = false; cue = null; card.visibility = View.INVISIBLE; image.setImageDrawable(null)
    }

    fun setHiddenRanges(ranges: List<TimeRange>) {
        hiddenRanges = ranges
        if (scrubbing) show(position)
    }

    fun setOfflineSource(source: PreviewVtt?) {
        clear()
        sourceUrl = null
        manifest = source
        // sourceUrl stays null, so a later setSource(null) returns at its first check and keeps
        // this manifest.
        if (scrubbing) show(position)
    }

    fun setSource(url: String?) {
        // Repeating the current URL neither refetches nor clears; null clears everything.
        if (url == sourceUrl) return
        clear()
        if (url == null) return
        sourceUrl = url
        manifestJob = activity.lifecycleScope.launch {
            val loaded = loadManifest(url)
            // Stops here if clear cancelled the job, so a manifest for a replaced source is never
            // stored.
            ensureActive()
            manifest = loaded
            if (scrubbing) show(position)
        }
    }

    /**
     * Resolves to null on an invalid URL, network error, non-success status, missing body,
     * oversized body or parse failure.
     */
    private suspend fun loadManifest(url: String): PreviewVtt? = suspendCancellableCoroutine { continuation ->
        val request = runCatching { Request.Builder().url(url).build() }.getOrNull()
        if (request == null) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        val call = client.newCall(request)
        // Cancelling the call makes OkHttp report onFailure, so the isActive checks keep the
        // continuation from being resumed after cancellation.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (continuation.isActive) continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val parsed = runCatching {
                    // Cap the stream and fail closed rather than
                    // buffering an untrusted response without bound.
                    response.use { value ->
                        check(value.isSuccessful)
                        val body = checkNotNull(value.body)
                        // Asking for one byte more than the cap tells the cases apart: exactly
                        // 2,097,152 bytes passes, while 2,097,153 fails the check and yields null.
                        val bytes = body.source().readByteArrayUpTo(MAX_VTT_BYTES + 1)
                        check(bytes.size <= MAX_VTT_BYTES)
                        PreviewVtt.parse(
                            bytes.toString(Charsets.UTF_8),
                            value.request.url.toString(),
                        )
                    }
                }.getOrNull()
                if (continuation.isActive) continuation.resume(parsed)
            }
        })
    }

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        if (!enabled) return
        scrubbing = true
        show(position)
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) = show(position)
    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) = dismiss()

    private fun show(positionMs: Long) {
        // Any scrub event arriving while disabled, not dragging or with the controller not fully
        // shown ends the preview.
        if (!enabled || !scrubbing || !playerView.isControllerFullyVisible) { dismiss(); return }
        this.position = positionMs
        // Negative positions clamp to zero; 3,725,000 ms gives "1:02:05" and 65,000 ms gives
        // "01:05".
        val safeSeconds = positionMs.coerceAtLeast(0L) / 1_000L
        time.text = if (safeSeconds >= 3_600L) {
            String.format(Locale.US, "%d:%02d:%02d", safeSeconds / 3_600L, safeSeconds / 60L % 60L, safeSeconds % 60L)
        } else {
            String.format(Locale.US, "%02d:%02d", safeSeconds / 60L, safeSeconds % 60L)
        }
        // The sprite is left untouched here, so leaving the range can re-render it without
        // reloading.
        if (hiddenRanges.any { positionMs in it }) {
            cue = null; image.setImageDrawable(null)
            image.setBackgroundColor(Color.WHITE)
            card.visibility = View.VISIBLE
            placeCard()
            return
        }
        image.setBackgroundColor(PREVIEW_BACKGROUND)

        val nextCue = manifest?.cueAt(positionMs)
        // A cue whose sprite already failed hides the card without retrying the load.
        if (nextCue == null || nextCue.imageUrl == failedUrl) { cue = null; card.visibility = View.INVISIBLE; return }
        val cueChanged = cue != nextCue
        cue = nextCue
        card.visibility = View.VISIBLE
        placeCard()
        // A new sprite URL drops the old bitmap and cancels its load; dontTransform and the
        // original size keep bitmap pixels aligned with the cue's crop coordinates.
        if (spriteUrl != nextCue.imageUrl) {
            image.setImageDrawable(null)
            sprite = null
            target?.let(images::clear)
            spriteUrl = nextCue.imageUrl
            val nextTarget = object : CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (target !== this) return
                    sprite = resource
                    // Outside a drag the bitmap is kept for the next show instead of being drawn.
                    if (scrubbing) render()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    if (target !== this) return
                    sprite = null
                    image.setImageDrawable(null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    if (target !== this) return
                    failedUrl = nextCue.imageUrl
                    card.visibility = View.INVISIBLE
                }
            }
            target = nextTarget
            images.asBitmap().load(nextCue.imageUrl).dontTransform().into(nextTarget)
        } else if (cueChanged || image.drawable == null) {
            render()
        }
    }

    private fun render() {
        if (!enabled || !scrubbing || !playerView.isControllerFullyVisible) { dismiss(); return }
        val currentCue = cue ?: return
        val spriteBitmap = sprite ?: return
        val crop = currentCue.crop
        if (crop == null) {
            image.setImageBitmap(spriteBitmap)
        } else if (
            crop.x <= spriteBitmap.width - crop.width &&
            crop.y <= spriteBitmap.height - crop.height
        ) {
            image.setImageBitmap(
                Bitmap.createBitmap(spriteBitmap, crop.x, crop.y, crop.width, crop.height),
            )
        } else {
            image.setImageDrawable(null)
            card.visibility = View.INVISIBLE
        }
    }

    private fun placeCard() {
        // Before the first layout the width is 0, so positioning is retried on the next frame
        // while the drag continues.
        if (card.width == 0) { card.post { if (scrubbing) placeCard() }; return }
        val player = playerView.player
        val duration = player?.duration ?: C.TIME_UNSET
        // C.TIME_UNSET is negative, so an unknown or zero duration hides the card because progress
        // cannot be computed.
        if (duration <= 0L) {
            card.visibility = View.INVISIBLE
            return
        }
        // Project against the thumb travel, inset by the scrubber padding on
        // each side of the time bar.
        val scrubberBounds = Rect(0, 0, timeBar.width, timeBar.height)
        host.offsetDescendantRectToMyCoords(timeBar, scrubberBounds)
        val density = activity.resources.displayMetrics.density
        val scrubberPadding = 9f * density
        val travelStart = scrubberBounds.left + scrubberPadding
        val travelWidth = scrubberBounds.width() - 2 * scrubberPadding
        // Example: at 30,000 of 120,000 ms progress is 0.25; a 1000-pixel bar at left 100 with
        // density 2 has travel from 118 over 964 pixels, so the thumb is at 359.
        val progress = (position.toDouble() / duration).coerceIn(0.0, 1.0)
        val thumbCenter = travelStart + travelWidth * progress
        val margin = 16f * density
        card.translationX = (thumbCenter.toFloat() - card.width / 2f)
            .coerceIn(margin, (host.width - card.width - margin).coerceAtLeast(margin))
        // Sits 12 dp above the bar but never closer to the top than the margin.
        card.translationY = (scrubberBounds.top - card.height - 12f * density)
            .coerceAtLeast(margin)
    }

    fun clear() {
        // A drag under way goes on with the next source; dismiss() is what ends it.
        manifestJob?.cancel(); manifestJob = null
        // The scrubbing flag is left as it is here.
        sourceUrl = null; manifest = null; cue = null
        card.visibility = View.INVISIBLE; image.setImageDrawable(null)
        image.setBackgroundColor(PREVIEW_BACKGROUND)
        sprite = null
        val oldTarget = target
        // target is nulled before Glide clears it, so the old target's onLoadCleared fails its
        // identity check and does nothing.
        target = null
        oldTarget?.let(images::clear)
        // Resetting failedUrl lets a new source retry a sprite URL that failed before.
        spriteUrl = null; failedUrl = null
    }

    /**
     * Reads chunks of at most 8 KiB, each capped by the remaining room, until reaching the limit
     * or end of stream, so no more than limit bytes are buffered.
     */
    private fun BufferedSource.readByteArrayUpTo(limit: Int): ByteArray {
        val output = Buffer()
        while (output.size < limit &&
            read(output, minOf(8_192L, limit - output.size)) != -1L
        ) {
            // Keep consuming through one byte beyond the cap so callers can
            // distinguish an allowed manifest from an oversized one.
        }
        return output.readByteArray()
    }

    private companion object {
        const val PREVIEW_BACKGROUND = 0xFF151821.toInt()
        /**
         * 2 MiB cap on the downloaded manifest.
         */
        const val MAX_VTT_BYTES = 2 * 1024 * 1024
    }
}
