package com.bridador.tv

import org.json.JSONObject

object HomeRailOrder {
    // Index of the first non-empty "newest dubbed" box; otherwise the last non-empty box, or -1.
    fun trendsAfter(boxes: List<JSONObject>): Int {
        val trends = boxes.indexOfFirst { box ->
            val title = box.optString("title")
                .replace(Regex("[\\s\u200C\u200F]+"), "")
                .replace('ي', 'ی')
                .replace('ك', 'ک')
            title.contains("جدیدترین") && title.contains("دوبله") &&
                (box.optJSONArray("items")?.length() ?: 0) > 0
        }
        if (trends >= 0) return trends
        return boxes.indexOfLast { (it.optJSONArray("items")?.length() ?: 0) > 0 }
    }
}
