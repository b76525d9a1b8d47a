/*
 * Bundles one linear ad's media URL and type, nullable skip offset and duration, impression, error
 * and tracking lists, plus an optional icon and progress tracking.
 */
package com.bridador.tv

internal data class VastLinear(
    val mediaUrl: String,
    val mediaType: String,
    val skipOffsetMs: Long?,
    val durationMs: Long?,
    val impressions: List<String>,
    val errors: List<String>,
    val tracking: Map<String, List<String>>,
    val icon: VastIcon? = null,
    val progressTracking: List<VastProgressTracking> = emptyList(),
)
