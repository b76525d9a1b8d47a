package com.bridador.tv

internal class MagazineBackHome(private val activity: MainActivity) : () -> Unit {
    /**
     * Adapts activity.home() into a plain () -> Unit callback.
     */
    override fun invoke() = activity.home()
}
