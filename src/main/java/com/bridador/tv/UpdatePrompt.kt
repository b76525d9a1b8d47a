/*
 * Contract for an update prompt: show it, dismiss it, and react when the host resumes.
 */
package com.bridador.tv

interface UpdatePrompt {
    fun show()
    fun dismiss()
    fun onHostResume()
}
