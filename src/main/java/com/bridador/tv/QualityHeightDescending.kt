/*
 * Orders track choices by video height, tallest first.
 */
package com.bridador.tv

import androidx.media3.common.Tracks

class QualityHeightDescending : Comparator<Pair<Tracks.Group, Int>> {
    /**
     * The arguments are swapped in compareValues, so 1080 sorts before 720.
     */
    override fun compare(o: Pair<Tracks.Group, Int>, o1: Pair<Tracks.Group, Int>): Int =
        compareValues(
            o1.first.getTrackFormat(o1.second).height,
            o.first.getTrackFormat(o.second).height
        )
}
