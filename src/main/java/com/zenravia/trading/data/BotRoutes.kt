/*
 * Relative paths for the bot endpoints of the trading API. The journal path already carries its
 * audit query string.
 */
package com.zenravia.trading.data

object BotRoutes {
    const val HEALTH = "api/trading/health"
    const val LIVE_STATE = "api/trading/live-state"
    const val POSITIONS = "api/trading/positions"
    const val MOBILE_COMMAND = "api/trading/mobile-command"
    const val JOURNAL_AUDIT = "api/trading/journal?mode=audit"
    const val MOBILE_ORDER_CONTROL = "api/trading/mobile-order-control"
}
