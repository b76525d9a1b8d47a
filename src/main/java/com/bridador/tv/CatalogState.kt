package com.bridador.tv

/**
 * The filters and current [session] of the catalogue screen, with its scroll
 * position and focused item. [session] is null before the first request.
 */
data class CatalogState(
    var filters: CatalogFilters = CatalogFilters(),
    var session: CatalogSession? = null,
    var firstVisible: Int = 0,
    var focusId: String? = null,
)
