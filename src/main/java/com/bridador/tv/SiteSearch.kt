package com.bridador.tv

/** Pure rules for site search input and result rails. */
object SiteSearch {
    /** Debounce interval that avoids a request while each character is still being typed. */
    const val liveDelayMs = 300L
    /** Minimum trimmed query length before searching. */
    const val minimum = 2
    /** Maximum items shown in each result rail. */
    const val rail = 12

    /** Trims the query and caps it at 80 characters. */
    fun term(query: String): String = query.trim().take(80)

    /** True once the trimmed query reaches the minimum length. */
    fun ready(query: String): Boolean = term(query).length >= minimum

    /** True when both inputs reduce to the same term. */
    fun unchanged(current: String, typed: String): Boolean = term(current) == term(typed)

    /** First [rail] items for a preview row. */
    fun <T> preview(items: List<T>): List<T> = items.take(rail)

    /** Headings for non-empty result groups, collections first. */
    fun headings(
        movies: Int,
        series: Int,
        artists: Int,
        collections: Int = 0
    ): List<String> = listOfNotNull(
        "collections".takeIf { collections > 0 },
        "movies".takeIf { movies > 0 },
        "series".takeIf { series > 0 },
        "artists".takeIf { artists > 0 }
    )

    /** Whether the artists list has more to show. */
    fun artistsContinue(count: Int, hasNextPage: Boolean): Boolean =
        hasNextPage || count > rail

    /** Whether the catalog has more than one rail of results. */
    fun catalogContinues(total: Int, loaded: Int): Boolean =
        total > rail || loaded > rail
}
