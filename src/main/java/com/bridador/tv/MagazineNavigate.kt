package com.bridador.tv

internal class MagazineNavigate(private val activity: MainActivity) : (String) -> Unit {
    /**
     * Forwards each given path to activity.navigate unchanged.
     */
    override fun invoke(path: String) = activity.navigate(path)
}
