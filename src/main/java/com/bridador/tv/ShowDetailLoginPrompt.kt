/*
 * Sends the user from a detail page to login. It leaves the current page, shows the login screen,
 * and registers a LoginPage whose completion reopens the same item with its original return
 * action.
 */
package com.bridador.tv

import androidx.lifecycle.lifecycleScope
import org.json.JSONObject

internal class ShowDetailLoginPrompt(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        activity.leavePage()
        activity.displayScreen("login")
        val page =
            LoginPage(
                activity,
                activity.lifecycleScope,
                activity.api,
                AuthSession(activity),
                ShowDetailLoginReturn(activity, item, returnTo),
            )
        activity.currentLogin = page
        page.show()
    }
}
