/*
 * Holds one snapshot of a trading bot's state for display and builds it from a JSONObject.
 * fromJson first parses the bot_input_settings and activity_logs arrays. It then fills each field
 * through local helpers that try several alternative keys in order and fall back to a default. The
 * daily target and return lock values fall back further to matching entries in the parsed
 * settings, so inputSettings must be built before settingValue is called. fromJson never passes
 * the fields after the execution comment, so they keep their defaults until another caller copies
 * values in.
 */
package com.zenravia.trading.data

import org.json.JSONObject

/**
 * Every property has a default, so BotStatus() is a valid placeholder before any data arrives.
 * isStale defaults to true, so a bare instance counts as stale until a payload says otherwise, and
 * live defaults to false.
 */
data class BotStatus(
    val botName: String = "ACME TRADER BOT",
    val eaVersion: String = "---",
    val strategyName: String = "---",
    val symbol: String = "---",
    val timeframe: String = "---",
    val spreadDisplay: String = "--",
    val maxSpreadPoints: Int = 0,
    val latencyMs: Int = 0,
    val digits: Int = 5,
    val live: Boolean = false,
    val marketSignal: String = "WAIT",
    val marketTrend: String = "WAIT",
    val marketSource: String = "markets.example",
    val marketPrice: Double = 0.0,
    val tradePlanStatus: String = "---",
    val tradePlanEntry: String = "---",
    val tradePlanSL: String = "---",
    val tradePlanTP: String = "---",
    val tradePlanArrow: String = "---",
    val tradePlanSureProfit: String = "---",
    val tradePlanTarget: Double = 0.0,
    val armAt: Double = 0.0,
    val dailyProfitDisplay: String = "--",
    val dailyProfitToday: Double = 0.0,
    val dailyProfitTarget: Double = 0.0,
    val returnLockEnabled: Boolean = false,
    val returnLockAmount: Double = 0.0,
    val returnLockMode: String = "OFF",
    val botAutoTrade: String = "---",
    val configuredAutoTradeMode: String = "---",
    val effectiveAutoTradeMode: String = "---",
    val mobileAutoTradeMode: String = "---",
    val botGate: String = "---",
    val botReason: String = "---",
    val botLastAction: String = "---",
    val tradeAction: String = "WAIT",
    val mobileOrderTriggerEnabled: Boolean = false,
    val mobileControlStatus: String = "WAITING",
    val mobileControlReason: String = "Waiting for MT5 confirmation",
    val mobileCommandAckNonce: Long = 0L,
    val mobileCommandStatus: String = "IDLE",
    val mobileCommandReason: String = "No pending mobile command",
    val apiStatus: String = "NO",
    val apiType: String = "---",
    val accountMode: String = "---",
    val accountCurrency: String = "USD",
    val sureProfitMode: String = "---",
    val apiSynced: String = "---",
    val activityLogs: List<BotActivityLog> = emptyList(),
    val inputSettings: List<BotInputSetting> = emptyList(),
    val updatedAt: String? = null,
    val isStale: Boolean = true,
    // Execution and sync state that ApiHttpClient sets when it merges or resets a status.
    val openAllowed: Boolean = false,
    val signal: String = "WAIT",
    val panelDecision: String = "WAIT",
    val signalSource: String = "---",
    val signalPrice: Double = 0.0,
    val signalTime: String = "---",
    val entryZone: String = "---",
    val stopLossText: String = "---",
    val takeProfitText: String = "---",
    val kslLevel: String = "---",
    val kslDecision: String = "---",
    val kslScore: Double = 0.0,
    val kslThreshold: Double = 0.0,
    val kslTrend: String = "--",
    val stopLoss: Double = 0.0,
    val takeProfit: Double = 0.0,
    val breakEvenActive: Boolean = false,
    val trailingDistance: Double = 0.0,
    val trailingMode: String = "OFF",
    val sixEcDecision: String = "---",
    val sixEcState: String = "---",
    val policyFlag: String = "---",
    val policyOriginal: String = "---",
    val openMode: String = "---",
    val executionMode: String = "---",
    val finalDecision: String = "---",
    val tradeDecision: String = "WAIT",
    val tradeActive: Boolean = false,
    val tradeStatus: String = "WAITING",
    val tradeMessage: String = "",
    val signalHistory: List<String> = emptyList(),
    val executionEvents: List<String> = emptyList(),
    val awaitingVerifiedState: Boolean = false,
    val digitsVerified: Boolean = false,
    val confirmedAutoTradeMode: String = "---",
    val requestedAutoTradeMode: String = "---",
    val runningTrade: Boolean = false,
    val onlineMatch: String = "---",
    val mt5SyncStatus: String = "WAIT"
) {
    companion object {
        /**
         * Missing, null or unusable keys never fail the parse; each one falls back to a default
         * instead. Only the nested settings and log objects are handed to their own fromJson
         * methods.
         */
        fun fromJson(json: JSONObject): BotStatus {
            val settingsArray = json.optJSONArray("bot_input_settings")
            val inputSettings = if (settingsArray != null) {
                buildList {
                    for (i in 0 until settingsArray.length()) {
                        // Entries that are not JSON objects, such as numbers or nulls in the
                        // array, are skipped rather than aborting the list.
                        val item = settingsArray.optJSONObject(i) ?: continue
                        add(BotInputSetting.fromJson(item))
                    }
                }
            } else {
                emptyList()
            }

            // Trimmed setting value, or null when blank or a placeholder
            fun settingValue(key: String): String? {
                // Takes the first setting whose key matches ignoring case, so a later duplicate
                // key is ignored. For example, a value of " --- " trims to "---" and returns null,
                // so callers move on to their next fallback.
                return inputSettings
                    .firstOrNull { it.key.equals(key, ignoreCase = true) }
                    ?.value
                    ?.trim()
                    ?.takeIf { value ->
                        value.isNotBlank() && !value.equals("null", ignoreCase = true) && value !in setOf("---", "--")
                    }
            }

            // Each key is tried in the order given. A JSON number is converted directly, while
            // text has its commas removed before parsing, so "1,250.50" becomes 1250.5. A key
            // whose text fails to parse does not stop the search; the loop moves on to the next
            // key.
            fun numberValue(keys: Array<String>, fallback: Double = 0.0): Double {
                for (key in keys) {
                    if (json.has(key) && !json.isNull(key)) {
                        val value = when (val raw = json.opt(key)) {
                            is Number -> raw.toDouble()
                            else -> raw?.toString()?.replace(",", "")?.trim()?.toDoubleOrNull()
                        }
                        // Rejects NaN and infinite results, so such a value also falls through to
                        // the next key or to the fallback.
                        if (value != null && value.isFinite()) return value
                    }
                }
                return fallback
            }

            // Any non-null JSON value is turned into its string form, so a numeric symbol or a
            // boolean is also accepted as text. Blank text and the literal word "null" are treated
            // as missing.
            fun textValue(keys: Array<String>, fallback: String = "---"): String {
                for (key in keys) {
                    if (json.has(key) && !json.isNull(key)) {
                        val value = json.opt(key)?.toString()?.trim().orEmpty()
                        if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
                    }
                }
                // The fallback is returned only when none of the keys gives usable text. "---" is
                // the default placeholder that settingValue also filters out.
                return fallback
            }

            // Top-level keys win first, then the "daily_profit_target" setting, then the "target"
            // setting, then 0. For example, with no top-level key and the setting
            // "daily_profit_target" = "abc", parsing gives null, so the "target" setting is used.
            val dailyTarget = numberValue(
                arrayOf("daily_profit_target_value", "target", "trade_plan_target"),
                settingValue("daily_profit_target")?.toDoubleOrNull()
                    ?: settingValue("target")?.toDoubleOrNull()
                    ?: 0.0
            )

            // arm_at is accepted as a third alias. The single result feeds both armAt and
            // returnLockAmount below.
            val returnLockAmount = numberValue(
                arrayOf("return_lock", "return_lock_amount", "arm_at"),
                settingValue("return_lock")?.toDoubleOrNull() ?: 0.0
            )

            // A top-level return_lock_enabled key always decides, with amount > 0 passed as its
            // default. Otherwise the setting counts as on only for ON, TRUE or 1 in any case, and
            // any other usable text means off. A missing setting falls back to the amount, so an
            // amount of 25 with no flag anywhere turns the lock on.
            val returnLockOn = when {
                json.has("return_lock_enabled") -> json.booleanCompat("return_lock_enabled", returnLockAmount > 0)
                else -> settingValue("return_lock_enabled")?.let { value ->
                    value.equals("ON", ignoreCase = true) ||
                        value.equals("TRUE", ignoreCase = true) ||
                        value == "1"
                } ?: (returnLockAmount > 0)
            }

            // Parsed the same way as the settings array: a missing array gives an empty list and
            // non-object entries are dropped.
            val logsArray = json.optJSONArray("activity_logs")
            val activityLogs = if (logsArray != null) {
                buildList {
                    for (i in 0 until logsArray.length()) {
                        val item = logsArray.optJSONObject(i) ?: continue
                        add(BotActivityLog.fromJson(item))
                    }
                }
            } else {
                emptyList()
            }

            // Numbers are truncated by toInt. Spread and latency are clamped to at least 0. digits
            // is clamped to 2..10, so 1 becomes 2 and 12.9 becomes 10. marketTrend falls back to
            // the signal text before "WAIT". returnLockMode defaults to INSTANT only when the lock
            // is on and the amount is positive, so a lock forced on with amount 0 shows OFF. The
            // configured and effective modes fall back to bot_auto_trade or auto_trade, while the
            // mobile mode falls back to effective_auto_trade_mode then bot_auto_trade only.
            return BotStatus(
                botName = textValue(arrayOf("bot_name", "ea_name"), "ACME TRADER BOT"),
                eaVersion = textValue(arrayOf("ea_version")),
                strategyName = textValue(arrayOf("strategy_name", "strategy")),
                symbol = textValue(arrayOf("symbol")),
                timeframe = textValue(arrayOf("timeframe")),
                spreadDisplay = textValue(arrayOf("spread_display"), "--"),
                maxSpreadPoints = numberValue(arrayOf("max_spread", "max_spread_points")).toInt().coerceAtLeast(0),
                latencyMs = numberValue(arrayOf("latency_ms", "latency")).toInt().coerceAtLeast(0),
                digits = numberValue(arrayOf("digits"), 5.0).toInt().coerceIn(2, 10),
                live = json.booleanCompat("live", false),
                marketSignal = textValue(arrayOf("market_signal", "signal"), "WAIT"),
                marketTrend = textValue(arrayOf("market_trend", "trend"), textValue(arrayOf("market_signal", "signal"), "WAIT")),
                marketSource = textValue(arrayOf("market_source", "source_name"), "markets.example"),
                marketPrice = numberValue(arrayOf("market_price", "bid", "price")),
                tradePlanStatus = textValue(arrayOf("trade_plan_status")),
                tradePlanEntry = textValue(arrayOf("trade_plan_entry", "entry")),
                tradePlanSL = textValue(arrayOf("trade_plan_sl", "sl")),
                tradePlanTP = textValue(arrayOf("trade_plan_tp", "tp")),
                tradePlanArrow = textValue(arrayOf("trade_plan_arrow", "arrow")),
                tradePlanSureProfit = textValue(arrayOf("trade_plan_sure_profit"), if (returnLockOn) "RETURN LOCK ON" else "RETURN LOCK OFF"),
                tradePlanTarget = dailyTarget,
                armAt = returnLockAmount,
                dailyProfitDisplay = textValue(arrayOf("daily_profit_target", "trade_plan_daily_profit_target"), "--"),
                dailyProfitToday = numberValue(arrayOf("daily_profit_today")),
                dailyProfitTarget = dailyTarget,
                returnLockEnabled = returnLockOn,
                returnLockAmount = returnLockAmount,
                returnLockMode = textValue(arrayOf("return_lock_mode"), if (returnLockOn && returnLockAmount > 0) "INSTANT" else "OFF"),
                botAutoTrade = textValue(arrayOf("bot_auto_trade", "auto_trade")),
                configuredAutoTradeMode = textValue(arrayOf("configured_auto_trade_mode"), textValue(arrayOf("bot_auto_trade", "auto_trade"))),
                effectiveAutoTradeMode = textValue(arrayOf("effective_auto_trade_mode"), textValue(arrayOf("bot_auto_trade", "auto_trade"))),
                mobileAutoTradeMode = textValue(arrayOf("mobile_auto_trade_mode"), textValue(arrayOf("effective_auto_trade_mode", "bot_auto_trade"))),
                botGate = textValue(arrayOf("bot_gate", "gate")),
                botReason = textValue(arrayOf("bot_reason", "reason")),
                botLastAction = textValue(arrayOf("bot_last_action", "last_action")),
                tradeAction = textValue(arrayOf("trade_action"), "WAIT"),
                mobileOrderTriggerEnabled = json.booleanCompat("mobile_order_trigger_enabled", false),
                mobileControlStatus = textValue(arrayOf("mobile_order_control_status"), "WAITING"),
                mobileControlReason = textValue(arrayOf("mobile_order_control_reason"), "Waiting for MT5 confirmation"),
                mobileCommandAckNonce = numberValue(arrayOf("mobile_command_ack_nonce")).toLong(),
                mobileCommandStatus = textValue(arrayOf("mobile_command_status"), "IDLE"),
                mobileCommandReason = textValue(arrayOf("mobile_command_reason"), "No pending mobile command"),
                apiStatus = textValue(arrayOf("api_status"), "NO"),
                apiType = textValue(arrayOf("api_type")),
                accountMode = textValue(arrayOf("account_mode")),
                accountCurrency = textValue(arrayOf("account_currency"), "USD"),
                sureProfitMode = textValue(arrayOf("sure_profit_mode")),
                apiSynced = textValue(arrayOf("api_synced")),
                activityLogs = activityLogs,
                inputSettings = inputSettings,
                updatedAt = json.nullableString("updated_at"),
                isStale = when {
                    // An explicit is_stale key takes priority over every other hint.
                    json.has("is_stale") -> json.booleanCompat("is_stale", true)
                    // The stale key is consulted only when is_stale is absent.
                    json.has("stale") -> json.booleanCompat("stale", true)
                    // With neither stale key present, live decides inversely, so "live": true
                    // gives isStale false. With no hint at all, the snapshot is treated as stale.
                    json.has("live") -> !json.booleanCompat("live", false)
                    else -> true
                }
            )
        }
    }
}
