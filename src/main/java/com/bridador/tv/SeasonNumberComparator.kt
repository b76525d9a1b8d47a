/*
 * Orders seasons by ascending number using compareValues on the number field.
 */
package com.bridador.tv

private class SeasonNumberComparator : Comparator<PlayerSeason> {
    override fun compare(first: PlayerSeason, second: PlayerSeason): Int {
        return compareValues(first.number, second.number)
    }
}
