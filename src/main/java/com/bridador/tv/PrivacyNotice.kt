/*
 * Shows a privacy dialog whose message joins four string resources with blank lines, then forces
 * right-to-left layout on the shown window.
 */
package com.bridador.tv

import android.app.Activity
import android.app.AlertDialog
import android.view.View

internal fun showPrivacyNotice(activity: Activity) {
    val message = listOf(
        activity.getString(R.string.privacy_login_summary),
        activity.getString(R.string.privacy_data_usage),
        activity.getString(R.string.privacy_website_ads),
        activity.getString(R.string.privacy_account_controls)
    ).joinToString("\n\n")
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.privacy_title)
        .setMessage(message)
        .setPositiveButton("", null)
        .show()
    // Setting it on the decor view lays out the whole dialog right to left, including its title
    // and button.
    dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
}
