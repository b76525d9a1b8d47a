/*
 * Retry callback that reloads the title requests screen through showTitleRequests.
 */
package com.bridador.tv

internal class ShowTitleRequestsRetry(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = activity.showTitleRequests()
}
