package com.zenravia.trading.data

import org.json.JSONObject

data class KslDiagnostic(
    val code: String,
    val message: String,
    val line: Int,
    val column: Int,
) {
    companion object {
        /**
         * Missing fields get placeholder values. An absent line or column becomes 1.
         */
        fun fromJson(json: JSONObject) = KslDiagnostic(
            code = json.optString("code", "KSL_ERROR"),
            message = json.optString("message", "Invalid ZenraviaScript."),
            line = json.optInt("line", 1),
            column = json.optInt("column", 1),
        )
    }
}
