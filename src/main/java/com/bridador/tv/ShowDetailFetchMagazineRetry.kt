/*
 * Pairs a fixed offset with the detail page's context, so a no-argument action such as a retry can
 * repeat fetchMagazine for that same offset. Each invoke reissues the identical request.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import org.json.JSONObject

internal class ShowDetailFetchMagazineRetry(
    private val offset: Int,
    private val scope: CoroutineScope,
    private val page: DetailPage,
    private val activity: MainActivity,
    private val item: JSONObject,
    private val titleMagazine: Ref.ObjectRef<TitleMagazinePage>,
    private val openArticle: (HttpUrl) -> Unit,
) : () -> Unit {
    override fun invoke() {
        fetchMagazine(scope, page, activity, item, offset, titleMagazine, openArticle)
    }
}
