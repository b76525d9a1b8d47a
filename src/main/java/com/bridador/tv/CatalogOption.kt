package com.bridador.tv

/** A genre or country choice; an empty id means "all". */
data class CatalogOption(val id: String, val name: String)
