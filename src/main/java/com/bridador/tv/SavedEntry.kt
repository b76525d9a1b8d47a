/*
 * Maps sign-in state to the saved-items destination: Login when signed out, Bookmarks when signed
 * in. The login prompt is returned only when signed out.
 */
package com.bridador.tv

enum class SavedEntry { Login, Bookmarks }

fun savedEntry(signedIn: Boolean): SavedEntry =
    if (signedIn) SavedEntry.Bookmarks else SavedEntry.Login

fun bookmarkLoginMessage(signedIn: Boolean): String? =
    if (savedEntry(signedIn) == SavedEntry.Login) BOOKMARK_LOGIN_MESSAGE else null

const val BOOKMARK_LOGIN_MESSAGE = "برای ذخیره این عنوان در نشان‌شده‌ها باید وارد حساب شوید."
