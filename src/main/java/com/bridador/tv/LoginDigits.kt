/*
 * Normalises typed input before sign-in. ascii keeps only digits and maps Persian and Arabic-Indic
 * digits to ASCII. phone and code build on ascii to check a mobile number and a four-digit code.
 */
package com.bridador.tv

/** Digits typed on a remote, a keyboard or a Persian keypad, in the forms sign-in sends. */
object LoginDigits {
    /** Persian and Arabic-Indic digits become ASCII; everything else is dropped. */
    fun ascii(value: String): String = value.mapNotNull { c ->
        when (c) {
            in '0'..'9' -> c
            in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
            in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
            else -> null
        }
    }.joinToString("")

    /** A mobile as 09XXXXXXXXX (a +98 or 0098 prefix is accepted), else null. */
    fun phone(value: String): String? {
        // The 0098 prefix is stripped at any length, but 98 only when the result is 12 digits
        // long. For example, "+98 912 000 0000" reads as 989120000000, which becomes 09120000000.
        val digits = ascii(value).let { if (it.startsWith("0098")) "0" + it.drop(4) else if (it.startsWith("98") && it.length == 12) "0" + it.drop(2) else it }
        return digits.takeIf { it.length == 11 && it.startsWith("09") }
    }

    /** Exactly four digits, else null. */
    fun code(value: String): String? = ascii(value).takeIf { it.length == 4 }
}
