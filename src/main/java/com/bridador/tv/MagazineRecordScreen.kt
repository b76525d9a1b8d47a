package com.bridador.tv

internal class MagazineRecordScreen(private val activity: MainActivity) : (String) -> Unit {
    /**
     * Forwards each given path to activity.recordScreen unchanged.
     */
    override fun invoke(path: String) = activity.recordScreen(path)
}
