package com.zenravia.trading.data

import org.json.JSONArray
import org.json.JSONObject

class ApiHttpClient {

    // Gathers every JSON node of a health response, picks the signal, health and section
    // sources from it and builds a BotStatus out of them.
    private fun parseBotStatusResponse(healthResponse: JSONObject): BotStatus {
        val objects = mutableListOf<JsonNode>()
        val arrays = mutableListOf<JsonArrayNode>()
        collectJson(
            node = healthResponse,
            path = "root",
            depth = 0,
            objects = objects,
            arrays = arrays
        )

        // Nodes are deduplicated by path plus serialized content, so identical objects found at
        // different paths are all kept.
        val uniqueObjects = objects.distinctBy { "${it.path}:${it.value}" }
        // The sort is stable, so objects with equal scores keep their collection order.
        val rankedObjects = uniqueObjects.sortedByDescending { executionScore(it) }
        // The signal root prefers the highest-scoring node whose normalized path names a
        // signal-like section. Only if none exists does it fall back to the top-ranked object, and
        // only when that object scores at least 12. Otherwise it is null.
        val signalRoot = uniqueObjects
            .filter { node ->
                val path = normalized(node.path)
                listOf("signalstate", "signalpayload", "executionstate", "easnapshot", "botpayload")
                    .any { path.contains(it) }
            }
            .maxByOrNull { executionScore(it) }
            ?: rankedObjects.firstOrNull { executionScore(it) >= 12 }

        // When there is no root, this is an empty object, so has("live") further down is false and
        // signalSources holds just this one empty object.
        val signalObject = signalRoot?.value ?: JSONObject()
        val signalPath = signalRoot?.path.orEmpty()
        val signalObjects = if (signalRoot == null) {
            emptyList()
        } else {
            // This keeps the root and its descendants only. Matching on "." or "[" after the
            // prefix means "root.signalState" takes "root.signalState.plan" and
            // "root.signalState[0]" but not the sibling "root.signalState2".
            uniqueObjects.filter { node ->
                node.path == signalPath ||
                    node.path.startsWith("$signalPath.") ||
                    node.path.startsWith("$signalPath[")
            }
        }
        val tradePlanSources = sectionSources(
            signalObjects,
            uniqueObjects,
            "tradePlan",
            "trade_plan",
            "executionPlan",
            "orderPlan"
        )
        val botStatusSources = sectionSources(
            signalObjects,
            uniqueObjects,
            "botStatus",
            "bot_status",
            "botState",
            "botPanel"
        )
        val botDecisionSources = sectionSources(
            signalObjects,
            uniqueObjects,
            "decision",
            "signalDecision"
        )
        val botControlSources = sectionSources(
            signalObjects,
            uniqueObjects,
            "mobileControl",
            "orderControl",
            "controlState"
        )
        // Status sections come before decision and control sections, so their values take
        // priority. Deduplication compares serialized content and keeps the first occurrence.
        val orderedBotSources = (botStatusSources + botDecisionSources + botControlSources).distinctBy { it.toString() }
        val inputSectionSources = sectionSources(
            signalObjects,
            uniqueObjects,
            "botInputs",
            "bot_input",
            "inputSettings",
            "inputs"
        )
        val signalSources = (signalObjects.map { it.value } + listOf(signalObject))
            .distinctBy { it.toString() }
        val healthPayload = healthResponse.objectCompat("data")
        // This chain never yields null because healthResponse is the last fallback, so
        // healthObject can be used without null checks.
        val healthObject = uniqueObjects
            .firstOrNull { node ->
                val path = normalized(node.path)
                path.endsWith("health") &&
                    (node.value.has("state") || node.value.has("latency") || node.value.has("live") || node.value.has("chartSymbol"))
            }
            ?.value
            ?: healthResponse.objectCompat("health")
            ?: healthPayload?.objectCompat("health")
            ?: healthPayload
            ?: healthResponse
        // The data payload may be absent, and listOfNotNull drops it in that case.
        val responseSources = (listOfNotNull(healthResponse, healthPayload, healthObject) + rankedObjects.map { it.value })
            .distinctBy { it.toString() }
        val textSources = (signalSources + responseSources)
            .distinctBy { it.toString() }
        val settingsSources = (inputSectionSources + signalSources + responseSources)
            .distinctBy { it.toString() }

        // A directly keyed array is used only if it passes isBotInputArray. Otherwise a path
        // search over all arrays is tried. The empty fallback makes the settings loop run zero
        // times.
        val botInputSettingsArray = firstArray(
            keys = listOf("bot_input_settings", "botInputSettings", "input_settings", "inputSettings", "botInputs", "inputs", "settings", "items"),
            sources = settingsSources
        )
            ?.takeIf(::isBotInputArray)
            ?: arrays
                .firstOrNull { node ->
                    val path = normalized(node.path)
                    (path.contains("botinput") || path.contains("inputsetting") || path.endsWith("inputs")) &&
                        isBotInputArray(node.value)
                }
                ?.value
            ?: JSONArray()

        // This can stay null. The activity_logs key is then left out of the payload rather than
        // set to an empty array.
        val activityLogsArray = firstArray(
            keys = listOf("activity_logs", "activityLogs", "bot_logs", "botLogs", "logs", "activities", "items"),
            sources = (orderedBotSources + signalSources + responseSources).distinctBy { it.toString() }
        )
            ?.takeIf(::isActivityLogArray)
            ?: arrays
                .firstOrNull { node ->
                    val path = normalized(node.path)
                    (path.contains("activity") || path.contains("botlog") || path.endsWith("logs")) &&
                        isActivityLogArray(node.value)
                }
                ?.value

        val normalizedSettings = JSONArray()
        for (index in 0 until botInputSettingsArray.length()) {
            // Entries that are not objects are skipped.
            val setting = botInputSettingsArray.optJSONObject(index) ?: continue
            // The setting is copied by reparsing its text, so the aliases added below never change
            // the source array.
            val normalized = JSONObject(setting.toString())
            if (!normalized.has("key")) {
                // The key falls back to id, then inputKey, then name, then "input".
                normalized.put("key", setting.optString("id", setting.optString("inputKey", setting.optString("name", "input"))))
            }
            if (!normalized.has("label")) {
                // The final fallback reads the key just set on the copy, so a setting without a
                // title or name is labelled by its key.
                normalized.put("label", setting.optString("title", setting.optString("name", normalized.optString("key", "Input"))))
            }
            // The camelCase aliases are copied only when the snake_case key is missing, so
            // existing snake_case values are never overwritten.
            if (!normalized.has("value") && setting.has("currentValue")) {
                normalized.put("value", setting.opt("currentValue"))
            }
            if (!normalized.has("value_type") && setting.has("valueType")) {
                normalized.put("value_type", setting.opt("valueType"))
            }
            if (!normalized.has("editable") && setting.has("isEditable")) {
                normalized.put("editable", setting.opt("isEditable"))
            }
            if (!normalized.has("locked") && setting.has("isLocked")) {
                normalized.put("locked", setting.opt("isLocked"))
            }
            normalizedSettings.put(normalized)
        }

        // Each priority list puts its own sections first and the signal sources after them, so
        // section values win over generic signal fields.
        val tradePlanPriority = (tradePlanSources + signalSources).distinctBy { it.toString() }
        val botPriority = (orderedBotSources + signalSources).distinctBy { it.toString() }
        val headerPriority = (signalSources + responseSources).distinctBy { it.toString() }

        val symbol = textFrom(
            textSources,
            listOf("symbol", "chart_symbol", "chartSymbol", "confirmed_symbol", "confirmedSymbol"),
            headerPriority
        )
        val timeframe = textFrom(
            textSources,
            listOf("timeframe", "chart_timeframe", "chartTimeframe", "confirmed_timeframe", "confirmedTimeframe"),
            headerPriority
        )
        val spreadDisplay = textFrom(
            textSources,
            listOf("spread_display", "spreadDisplay", "spread"),
            headerPriority,
            "--"
        )
        // The bridge state is looked up with only the health object as the priority source.
        val healthState = textFrom(textSources, listOf("state", "bridge_state", "bridgeState"), listOf(healthObject), "")
        // The first matching rule wins: explicit is_stale, then stale, then an inverted live flag,
        // then the waiting/stale/offline state words, then the signal's live flag. Only after all
        // of those does a missing root count as stale.
        val apiSaysStale = when {
            healthObject.has("is_stale") -> healthObject.booleanCompat("is_stale", true)
            healthObject.has("stale") -> healthObject.booleanCompat("stale", true)
            healthObject.has("live") -> !healthObject.booleanCompat("live", false)
            healthState.isNotBlank() -> {
                healthState.equals("waiting", true) ||
                    healthState.equals("stale", true) ||
                    healthState.equals("offline", true)
            }
            signalObject.has("live") -> !signalObject.booleanCompat("live", false)
            signalRoot == null -> true
            else -> false
        }
        // Without a signal root the status is always stale, whatever the health payload says.
        val isStale = signalRoot == null || apiSaysStale
        // isLive is never true without a signal root. When no live/connected/online key is found,
        // it defaults to the inverse of isStale.
        val isLive = when {
            signalRoot == null -> false
            boolFrom(textSources, listOf("live", "connected", "online"), signalSources, !isStale) -> true
            healthObject.has("live") -> healthObject.booleanCompat("live", !isStale)
            !isStale && !healthState.equals("waiting", true) -> true
            else -> false
        }
        val rawUpdatedAt = textFrom(
            textSources,
            listOf("updated_at", "updatedAt", "bridge_updated_at", "bridgeUpdatedAt", "server_time", "serverTime"),
            headerPriority,
            ""
        )
        // This keeps the first HH:MM found, dropping seconds. For example, "09:41:27" gives
        // "09:41", and text with no time gives "---".
        val lastSync = Regex("\\b(\\d{2}:\\d{2})(?::\\d{2})?\\b")
            .find(rawUpdatedAt)
            ?.groupValues
            ?.getOrNull(1)
            ?: "---"
        val configuredAutoTradeMode = normalizedTradeMode(
            textFrom(
                textSources,
                listOf(
                    "configured_auto_trade_mode",
                    "configuredAutoTradeMode",
                    "input_auto_trade_mode",
                    "inputAutoTradeMode",
                    "auto_trade_mode",
                    "autoTradeMode",
                    "auto_trade",
                    "autoTrade"
                ),
                botPriority
            )
        )
        // If no effective or mobile mode is present, this falls back to the configured mode.
        val autoTradeMode = normalizedTradeMode(
            textFrom(
                textSources,
                listOf(
                    "effective_auto_trade_mode",
                    "effectiveAutoTradeMode",
                    "mobile_auto_trade_mode",
                    "mobileAutoTradeMode",
                    "bot_auto_trade",
                    "botAutoTrade",
                    "auto_trade_mode",
                    "autoTradeMode",
                    "auto_trade",
                    "autoTrade",
                    "mode"
                ),
                botPriority,
                configuredAutoTradeMode
            )
        )
        // The default is true only when the effective mode normalizes to "ON" or "WATCH".
        val orderTriggerEnabled = boolFrom(
            textSources,
            listOf(
                "mobile_order_trigger_enabled",
                "mobileOrderTriggerEnabled",
                "order_trigger_enabled",
                "orderTriggerEnabled"
            ),
            botPriority,
            autoTradeMode == "ON" || autoTradeMode == "WATCH"
        )
        // The default is 2 digits for symbols containing GOLD or XAU and 5 otherwise. The result
        // is clamped to 2..10, so 12 becomes 10 and 0 becomes 2.
        val digits = intFrom(
            textSources,
            listOf("digits"),
            headerPriority,
            if (symbol.contains("GOLD", ignoreCase = true) || symbol.contains("XAU", ignoreCase = true)) 2 else 5
        ).coerceIn(2, 10)
        val accountMode = textFrom(
            textSources,
            listOf("account_mode", "accountMode", "account_trade_mode", "accountTradeMode", "access_mode", "accessMode"),
            headerPriority
        )
        val currency = textFrom(
            textSources,
            listOf("account_currency", "accountCurrency", "currency"),
            headerPriority,
            "USD"
        )
        // Plan-specific status keys are tried first. The generic status/state/decision/signal keys
        // are tried next with only trade-plan sections as priority, and "---" marks that neither
        // was found.
        val explicitTradeStatus = textFrom(
            textSources,
            listOf("trade_plan_status", "tradePlanStatus", "plan_status", "planStatus"),
            tradePlanPriority,
            ""
        ).ifBlank { textFrom(textSources, listOf("status", "state", "decision", "signal"), tradePlanSources, "") }
            .ifBlank { "---" }

        // max_spread falls back to the max_spread input setting and is kept at zero or above.
        val remoteStatusPayload = JSONObject()
            .put(
                "bot_name",
                textFrom(
                    textSources,
                    listOf("bot_name", "botName", "ea_name", "eaName", "expert_name", "expertName"),
                    headerPriority,
                    "NORTHWIND AUTO EA"
                )
            )
            .put("ea_version", textFrom(textSources, listOf("ea_version", "eaVersion", "bot_version", "botVersion"), headerPriority))
            .put("strategy_name", textFrom(textSources, listOf("strategy_name", "strategyName", "strategy", "strategy_mode", "strategyMode"), headerPriority))
            .put("symbol", symbol)
            .put("timeframe", timeframe)
            .put("spread_display", spreadDisplay)
            .put(
                "max_spread",
                intFrom(
                    textSources,
                    listOf("max_spread", "maxSpread", "max_spread_points", "maxSpreadPoints"),
                    headerPriority,
                    inputNumber(normalizedSettings, "max_spread").toInt()
                ).coerceAtLeast(0)
            )
            .put("latency_ms", intFrom(textSources, listOf("latency_ms", "latencyMs", "latency"), headerPriority))
            .put("digits", digits)
            .put("live", isLive)
            .put("market_price", numberFrom(textSources, listOf("market_price", "marketPrice", "bid", "close_price", "closePrice", "price"), headerPriority))
            .put("trade_plan_status", explicitTradeStatus)
            .put("trade_plan_entry", textFrom(textSources, listOf("trade_plan_entry", "tradePlanEntry", "entry", "entry_price", "entryPrice"), tradePlanPriority))
            .put("trade_plan_sl", textFrom(textSources, listOf("trade_plan_sl", "tradePlanSl", "tradePlanSL", "sl", "stop_loss", "stopLoss"), tradePlanPriority))
            .put("trade_plan_tp", textFrom(textSources, listOf("trade_plan_tp", "tradePlanTp", "tradePlanTP", "tp", "take_profit", "takeProfit"), tradePlanPriority))
            .put(
                "trade_plan_arrow",
                textFrom(
                    textSources,
                    listOf("trade_plan_signal", "tradePlanSignal", "signal_time", "signalTime", "trade_plan_arrow", "tradePlanArrow", "arrow"),
                    tradePlanPriority
                )
            )
            .put("trade_plan_sure_profit", textFrom(textSources, listOf("trade_plan_sure_profit", "tradePlanSureProfit", "sure_profit", "sureProfit"), tradePlanPriority))
            .put("trade_plan_target", numberFrom(textSources, listOf("trade_plan_target", "tradePlanTarget", "target"), tradePlanPriority, inputNumber(normalizedSettings, "target")))
            .put("arm_at", numberFrom(textSources, listOf("arm_at", "armAt", "return_lock", "returnLock"), tradePlanPriority, inputNumber(normalizedSettings, "return_lock")))
            .put("bot_auto_trade", autoTradeMode)
            .put("configured_auto_trade_mode", configuredAutoTradeMode)
            .put("effective_auto_trade_mode", autoTradeMode)
            .put(
                "mobile_auto_trade_mode",
                textFrom(
                    textSources,
                    listOf("mobile_auto_trade_mode", "mobileAutoTradeMode"),
                    botPriority,
                    autoTradeMode
                )
            )
            .put("bot_gate", textFrom(textSources, listOf("bot_gate", "botGate", "gate", "gate_status", "gateStatus"), botPriority))
            .put("bot_reason", textFrom(textSources, listOf("bot_reason", "botReason", "reason", "decision_reason", "decisionReason"), botPriority))
            .put("bot_last_action", textFrom(textSources, listOf("bot_last_action", "botLastAction", "last_action", "lastAction", "last"), botPriority))
            .put("trade_action", textFrom(textSources, listOf("trade_action", "tradeAction", "action", "last_action", "lastAction"), botPriority, "WAIT"))
            .put("mobile_order_trigger_enabled", orderTriggerEnabled)
            .put(
                "mobile_order_control_status",
                textFrom(
                    textSources,
                    listOf("mobile_order_control_status", "mobileOrderControlStatus", "control_status", "controlStatus"),
                    botPriority,
                    autoTradeMode
                )
            )
            .put(
                "mobile_order_control_reason",
                textFrom(
                    textSources,
                    listOf("mobile_order_control_reason", "mobileOrderControlReason", "control_reason", "controlReason"),
                    botPriority,
                    "AutoTrade mode confirmed by MT5: $autoTradeMode"
                )
            )
            .put(
                "mobile_command_ack_nonce",
                numberFrom(
                    textSources,
                    listOf("mobile_command_ack_nonce", "mobileCommandAckNonce", "command_ack_nonce", "commandAckNonce"),
                    botPriority
                ).toLong()
            )
            .put(
                "mobile_command_status",
                textFrom(
                    textSources,
                    listOf("mobile_command_status", "mobileCommandStatus", "command_status", "commandStatus"),
                    botPriority,
                    "IDLE"
                )
            )
            .put(
                "mobile_command_reason",
                textFrom(
                    textSources,
                    listOf("mobile_command_reason", "mobileCommandReason", "command_reason", "commandReason"),
                    botPriority,
                    "No pending mobile command"
                )
            )
            .put("api_status", textFrom(textSources, listOf("api_status", "apiStatus"), headerPriority, "YES"))
            .put("api_type", textFrom(textSources, listOf("api_type", "apiType", "tier", "plan_tier", "planTier", "access"), headerPriority, accountMode))
            .put("account_mode", accountMode)
            .put("account_currency", currency)
            .put("sure_profit_mode", textFrom(textSources, listOf("sure_profit_mode", "sureProfitMode"), tradePlanPriority))
            .put("api_synced", lastSync)
            .put("bot_input_settings", normalizedSettings)
            .put("updated_at", rawUpdatedAt)
            .put("is_stale", isStale)

        if (activityLogsArray != null) {
            remoteStatusPayload.put("activity_logs", activityLogsArray)
        }
        return BotStatus.fromJson(remoteStatusPayload)
    }

}
