/*
 * Runs the slider, content-box and home-section fetches at the same time with one bearer, and
 * returns each outcome as its own Result.
 */
package com.bridador.tv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

internal suspend fun MainActivity.loadHomeSections(
    bearer: String?
): Triple<Result<List<JSONObject>>, Result<List<JSONObject>>, Result<List<JSONObject>>> = coroutineScope {
    val sliderResult = async { fetchSliders(bearer) }
    val boxResult = async { fetchContentBoxes(bearer) }
    val sectionResult = async {
        // runCatching stops a failed section fetch from throwing out of coroutineScope and
        // cancelling the sibling fetches.
        runCatching { HomeSections.sections(api.get("home-sections", bearer)) }
    }
    Triple(sliderResult.await(), boxResult.await(), sectionResult.await())
}
