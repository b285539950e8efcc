/*
 * One bot activity-log entry, read from JSON whose key names may vary.
 */
package com.zenravia.trading.data

import org.json.JSONObject

data class BotActivityLog(
    val time: String,
    val type: String,
    val message: String
) {
    companion object {
        /**
         * Each field takes the first key present: time, then timestamp; type, then level, else
         * "INFO"; message, then detail, reason, text, else empty.
         */
        fun fromJson(json: JSONObject): BotActivityLog {
            return BotActivityLog(
                time = json.optString("time", json.optString("timestamp")),
                type = json.optString("type", json.optString("level", "INFO")),
                message = json.optString(
                    "message",
                    json.optString("detail", json.optString("reason", json.optString("text")))
                )
            )
        }
    }
}
