package com.bridador.tv

/** A magazine category; a null id is "all articles". */
data class MagazineTopic(val id: String?, val name: String)
