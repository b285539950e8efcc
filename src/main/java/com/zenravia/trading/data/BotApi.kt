/*
 * Facade over ApiHttpClient for the bot monitor snapshot, auto-trade mode and positions.
 */
package com.zenravia.trading.data

class BotApi(private val http: ApiHttpClient) {
    suspend fun monitorSnapshot(): BotMonitorSnapshot? = http.botMonitorSnapshot()
    suspend fun setMobileAutoTradeMode(mode: String): String = http.setMobileAutoTradeMode(mode)
    suspend fun positions(): List<Position> = http.positions()
}
