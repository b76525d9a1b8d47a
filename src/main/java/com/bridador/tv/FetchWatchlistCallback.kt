/*
 * Adapts a bookmark toggle into a coroutine: each call launches fetchWatchlist in the activity's
 * lifecycleScope, so the work stops when the activity is destroyed, and done later receives the
 * resulting saved state.
 */
package com.bridador.tv

import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class FetchWatchlistCallback(
    private val activity: MainActivity,
    private val page: DetailPage,
    private val type: String,
    private val titleId: String,
    private val bookmarkId: Ref.ObjectRef<String?>
) : (Boolean, (Boolean) -> Unit) -> Unit {
    override fun invoke(add: Boolean, done: (Boolean) -> Unit) {
        activity.lifecycleScope.launch {
            fetchWatchlist(activity, page, done, add, type, titleId, bookmarkId)
        }
    }
}
