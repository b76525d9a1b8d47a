/*
 * Calling it returns Unit and changes nothing.
 */
package com.bridador.tv

/**
 * Stateless no-op action; one shared instance.
 */
internal object DetailAboutMoreNoAction : Function0<Unit> {
    override fun invoke() = Unit
}
