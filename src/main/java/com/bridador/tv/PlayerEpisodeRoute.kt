package com.bridador.tv

/**
 * An episode play-links key. The full key must match, not only the `series/`
 * prefix, for a key to be treated as an episode route.
 */
data class PlayerEpisodeRoute(val seriesId: String, val season: Int, val episode: Int) {
    val seriesPath: String get() = "series/$seriesId"

    fun playPath(season: Int, episode: Int): String =
        "$seriesPath/seasons/$season/episodes/$episode/play-links"

    companion object {
        fun parse(key: String): PlayerEpisodeRoute? {
            // Each number must be positive with no leading zero. Digits too large for an Int pass
            // the pattern but make toIntOrNull fail, so parse returns null. The series id stays
            // text.
            val match = Regex(
                "^series/([1-9][0-9]*)/seasons/([1-9][0-9]*)/episodes/([1-9][0-9]*)/play-links$"
            ).matchEntire(key) ?: return null
            return PlayerEpisodeRoute(
                match.groupValues[1],
                match.groupValues[2].toIntOrNull() ?: return null,
                match.groupValues[3].toIntOrNull() ?: return null
            )
        }
    }
}
