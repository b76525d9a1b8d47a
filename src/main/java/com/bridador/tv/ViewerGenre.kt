/*
 * Holds one genre name and its share of the viewer's watching.
 */
package com.bridador.tv

internal data class ViewerGenre(
    val name: String,
    val percentage: Double,
)
