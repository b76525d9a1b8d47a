/*
 * Calls MainActivity.search with the captured SearchState whenever a retry fires.
 */
package com.bridador.tv

internal class ShowSearchRetry8(
    private val activity: MainActivity,
    private val state: SearchState
) : () -> Unit {
    override fun invoke() = activity.search(state)
}
