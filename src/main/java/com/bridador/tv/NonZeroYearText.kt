/*
 * Trims a year string and returns null when it is blank, "0" or "null" in any case; " 2019 "
 * becomes "2019".
 */
package com.bridador.tv

private class NonZeroYearText : (String?) -> String? {

    override fun invoke(value: String?): String? {
        return value?.trim()?.takeIf { text ->
            text.isNotBlank() &&
                text != "0" &&
                !text.equals("null", ignoreCase = true)
        }
    }
}
