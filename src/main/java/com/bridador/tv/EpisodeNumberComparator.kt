/*
 * Orders episodes by ascending number, comparing only the number field through compareValues.
 */
package com.bridador.tv

private class EpisodeNumberComparator : Comparator<PlayerEpisode> {
    override fun compare(first: PlayerEpisode, second: PlayerEpisode): Int {
        return compareValues(first.number, second.number)
    }
}
