/*
 * Runs a suspend request, then clears the page's busy flag and runs the follow-up callback; if the
 * request fails, it clears the flag and shows the error in a long toast.
 */
package com.bridador.tv

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class MutateRunner(
    private val block: suspend () -> Unit,
    private val page: UserListsPage,
    private val after: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // ensureActive stops a cancelled scope from clearing busy or running the follow-up after
        // the request returns.
        try { block(); scope.ensureActive(); page.busy = false; after() }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) { page.busy = false; Toast.makeText(page.activity, error.message ?: "انجام نشد؛ دوباره تلاش کنید.", Toast.LENGTH_LONG).show() }
    }
}
