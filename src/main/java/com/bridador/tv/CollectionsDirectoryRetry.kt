package com.bridador.tv


// بازامتحان فهرست مجموعه‌ها با همان مبدأ و عبارت جستجو.
internal class CollectionsDirectoryRetry(
    private val activity: MainActivity,
    private val origin: () -> Unit,
    private val searchTerm: String,
) : Function0<Unit>
{
    /**
     * The captured search term makes a retry repeat the same filtered list.
     */
    override fun invoke() { activity.collectionsDirectory(origin, searchTerm) }
}
