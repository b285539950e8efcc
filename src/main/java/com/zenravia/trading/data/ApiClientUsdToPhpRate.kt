/*
 * Fetches the USD to PHP rate from a public exchange-rate HTTP API on the IO dispatcher, with
 * 10-second connect and read timeouts and no session cookie. A non-2xx status throws ApiException
 * before the body is parsed, and the result holds the rate and the reply's date string.
 */
package com.zenravia.trading.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ApiClient.usdToPhpRate(): ExchangeRateSnapshot = withContext(Dispatchers.IO) {
        val connection = URL("https://api.frankfurter.dev/v2/rate/USD/PHP").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Zenravia-Android/0.12.0")
            val code = connection.responseCode
            // The error body is read too, but only a 2xx body is parsed.
            val text = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = text?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw ApiException(code, "Exchange-rate service unavailable ($code).")
            }
            // JSONObject throws JSONException, not ApiException, when a 2xx body is not a JSON
            // object.
            val json = JSONObject(body)
            val rate = json.optDouble("rate", Double.NaN)
            // A missing, NaN, infinite, zero or negative rate is rejected, so a returned snapshot
            // always has a positive finite rate.
            if (rate.isNaN() || rate.isInfinite() || rate <= 0.0) {
                throw ApiException(code, "Invalid USD/PHP exchange rate.")
            }
            ExchangeRateSnapshot(
                usdToPhp = rate,
                date = json.optString("date"),
            )
        } finally {
            // Disconnects on every path, including the thrown errors above.
            connection.disconnect()
        }
    }
