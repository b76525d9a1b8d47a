/*
 * Adapts fetchMagazine to a one-argument callback. The detail page's context is captured when the
 * object is built, and each call reruns fetchMagazine with the given offset and those captured
 * values.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import org.json.JSONObject

internal class ShowDetailFetchMagazineCallback(
    private val scope: CoroutineScope,
    private val page: DetailPage,
    private val activity: MainActivity,
    private val item: JSONObject,
    private val titleMagazine: Ref.ObjectRef<TitleMagazinePage>,
    private val openArticle: (HttpUrl) -> Unit,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        fetchMagazine(scope, page, activity, item, offset, titleMagazine, openArticle)
    }
}
