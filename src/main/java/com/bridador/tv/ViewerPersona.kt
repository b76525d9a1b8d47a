/*
 * Holds one account's viewing-taste summary and renders it as a plain-text share message: title,
 * headline, 30-day title count, top genres, movie/series split, a source note, then an install
 * prompt and link.
 */
package com.bridador.tv

// A summary of one account's viewing taste.
internal data class ViewerPersona(
    val title: String,
    val subtitle: String,
    val narrative: String,
    val style: String,
    val movieRatio: Double,
    val seriesRatio: Double,
    val distinctTitles: Int,
    val genres: List<ViewerGenre>,
    val topTitles: List<ViewerTitle>,
) {
    // Line that leads the outgoing share text.
    val headline: String get() = ViewerTasteCopy.HEADLINE

    // Plain-text body for sharing, ending with an install link.
    fun shareText(): String = buildString {
        appendLine("سینمای من در نمایش 🎬")
        appendLine()
        appendLine(headline)
        appendLine()
        appendLine("${RailCaption.fa(distinctTitles)} عنوان در ۳۰ روز")
        if (genres.isNotEmpty()) {
            // take(3) caps the genre line at three names, so five genres print only the first
            // three; the guard skips the line when none exist.
            append(genres.take(3).joinToString(" · ") { it.name })
            appendLine()
        }
        appendLine()
        append("فیلم ${percent(movieRatio)}٪ · سریال ${percent(seriesRatio)}٪")
        appendLine()
        appendLine("بر اساس تماشای این حساب در ۳۰ روز گذشته")
        appendLine()
        append("نمایش رو نصب کن و کارت سینمای خودت رو بساز:")
        appendLine()
        // No newline follows, so the text ends exactly at the link.
        append("https://www.cinema-app.example/application?utm_source=cinema_card&utm_medium=share")
    }
}
