/*
 * Runs Media3 background downloads as a foreground service, using the download manager held by
 * OfflineDownloads. It shows a progress notification that opens MainActivity's downloads screen,
 * and the platform scheduler restarts it once download requirements are met again.
 */
package com.bridador.tv

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler

/**
 * The notification refreshes every 1000 ms; the final 0 means the channel has no description
 * resource.
 */
class MediaDownloadService : DownloadService(
    NOTIFICATION_ID,
    1000L,
    CHANNEL_ID,
    R.string.download_channel,
    0
) {
    override fun getDownloadManager(): DownloadManager {
        return OfflineDownloads.get(this).manager
    }

    override fun getScheduler(): Scheduler {
        // 4602 is the scheduler job id, distinct from NOTIFICATION_ID 4601.
        return PlatformScheduler(this, 4602)
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        val intent = Intent(this, MainActivity::class.java)
            .putExtra("navigation", "downloads")
        // NOTIFICATION_ID doubles as the request code, and FLAG_UPDATE_CURRENT refreshes the extra
        // on a matching existing PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return DownloadNotificationHelper(this, CHANNEL_ID).buildProgressNotification(
            this,
            android.R.drawable.stat_sys_download,
            pendingIntent,
            "دانلودهای نمایش",
            downloads,
            notMetRequirements
        )
    }

    private companion object {
        const val NOTIFICATION_ID = 4601
        const val CHANNEL_ID = "media-downloads"
    }
}
