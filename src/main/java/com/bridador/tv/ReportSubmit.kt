/*
 * Posts a report for the page's current list, with the reason field's trimmed text as "reason".
 */
package com.bridador.tv

import android.widget.EditText
import org.json.JSONObject

internal class ReportSubmit(
    private val page: UserListsPage,
    private val reason: EditText,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The text is read when the request runs, so edits made before submission are included.
        page.api.post("user-lists/${page.state.listId}/report", JSONObject().put("reason", reason.text.toString().trim()), page.token())
    }
}
