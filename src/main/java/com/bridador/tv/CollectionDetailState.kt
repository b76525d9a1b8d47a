/*
 * Mutable holder for a collection screen's focused item id and its title filters.
 */
package com.bridador.tv

class CollectionDetailState(
    var focusId: String? = null,
    var filters: CollectionTitleFilters = CollectionTitleFilters()
)
