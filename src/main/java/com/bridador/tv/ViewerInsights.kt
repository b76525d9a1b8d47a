/*
 * Holds the parsed persona, null when insights are empty, and formats numbers to one decimal
 * place.
 */
package com.bridador.tv

import java.util.Locale

internal data class ViewerInsights(val persona: ViewerPersona?)

fun percent(value: Double): String = RailCaption.fa("%.1f".format(Locale.ROOT, value))
