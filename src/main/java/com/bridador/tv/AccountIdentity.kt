package com.bridador.tv

/** Name and image shown for the account. */
data class AccountIdentity(val name: String, val image: String)
