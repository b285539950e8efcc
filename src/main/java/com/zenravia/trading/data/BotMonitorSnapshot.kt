/*
 * Groups health, bot status and positions, each with an empty default.
 */
package com.zenravia.trading.data

data class BotMonitorSnapshot(
    val health: Health = Health(),
    val botStatus: BotStatus = BotStatus(),
    val positions: List<Position> = emptyList(),
)
