package com.bridador.tv

private class MagazineBackHome(private val activity: MainActivity) : () -> Unit {
    /**
     * Adapts activity.home() into a plain () -> Unit callback.
     */
    override fun invoke() = activity.home()
}
