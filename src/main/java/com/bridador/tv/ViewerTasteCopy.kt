package com.bridador.tv

// Fixed copy fragments for the native viewer surfaces.
// HEADLINE is OPENING and CHALLENGE joined by a space.
object ViewerTasteCopy {
    const val OPENING = "این سلیقهٔ منه."
    const val CHALLENGE = "چقدر هم‌سلیقه‌ایم؟"
    const val INSTALL = "نمایش رو نصب کن"
    /**
     * Both parts are const, so this is also a compile-time constant.
     */
    const val HEADLINE = "$OPENING $CHALLENGE"
    const val GENRES = "ژانرهای محبوب من"
}
