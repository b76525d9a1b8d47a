/*
 * Function object that reruns fetchRelated with the same scope, page, activity and path on each
 * call.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope

internal class FetchRelatedCallback(
    private val scope: CoroutineScope,
    private val page: DetailPage,
    private val activity: MainActivity,
    private val path: String
) : () -> Unit {
    override fun invoke() {
        fetchRelated(scope, page, activity, path)
    }
}
