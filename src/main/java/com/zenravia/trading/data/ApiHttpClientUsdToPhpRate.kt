/*
 * Fetches the USD-to-PHP rate with one blocking GET to the configured URL and returns it with the
 * reply's date string. It throws ApiException on a non-2xx status or an unusable rate.
 */
package com.zenravia.trading.data

import com.zenravia.trading.BuildConfig
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal fun fetchUsdToPhpRate(): ExchangeRateSnapshot {
    val connection = (URL(ApiConfig.usdToPhpRateUrl).openConnection() as HttpURLConnection)
    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Tradelane-Android/${BuildConfig.VERSION_NAME}")
        val status = connection.responseCode
        // Either stream may be null, and then the body becomes an empty string.
        val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        if (status !in 200..299) {
            throw ApiException(status, "Exchange-rate service unavailable ($status).")
        }
        // A body that is not a JSON object throws JSONException here, not ApiException.
        val json = JSONObject(raw)
        // A missing or non-numeric rate becomes NaN, so the check below rejects it along with
        // zero, negatives and infinity.
        val rate = json.optDouble("rate", Double.NaN)
        if (rate.isInfinite() || rate.isNaN() || rate <= 0.0) {
            throw ApiException(status, "Invalid USD/PHP exchange rate.")
        }
        return ExchangeRateSnapshot(
            rate,
            json.optString("date")
        )
    } finally {
        // Runs on every path, including the throws above.
        connection.disconnect()
    }
}
