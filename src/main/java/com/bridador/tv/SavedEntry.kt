package com.bridador.tv

/**
 * Chooses where the saved action leads, based on sign-in state.
 */
enum class SavedEntry { Login, Bookmarks }
