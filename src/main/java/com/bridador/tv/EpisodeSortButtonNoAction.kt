/*
 * Calling it returns Unit and has no other effect.
 */
package com.bridador.tv

/**
 * Stateless no-op action; one shared instance.
 */
internal object EpisodeSortButtonNoAction : Function0<Unit> {
    override fun invoke() = Unit
}
