/*
 * Wraps MainActivity.navigate as a (String) -> Unit; each call passes the route straight through.
 */
package com.bridador.tv


// ارجاع به MainActivity.navigate.
internal class CategoriesNavigateReference(private val receiver: MainActivity) : (String) -> Unit {
    override fun invoke(route: String) = receiver.navigate(route)
}
