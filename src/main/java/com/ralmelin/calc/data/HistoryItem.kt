package com.ralmelin.calc.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * One calculation in the history. A new entry gets a random id, by which deleteEntry and
 * toggleFavorite find it.
 */
data class HistoryItem(
    val id: String = UUID.randomUUID().toString(),
    val expression: String,
    val result: String,
    val timestamp: Long,
    val isFavorite: Boolean = false
) {
    companion object {
        /**
         * The JSON array that calc_history.json holds, one object per item with every field.
         */
        fun listToJson(items: List<HistoryItem>): String {
            val array = JSONArray()
            for (item in items) {
                array.put(
                    JSONObject()
                        .put("id", item.id)
                        .put("expression", item.expression)
                        .put("result", item.result)
                        .put("timestamp", item.timestamp)
                        .put("isFavorite", item.isFavorite)
                )
            }
            return array.toString()
        }

        /**
         * Throws a JSONException for malformed JSON or a missing field.
         */
        fun listFromJson(json: String): List<HistoryItem> {
            val array = JSONArray(json)
            return List(array.length()) { index ->
                val obj = array.getJSONObject(index)
                HistoryItem(
                    id = obj.getString("id"),
                    expression = obj.getString("expression"),
                    result = obj.getString("result"),
                    timestamp = obj.getLong("timestamp"),
                    isFavorite = obj.getBoolean("isFavorite")
                )
            }
        }
    }
}
