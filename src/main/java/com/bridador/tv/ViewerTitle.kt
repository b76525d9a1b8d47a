package com.bridador.tv

/** A viewer's title. [id] is the server movie/episode row id (0 when unknown). */
data class ViewerTitle(val name: String, val series: Boolean, val minutes: Int, val id: Long = 0, val poster: String = "")
