/*
 * Records a reaction of the given kind on a detail page. Without a non-blank session token it
 * shows a long sign-in toast. Otherwise it marks the page's reactions as loading and sends the
 * reaction in the background.
 */
package com.bridador.tv

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ShowDetailKindHandler(
    private val activity: MainActivity,
    private val page: DetailPage,
    private val path: String,
) : (String) -> Unit {
    override fun invoke(kind: String) {
        val token = AuthSession(activity).current()?.token
        // isNullOrBlank covers both the case with no current session and the case where the
        // session holds an empty token.
        if (token.isNullOrBlank()) {
            Toast.makeText(activity, "برای ثبت رأی ابتدا وارد حساب شوید.", Toast.LENGTH_LONG).show()
        } else {
            page.reactionLoading(true)
            // The request runs under the detail page's extras job so it is cancelled with the page.
            activity.detailExtras?.let { job ->
                activity.lifecycleScope.launch(job) {
                    sendReaction(activity, page, path, kind, token)
                }
            }
        }
    }
}
