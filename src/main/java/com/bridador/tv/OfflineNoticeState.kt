/*
 * Keeps the notice's collapsed flag in a ViewModel so it survives configuration changes.
 */
package com.bridador.tv

import androidx.lifecycle.ViewModel

internal class OfflineNoticeState : ViewModel() {
    var collapsed = false
}
