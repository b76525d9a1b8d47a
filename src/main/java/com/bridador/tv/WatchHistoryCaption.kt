package com.bridador.tv

/**
 * The resume caption under a Continue-Watching card: "watched" when complete, otherwise the
 * progress percentage with the remaining time, or the percentage alone, or nothing.
 */
object WatchHistoryCaption {

    fun label(progress: Int, remainingSeconds: Int, watchedSeconds: Int, complete: Boolean): String {
        if (complete) return "تماشا شده"
        // Capped at 99 so an unfinished title never reads 100%; negative progress shows as 0.
        val p = progress.coerceIn(0, 99)
        return when {
            remainingSeconds > 0 -> "${RailCaption.fa(p)}٪  •  ${clock(remainingSeconds)} مانده"
            watchedSeconds > 0 -> "${RailCaption.fa(p)}٪"
            else -> ""
        }
    }

    /** A Persian wall-clock duration ("۱:۰۵" / "۴۲ دقیقه") from raw seconds. */
    fun clock(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        // Seconds are dropped: 3900 gives ۱:۰۵, and 59 gives ۰ دقیقه.
        return if (h > 0) "${RailCaption.fa(h)}:${RailCaption.fa(m).padStart(2, '۰')}"
        else "${RailCaption.fa(m)} دقیقه"
    }
}
