/*
 * An IOException with a fixed message, which NetworkErrors reports as a timeout.
 */
package com.bridador.tv

import java.io.IOException

internal class NetworkDeadlineException : IOException("مهلت دریافت پاسخ تمام شد. دوباره تلاش کنید.")
