package com.bridador.tv

/**
 * Everything the viewing-gate sheet needs: the gate plus the full profile catalog and the
 * rating choices.
 */
data class ViewingCatalog(
    val gate: ViewingGate,
    val profiles: List<ViewingProfileOption>,
    val ages: List<Pair<String, String>>
)
