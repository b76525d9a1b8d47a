package com.bridador.tv

internal class MagazineWithProfile(
    private val activity: MainActivity,
    private val resume: () -> Unit
) : () -> Unit {
    /**
     * Each call passes the same resume callback to activity.withProfile.
     */
    override fun invoke() = activity.withProfile(resume)
}
