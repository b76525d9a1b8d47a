/*
 * Trims text and returns null when it is blank or reads "null" in any case.
 */
package com.bridador.tv

private class TrimmedNonBlankText : (String?) -> String? {

    override fun invoke(value: String?): String? {
        return value?.trim()?.takeIf { text ->
            text.isNotBlank() &&
                !text.equals("null", ignoreCase = true)
        }
    }
}
