/*
 * Keeps the app's preview channel on the TV launcher in step with the home sliders. schedule
 * registers a periodic JobScheduler job and can add a one-off run. refresh downloads the sliders
 * and passes them to publish. publish creates the channel on first use and stores its id in shared
 * preferences, then replaces every preview program of the channel with the current cards. All
 * paths do nothing below API 26, where TvContract preview channels do not exist.
 */
package com.bridador.tv

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The app's row of featured titles on the Android TV home screen, refreshed by HomeChannelJob. */
object HomeChannel {
    private const val JOB_ID = 4603
    private const val CHANNEL = "home_channel_id"

    /** Schedules the periodic refresh; [now] also asks for one run as soon as the network allows. */
    fun schedule(context: Context, now: Boolean) {
        // Preview channels need API 26, so older devices schedule nothing.
        if (Build.VERSION.SDK_INT < 26) return
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val service = ComponentName(context, HomeChannelJob::class.java)
        // The periodic job is scheduled only when no job with this id is pending. Repeated calls
        // therefore keep the existing six-hour job instead of replacing it.
        if (scheduler.getPendingJob(JOB_ID) == null) scheduler.schedule(JobInfo.Builder(JOB_ID, service)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(TimeUnit.HOURS.toMillis(6)).build())
        // The one-off run uses JOB_ID + 1 so it never replaces the periodic job. Scheduling it
        // again replaces an earlier one-off that is still pending.
        if (now) scheduler.schedule(JobInfo.Builder(JOB_ID + 1, service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
    }

    /** Fetches the home sliders (with the token only for a restricted profile) and publishes them. */
    suspend fun refresh(context: Context) {
        val session = AuthSession(context)
        // The token is sent only for a restricted profile; in every other case the sliders are
        // requested with a null token.
        val token = session.current()?.token?.takeIf { session.profileRestricted() }
        // The request runs on the IO dispatcher. A missing data array becomes an empty list, which
        // is still passed on to publish.
        val data = withContext(Dispatchers.IO) { Api(context).get("sliders?profile=homepage", token) }.optJSONArray("data")
        publish(context, data?.objects().orEmpty())
    }

    /** Replaces the row's programs with the sliders' cards; throws when the launcher refuses. */
    suspend fun publish(context: Context, sliders: List<JSONObject>) {
        // Checked again here because publish is also called directly, not only through refresh.
        if (Build.VERSION.SDK_INT < 26) return
        val cards = HomeChannelContent.cards(sliders)
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val prefs = context.getSharedPreferences("bridador", Context.MODE_PRIVATE)
            // -1 means no channel has been created yet.
            var channelId = prefs.getLong(CHANNEL, -1L)
            if (channelId < 0) {
                val channel = ContentValues().apply {
                    put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
                    put(TvContract.Channels.COLUMN_DISPLAY_NAME, "نمایش")
                    put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, Intent(context, MainActivity::class.java).toUri(Intent.URI_INTENT_SCHEME))
                }
                // parseId reads the new row id from the returned URI. A null insert throws before
                // anything is stored.
                channelId = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, channel) ?: error("Channel not created"))
                // Stored right after creation, so later calls reuse this channel instead of adding
                // another one.
                prefs.edit().putLong(CHANNEL, channelId).apply()
                // The logo upload is best-effort: runCatching swallows any failure, so the channel
                // still receives its programs.
                runCatching {
                    resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use {
                        BitmapFactory.decodeResource(context.resources, R.drawable.bridador_icon)
                            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
                // Requested only once, when the channel is first created.
                TvContract.requestChannelBrowsable(context, channelId)
            }
            // Every program of the channel is deleted first, so afterwards the row holds exactly
            // the cards inserted below.
            resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null)
            // An insert that returns null throws and stops the loop. Programs inserted before that
            // point stay in place.
            for (card in cards) resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, ContentValues().apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
                // Any kind other than "series" is published as a movie.
                put(TvContract.PreviewPrograms.COLUMN_TYPE, if (card.kind == "series") TvContract.PreviewPrograms.TYPE_TV_SERIES else TvContract.PreviewPrograms.TYPE_MOVIE)
                put(TvContract.PreviewPrograms.COLUMN_TITLE, card.title)
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, card.poster)
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, Uri.parse("bridador://title/${card.kind}/${card.id}").toString())
                // The card's kind:id key is used as the provider id, so programs with the same id
                // but different kinds stay separate.
                put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, card.key)
            }) ?: error("Program not added")
        }
    }
}
