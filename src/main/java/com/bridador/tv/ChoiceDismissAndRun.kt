package com.bridador.tv

import android.app.Dialog

// Closes the choice dialog and runs the appearance callback on the player view.
internal class ChoiceDismissAndRun(private val dialog: Dialog, private val activity: PlayerActivity, private val appearance: () -> Unit) : () -> Unit {
    /**
     * Posted, so the callback runs after this call returns.
     */
    override fun invoke() { dialog.dismiss(); activity.view.post(appearance) }
}
