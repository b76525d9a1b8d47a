/*
 * Fetches homepage sliders as a Result; a missing data array makes it a failure.
 */
package com.bridador.tv

import org.json.JSONObject

internal suspend fun MainActivity.fetchSliders(bearer: String?): Result<List<JSONObject>> = runCatching {
    api.get("sliders?profile=homepage", bearer).getJSONArray("data").objects()
}
