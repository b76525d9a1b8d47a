/*
 * Holds mutable list-browsing state, defaulting to the "public" tab, empty query, "newest" sort
 * and page 1.
 */
package com.bridador.tv

data class UserListsState(
    var tab: String = "public",
    var query: String = "",
    var sort: String = "newest",
    var page: Int = 1,
    var listId: String? = null,
    var creator: String? = null,
    var focusId: String? = null,
)
