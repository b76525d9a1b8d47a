/*
 * Carries a status code, message and retry-after; callers test status 401 to detect an expired
 * login.
 */
package com.bridador.tv

class ApiMessageException(val status: Int, message: String, val retryAfter: Int) : IllegalStateException(message)
