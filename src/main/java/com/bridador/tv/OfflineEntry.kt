/*
 * Derives a downloaded title's status from its main Media3 download plus its subtitle and preview
 * downloads. The extra downloads are checked against title.assetIds.
 */
package com.bridador.tv

import androidx.media3.exoplayer.offline.Download

internal data class OfflineEntry(
    val title: OfflineTitle,
    val download: Download,
    val subtitles: List<Download>,
    val previews: List<Download> = emptyList(),
) {
    private val assets get() = subtitles + previews
    /**
     * Complete needs one finished asset download per asset id; two ids with one finished asset is
     * not complete.
     */
    val complete get() = download.state == Download.STATE_COMPLETED &&
        assets.size == title.assetIds.size && assets.all { it.state == Download.STATE_COMPLETED }
    /**
     * A finished main download with missing asset downloads also counts as failed.
     */
    val failed get() = download.state == Download.STATE_FAILED ||
        assets.any { it.state == Download.STATE_FAILED } ||
        (download.state == Download.STATE_COMPLETED && assets.size != title.assetIds.size)
    /**
     * Any nonzero stop reason on any download marks the entry paused.
     */
    val paused get() = download.stopReason != 0 || assets.any { it.stopReason != 0 }
    val removing get() = download.state == Download.STATE_REMOVING || download.state == Download.STATE_RESTARTING
    val bytes get() = download.bytesDownloaded + assets.sumOf { it.bytesDownloaded }
}
