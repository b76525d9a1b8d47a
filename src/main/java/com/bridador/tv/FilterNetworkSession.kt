/*
 * Reapplies filters to a catalog session by one of three routes. Remote sessions restart a remote
 * query at page 1 with no prior items. Other non-genre kinds go through update. Genre sessions
 * filter their two sides and merge the results.
 */
package com.bridador.tv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun CatalogRepository.filterNetworkSession(
    session: CatalogSession,
    filters: CatalogFilters,
): CatalogSession = if (session.remote) {
    remote(session.kind, filters, null, 1, emptyList(), session.categoryId)
} else if (session.kind != "genre") {
    update(session, filters, false)
} else {
    val sides = sides(session)
    // If either side throws, coroutineScope cancels the other and rethrows.
    coroutineScope {
        // Genre pages load the movie and series sides in parallel and merge them.
        val movies = async {
            apply(sides.first, filters, session.genres, true)
        }
        val series = async {
            apply(sides.second, filters, session.genres, true)
        }
        merge(movies.await(), series.await())
    }
}
