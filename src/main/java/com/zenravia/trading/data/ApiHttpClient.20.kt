package com.zenravia.trading.data

import org.json.JSONObject

// Nested holder types that carry panel state and signal payloads.
object ApiHttpClient {
    /**
     * Both timestamps are epoch seconds, not milliseconds.
     */
    data class DatasetPanelState(
        val bot: BotStatus,
        val rowId: Long,
        val rowCreatedEpochSeconds: Long,
        val barEpochSeconds: Long,
    )

    private data class DatasetSignalPayload(
        val features: JSONObject,
        val signalState: JSONObject,
        val health: JSONObject,
    )

    /**
     * Every field has a default, so a bare instance reads as signal WAIT with zero prices and
     * evaluatedAt 0.
     */
    private data class KslPanelState(
        val strategyName: String = "",
        val status: String = "",
        val signal: String = "WAIT",
        val reason: String = "",
        val entry: Double = 0.0,
        val stopLoss: Double = 0.0,
        val takeProfit: Double = 0.0,
        val evaluatedAt: Long = 0L,
    )

}
