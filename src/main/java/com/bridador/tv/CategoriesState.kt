package com.bridador.tv

/** The categories list with its focus, scroll position and offset. */
class CategoriesState(
    var items: List<BrowseCategory>? = null,
    var focusId: String? = null,
    var firstVisible: Int = 0,
    var offset: Int = 0,
)
