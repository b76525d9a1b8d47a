/*
 * Loads one page of magazine articles related to the title, starting at offset, and appends it to
 * the shared titleMagazine holder. The holder is shared with the next-page and retry callbacks, so
 * each call extends what earlier calls loaded.
 */
package com.bridador.tv

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import org.json.JSONObject

internal fun fetchMagazine(
    scope: CoroutineScope,
    page: DetailPage,
    activity: MainActivity,
    item: JSONObject,
    offset: Int,
    titleMagazine: Ref.ObjectRef<TitleMagazinePage>,
    openArticle: (HttpUrl) -> Unit
) {
    scope.launch {
        page.magazineLoading()
        val result = runCatching {
            activity.magazineRepository.relatedToTitle(item.optString("id"), activity.isSeries(item), offset)
        }
        ensureActive()
        // The request can finish after another detail page is shown, and only the page still shown
        // may be updated.
        if (activity.currentDetail !== page) return@launch
        result.onSuccess { next ->
            val merged = titleMagazine.element.articles + next.articles
            // Keep only the first article for each id, in order.
            val seen = HashSet<String>()
            // For example, stored ids a,b plus fetched ids a,c give a,b,c, and every other field
            // comes from next.
            titleMagazine.element = next.copy(articles = merged.filter { seen.add(it.id) })
            page.titleMagazine(
                titleMagazine.element,
                ShowDetailFetchMagazineCallback(scope, page, activity, item, titleMagazine, openArticle),
                openArticle,
            )
        }
        // A failed first page (offset 0) shows nothing, while a later page offers a retry at the
        // same offset.
        result.onFailure { if (offset > 0) page.magazineRetry(ShowDetailFetchMagazineRetry(offset, scope, page, activity, item, titleMagazine, openArticle)) }
    }
}
