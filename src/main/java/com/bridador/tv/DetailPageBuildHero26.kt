package com.bridador.tv

/**
 * Stateless no-op action; one shared instance.
 */
internal object DetailPageBuildHero26 : Function0<Unit> {
    override fun invoke() = Unit
}
