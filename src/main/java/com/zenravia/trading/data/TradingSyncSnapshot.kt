/*
 * Groups health, bot status, chart, timeframe sync and open positions into one value, each
 * defaulting to empty.
 */
package com.zenravia.trading.data

data class TradingSyncSnapshot(
    val health: Health = Health(),
    val botStatus: BotStatus = BotStatus(),
    val chart: ChartSnapshot = ChartSnapshot(),
    val timeframeSync: TimeframeSyncState = TimeframeSyncState(),
    val positions: List<Position> = emptyList()
)
