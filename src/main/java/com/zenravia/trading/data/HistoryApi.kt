/*
 * Requests trade history by delegating to ApiHttpClient.history, with a limit of 50 by default.
 */
package com.zenravia.trading.data

class HistoryApi(private val http: ApiHttpClient) {
    suspend fun history(limit: Int = 50): List<Trade> = http.history(limit)
}
