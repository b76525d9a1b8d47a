package com.bridador.tv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

internal suspend fun MainActivity.loadHomeSections(
    bearer: String?
): Triple<Result<List<JSONObject>>, Result<List<JSONObject>>, Result<List<JSONObject>>> = coroutineScope {
    val primaryItems = async { fetchSliders(bearer) }
    val secondaryItems = async { fetchContentBoxes(bearer) }
    val pageSections = async {
        // Only this fetch is wrapped in runCatching, so its failure becomes a Result instead of
        // cancelling the sibling loads.
        runCatching { HomeSections.sections(api.get("home-sections", bearer) as JSONObject) }
    }
    Triple(primaryItems.await(), secondaryItems.await(), pageSections.await())
}
