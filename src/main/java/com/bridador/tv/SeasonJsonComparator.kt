/*
 * Gives a JSONObject comparator, used for sorting season entries, that looks only at the integer
 * season_number field.
 */
package com.bridador.tv

import java.util.Comparator
import org.json.JSONObject

/**
 * Orders by season_number ascending; missing values read as 0 and sort first.
 */
class SeasonJsonComparator : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject) =
        compareValues(first.optInt("season_number"), second.optInt("season_number"))
}
