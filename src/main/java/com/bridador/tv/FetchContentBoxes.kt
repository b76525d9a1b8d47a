/*
 * Fetches home content boxes as a Result; a missing data array gives an empty list.
 */
package com.bridador.tv

import org.json.JSONObject

internal suspend fun MainActivity.fetchContentBoxes(bearer: String?): Result<List<JSONObject>> = runCatching {
    api.get("content-boxes?page=home", bearer).optJSONArray("data")?.objects().orEmpty()
}
