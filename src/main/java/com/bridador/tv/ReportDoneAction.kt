/*
 * Closes the report dialog, then shows a short confirmation toast on the page's activity.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.widget.Toast

internal class ReportDoneAction(private val dialog: AlertDialog, private val page: UserListsPage) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        Toast.makeText(page.activity, "گزارش ثبت شد", Toast.LENGTH_SHORT).show()
    }
}
