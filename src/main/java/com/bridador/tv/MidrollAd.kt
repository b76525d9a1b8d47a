/*
 * Requests a midroll linear ad by delegating directly to the shared requestAd.
 */
package com.bridador.tv

internal suspend fun PlayerActivity.requestMidrollAd(): VastLinear? {
    return requestAd()
}
