/*
 * A reusable no-argument function that always returns null.
 */
package com.bridador.tv

internal object CatalogNullAction : () -> Void? {
    override fun invoke(): Void? = null
}
