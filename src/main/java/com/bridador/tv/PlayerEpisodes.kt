/*
 * Turns a seasons JSON response into sorted season and episode lists, and finds the next playable
 * episode after a given route. The seasons array is read from a "data" object when present,
 * otherwise from the response root; for a duplicated number, the first entry wins.
 */
package com.bridador.tv

import org.json.JSONObject

/**
 * Reads the season list, keeping positive season and episode numbers only,
 * dropping duplicate numbers and sorting both levels by number.
 */
fun playerSeasons(response: JSONObject): List<PlayerSeason> =
    (response.optJSONObject("data") ?: response).optJSONArray("seasons")
        ?.objects()
        .orEmpty()
        .mapNotNull { season ->
            season.optInt("season_number").takeIf { it > 0 }?.let { number ->
                PlayerSeason(
                    number,
                    season.optJSONArray("episodes")
                        ?.objects()
                        .orEmpty()
                        .mapNotNull { episode ->
                            episode.optInt("episode_number").takeIf { episodeNumber ->
                                episodeNumber > 0
                            }?.let { episodeNumber ->
                                PlayerEpisode(
                                    episodeNumber,
                                    episode.optBoolean("can_play_online")
                                )
                            }
                        }
                        .distinctBy { it.number }
                        .sortedBy { it.number }
                )
            }
        }
        .distinctBy { it.number }
        .sortedBy { it.number }

/**
 * Looks only in the route's season for episode number plus one, so a missing, unplayable or
 * next-season episode gives null; for example, season 2 episode 5 finds only season 2 episode 6.
 */
fun nextPlayerEpisode(
    seasons: List<PlayerSeason>,
    current: PlayerEpisodeRoute
): PlayerEpisode? = seasons.find { it.number == current.season }
    ?.episodes
    ?.find { it.number == current.episode + 1 && it.playable }
