package com.bridador.tv

/**
 * The label names the action a press takes: saved titles offer removal.
 */
fun watchlistButtonLabel(saved: Boolean) =
    if (saved) "حذف از لیست تماشا" else "افزودن به لیست تماشا"
