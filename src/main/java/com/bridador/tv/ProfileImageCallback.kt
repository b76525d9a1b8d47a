/*
 * Adapts a three-argument image callback to ProfileImages.load, adding the API's base address.
 */
package com.bridador.tv

import android.widget.ImageView

internal class ProfileImageCallback(private val api: Api) : (ImageView, String, String) -> Unit {
    override fun invoke(view: ImageView, url: String, key: String) {
        ProfileImages.load(view, url, api.base, key)
    }
}
