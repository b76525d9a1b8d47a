/*
 * Exposes MainActivity.contentToken as a () -> String? function; the token may be null.
 */
package com.bridador.tv


// ارجاع به MainActivity.contentToken.
internal class CatalogTokenReference(private val receiver: MainActivity) : () -> String? {
    override fun invoke() = receiver.contentToken()
}
