/*
 * Builds the continue-watching list by passing ContinueWatching.load a local guest-history source
 * and a paged account source. The local path walks guest rows and fetches movie or series data for
 * any row lacking a card. It saves the enriched row back and returns up to eight captioned cards
 * with progress figures.
 */
package com.bridador.tv

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class ContinueWatchingRepository(context: Context) {
  private val api = Api(context)
  private val guest = GuestWatchHistory(context)

  /**
   * When AccountPayload.titles returns null, the page lambda throws instead of yielding an empty
   * page.
   */
  suspend fun load(token: String?): List<JSONObject> = ContinueWatching.load(
    token,
    { local() },
    { page, authToken ->
      AccountPayload.titles(api.get("account/watch-history?page=$page", authToken))
        ?: error("Invalid watch history")
    }
  )

  private suspend fun local(): List<JSONObject> {
    val rows = mutableListOf<JSONObject>()
    val series = mutableMapOf<String, JSONObject>()
    for ((key, item) in guest.rows()) {
      coroutineContext.ensureActive()
      // Only added rows count toward the limit of eight, so skipped rows do not use it up.
      if (rows.size == 8) break
      try {
        var position = item.optLong("position_ms").takeIf { it > 0 } ?: continue
        // A missing duration becomes 0 here and is later filled in from the card.
        var duration = item.optLong("duration_ms").takeIf { it > 0 } ?: 0L
        // The early eligibility check runs only when a stored duration exists.
        if (duration > 0 && !ContinueWatching.eligible(position, duration)) continue
        var card = item.optJSONObject("card")
        if (card == null) {
          val movieId = ContinueWatching.movieId(key)
          card = if (movieId != null) {
            val movie = api.get("movies/$movieId")
            JSONObject((movie.optJSONObject("data") ?: movie).toString()).put("type", "movie").put("id", movieId)
          } else {
            val route = PlayerEpisodeRoute.parse(key) ?: continue
            // Caches series bodies per call, so several episodes of one series share one fetch.
            val response = series.getOrPut(route.seriesId) {
              val body = api.get(route.seriesPath)
              body.optJSONObject("data") ?: body
            }
            val season = response.optJSONArray("seasons")?.objects()
              ?.firstOrNull { it.optInt("season_number") == route.season } ?: continue
            val episode = season.optJSONArray("episodes")?.objects()
              ?.firstOrNull { it.optInt("episode_number") == route.episode } ?: continue
            JSONObject(episode.toString())
              .put("type", "episode")
              .put("series_id", route.seriesId)
              .put("series_name", response.optString("name"))
              .put("season_number", route.season)
              .put("episode_number", route.episode)
              .put("image", response.optString("image_poster"))
          }
          item.put("card", card)
        }
        // The card's duration is in seconds, so 1500 becomes 1,500,000 ms.
        if (duration <= 0) duration = card.optLong("duration") * 1_000
        item.put("duration_ms", duration)
        // Saves before the final eligibility check, so a fetched card is reused on the next load
        // even if this row is dropped.
        guest.save(key, item)
        if (!ContinueWatching.eligible(position, duration)) continue
        rows.add(
          ContinueWatching.caption(
            JSONObject(card.toString())
              .put("progress", (position.toDouble() / duration * 100).toInt())
              .put("watched_seconds", position / 1_000)
              .put("remaining_seconds", ((duration - position) / 1_000).coerceAtLeast(0))
          )
        )
      } catch (error: CancellationException) {
        // Cancellation is rethrown. Any other failure silently skips the row.
        throw error
      } catch (_: Exception) {
      }
    }
    return rows
  }
}
