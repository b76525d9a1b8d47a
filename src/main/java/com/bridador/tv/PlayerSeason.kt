/*
 * A season number with its episodes, as built by playerSeasons.
 */
package com.bridador.tv

data class PlayerSeason(val number: Int, val episodes: List<PlayerEpisode>)
