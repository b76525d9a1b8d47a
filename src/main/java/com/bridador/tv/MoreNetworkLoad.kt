/*
 * Picks how to fetch the next page of a catalog session: local genre sessions split into movie and
 * series halves that page concurrently, other local sessions go through update, and remote
 * sessions request the following page.
 */
package com.bridador.tv

import kotlinx.coroutines.coroutineScope

suspend fun moreNetworkLoad(repository: CatalogRepository, session: CatalogSession) =
    if (!session.remote && session.kind == "genre") {
        // A local genre session pages its movie and series halves in parallel and merges them
        val (movies, series) = repository.sides(session)
        coroutineScope {
            moreNetworkMerge(repository, session, movies, series)
        }
    } else if (!session.remote) {
        repository.update(session, null, true)
    } else {
        // A remote session with nothing left is returned as is, so no request is made past the
        // last page.
        if (session.hasMore) {
            repository.remote(
                session.kind,
                session.filters,
                session.genreName,
                session.page + 1,
                session.items,
                session.categoryId
            )
        } else {
            session
        }
    }
