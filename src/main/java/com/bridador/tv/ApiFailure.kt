/*
 * Holds an error message and the retry-after value reported with it.
 */
package com.bridador.tv

data class ApiFailure(val message: String, val retryAfter: Int)
