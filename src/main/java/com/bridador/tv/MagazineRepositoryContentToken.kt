package com.bridador.tv

private class MagazineRepositoryContentToken(private val activity: MainActivity) : () -> String? {
    /**
     * Reads activity.contentToken() on every call, not once at construction.
     */
    override fun invoke(): String? = activity.contentToken()
}
