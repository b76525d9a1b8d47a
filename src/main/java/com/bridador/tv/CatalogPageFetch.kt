/*
 * Loads a catalogue page through the page's repository, stores the result as the page's session,
 * renders it and then checks whether to load more. A failure is logged. With an existing session,
 * a failed load-more shows a retry row in the footer. Any other failure replaces the grid with a
 * full retry panel.
 */
package com.bridador.tv

import android.view.View
import android.view.ViewGroup
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.fetchCatalog(page: CatalogPage, more: Boolean, previous: CatalogSession?) {
    try {
        // Paging needs a prior session. With a session but no paging, the current filters are
        // applied to it. Without a session the catalogue is opened fresh.
        val result = when {
            more && previous != null -> page.repository.more(previous)
            previous != null -> page.repository.filter(previous, page.state.filters)
            else -> page.repository.open(
                kind = page.kind,
                filters = page.state.filters,
                genreName = page.initialGenre,
                categoryId = page.categoryId
            )
        }
        // A coroutine cancelled while the request ran stops here, before it can overwrite state or
        // views.
        ensureActive()
        // Resolve the requested genre name to the catalogue's own option id.
        page.initialGenre?.let { genre ->
            if (previous == null) result.genres.firstOrNull { it.name.trim() == genre.trim() }
                ?.let { option -> page.state.filters = page.state.filters.copy(genre = option.id) }
        }
        page.state.session = result
        page.state.focusId = null
        page.render(result)
        // Appended pages keep the scroll position, while new or refiltered results start at the
        // top.
        if (!more) page.manager.scrollToPosition(0)
        // The near-end check is posted rather than run inline, so one page that does not fill the
        // grid can trigger the next.
        page.grid.post { page.loadIfNearEnd() }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not shown as a network error.
        throw error
    } catch (error: Exception) {
        // Log the full cause while keeping the visible Persian message human-readable.
        AppDiagnostics.error(page.activity, "Catalog", "Request failed: kind=${page.kind} more=$more", error)
        page.count.text = "دریافت فهرست انجام نشد"
        page.summary.text = NetworkErrors.message(error)
        val retry: () -> Unit = FetchRetry(error, page, more)
        // A failed load-more keeps the items already shown.
        if (more && page.state.session != null) {
            page.footer.apply {
                removeAllViews(); visibility = View.VISIBLE
                addView(page.ui.text("ادامه فهرست دریافت نشد", 12f, page.ui.muted), page.ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
                addView(page.ui.action("تلاش دوباره", "grid", true, retry), page.ui.lp(156, 34))
            }
        } else {
            page.footer.visibility = View.GONE
            page.grid.visibility = View.INVISIBLE
            page.status.apply {
                visibility = View.VISIBLE
                removeAllViews()
                addView(page.ui.text("${page.noun}\u200cها در دسترس نیست", 19f, bold = true))
                addView(page.ui.text(
                    NetworkErrors.message(error),
                    13f,
                    page.ui.muted
                ), page.ui.lp(-1, -2).apply { topMargin = page.ui.dp(12) })
                addView(page.ui.action("تلاش دوباره", "grid", true, retry), page.ui.lp(156, 40).apply { topMargin = page.ui.dp(16) })
            }
        }
    }
}
