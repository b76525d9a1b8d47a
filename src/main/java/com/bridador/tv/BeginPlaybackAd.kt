/*
 * Requests the linear ad shown before playback by delegating directly to requestAd.
 */
package com.bridador.tv

internal suspend fun PlayerActivity.requestBeginPlaybackAd(): VastLinear? {
    return requestAd()
}
