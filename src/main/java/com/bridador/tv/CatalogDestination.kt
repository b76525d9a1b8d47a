package com.bridador.tv

/** Where a site link leads: the movies or series catalogue with these filters. */
data class CatalogDestination(val kind: String, val filters: CatalogFilters)
