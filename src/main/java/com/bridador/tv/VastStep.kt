/*
 * Models the result of reading one VAST response: a playable linear ad, a wrapper pointing to
 * another tag with its own tracking, or nothing.
 */
package com.bridador.tv

internal sealed class VastStep {
    data class Linear(val ad: VastLinear) : VastStep()
    data class Wrapper(
        val tagUri: String,
        val impressions: List<String>,
        val errors: List<String>,
        val tracking: Map<String, List<String>>,
        val progressTracking: List<VastProgressTracking> = emptyList(),
    ) : VastStep()
    data object Empty : VastStep()
}
