/*
 * A plain value holder. key is computed on every read; for example, kind "series" with id "7"
 * gives "series:7".
 */
package com.bridador.tv

/** One featured title of the launcher row; [key] tells a movie and a series with one id apart. */
data class HomeChannelCard(val id: String, val kind: String, val title: String, val poster: String) {
    val key get() = "$kind:$id"
}
