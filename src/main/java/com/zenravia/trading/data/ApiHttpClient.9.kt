package com.zenravia.trading.data

import java.util.Locale
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class ApiHttpClient {
    private var boundUser: User? = null

    // Builds the current BotStatus by merging live health data, chart quote data, the base status,
    // configuration and an audit snapshot, choosing the first usable value for each field.
    private fun currentBotStatus(
        liveRoot: JSONObject,
        chartRoot: JSONObject?,
        base: BotStatus,
        exactDataset: Boolean,
        configuration: BotStatus?,
        authority: BotSourceIdentity,
        audit: AuditSnapshot?,
        ksl: KslPanelState
    ): BotStatus {
        val health = healthData(liveRoot)
        val envelope = healthEnvelope(liveRoot)
        val quote = chartRoot?.let { root ->
            root.objectCompat("quote")
                ?: root.objectCompat("data")?.objectCompat("quote")
        }
        // A missing "connected" key counts as connected, so only an explicit false blocks trading
        // readiness.
        val connected = envelope.booleanCompat("connected", true)
        // When "is_stale" is absent, staleness falls back to a "state" of "stale". A missing state
        // defaults to "waiting" and so is not stale.
        val stale = health.booleanCompat(
            "is_stale",
            health.optString("state", "waiting").equals("stale", ignoreCase = true),
        )
        // Only the authority symbol and timeframe count here, so a status whose symbol came from
        // the quote, audit or base fallbacks is never trading-ready. This flag drives
        // digitsVerified, mt5SyncStatus and stale.
        val tradingReady = connected && !stale &&
            authority.symbol.isNotBlank() && authority.timeframe.isNotBlank()

        // "---" is the base placeholder and is skipped as a source. A blank result is turned back
        // into "---" when copied.
        val symbol = authority.symbol.ifBlank {
            quote?.optString("symbol")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: audit?.symbol?.takeIf { it.isNotBlank() }
                ?: base.symbol.takeIf { it != "---" }
                .orEmpty()
        }
        val timeframe = authority.timeframe.ifBlank {
            audit?.timeframe?.takeIf { it.isNotBlank() }
                ?: base.timeframe.takeIf { it != "---" }
                .orEmpty()
        }
        // Digits are clamped from 2 to 10 whichever source supplies them, so a quote value of 12
        // becomes 10.
        val digits = quote?.optInt("digits", base.digits)
            ?.coerceIn(2, 10)
            ?: base.digits.coerceIn(2, 10)
        // The last fallback reparses the previous display text, so "18/30" yields 18, while "--"
        // fails to parse and yields 0.
        val currentSpread = quote
            ?.optInt("spread_points", 0)
            ?.takeIf { it > 0 }
            ?: audit?.spreadPoints?.takeIf { it > 0 }
            ?: base.spreadDisplay.substringBefore('/').trim()
                .toIntOrNull()
                ?: 0
        val maxSpread = quote?.optInt("max_spread_points", 0)?.takeIf { it > 0 }
            ?: configuration?.maxSpreadPoints?.takeIf { it > 0 }
            ?: base.maxSpreadPoints?.takeIf { it > 0 }
            ?: 0
        // For example, 18 and 30 give "18/30", 18 with no known maximum gives "18", and a zero
        // current spread gives "--" even when a maximum is known.
        val currentSpreadDisplay = when {
            currentSpread > 0 && maxSpread > 0 -> "$currentSpread/$maxSpread"
            currentSpread > 0 -> currentSpread.toString()
            else -> "--"
        }

        val liveMode = normalizedTradeMode(health.optString("confirmed_auto_trade_mode"))
        val requestedMode = normalizedTradeMode(
            health.optString(
                "requested_mobile_auto_trade_mode",
                health.optString("requested_auto_trade_mode"),
            ),
        )
        val datasetMode = normalizedTradeMode(base.effectiveAutoTradeMode)
        // The dataset mode wins over the live confirmed mode, which wins over the requested mode.
        // The result is written as both effective and confirmed mode, and runningTrade is true
        // only when it is "ON".
        val publishedEffectiveMode = listOf(datasetMode, liveMode, requestedMode)
            .firstOrNull { it in setOf("ON", "OFF", "WATCH") }
            ?: "---"
        // When no configured source holds a known mode, the configured mode mirrors the published
        // effective mode.
        val configuredMode = listOf(
            normalizedTradeMode(base.configuredAutoTradeMode),
            normalizedTradeMode(configuration?.configuredAutoTradeMode.orEmpty()),
            publishedEffectiveMode,
        ).firstOrNull { it in setOf("ON", "OFF", "WATCH") }
            ?: publishedEffectiveMode

        val confirmedPlanStatus = base.tradePlanStatus.takeIf(::currentBotStatusUseful)
            ?: audit?.decision?.takeIf(::currentBotStatusUseful)
            ?: "---"
        val confirmedPlanEntry = base.tradePlanEntry.takeIf(::currentBotStatusUseful)
            ?: audit?.let { currentBotStatusAuditPrice(digits, it.entry) }
            ?: "--"
        val confirmedPlanSl = base.tradePlanSL.takeIf(::currentBotStatusUseful)
            ?: audit?.let { currentBotStatusAuditPrice(digits, it.stopLoss) }
            ?: "--"
        val confirmedPlanTp = base.tradePlanTP.takeIf(::currentBotStatusUseful)
            ?: audit?.let { currentBotStatusAuditPrice(digits, it.takeProfit) }
            ?: "--"
        val confirmedBotGate = base.botGate.takeIf(::currentBotStatusUseful)
            ?: audit?.gate?.takeIf(::currentBotStatusUseful)
            ?: "---"
        val confirmedBotReason = base.botReason.takeIf(::currentBotStatusUseful)
            ?: audit?.reason?.takeIf(::currentBotStatusUseful)
            ?: "---"
        val confirmedLastAction = base.botLastAction.takeIf(::currentBotStatusUseful)
            ?: audit?.lastAction?.takeIf(::currentBotStatusUseful)
            ?: "---"

        val publishedSureProfit = base.tradePlanSureProfit.takeIf(::currentBotStatusUseful)
            ?: configuration?.tradePlanSureProfit?.takeIf(::currentBotStatusUseful)
            ?: "---"

        // Locale.US keeps the uppercasing independent of the device locale, for example Turkish
        // dotted and dotless i.
        val tier = boundUser?.planTier?.trim()?.uppercase(Locale.US).orEmpty()
        val subscribed = boundUser?.subscribedPlanTier?.trim()?.uppercase(Locale.US).orEmpty()
        val apiType = tier.ifBlank { base.apiType.takeUnless { it.isBlank() || it == "---" }.orEmpty() }
        // If neither a subscribed tier nor a base account mode is available, the account mode
        // repeats the API type.
        val accountMode = subscribed.ifBlank { base.accountMode.takeUnless { it.isBlank() || it == "---" }.orEmpty() }
            .ifBlank { apiType }

        val updatedAt = health.optString("updated_at").takeIf { it.isNotBlank() }
            ?: audit?.serverTime?.takeIf { it.isNotBlank() }
            ?: base.updatedAt
        // A negative reported latency is shown as 0.
        val latency = health.optInt("latency", base.latencyMs).coerceAtLeast(0)
        val marketPrice = quote?.optDouble("bid", 0.0)?.takeIf { it > 0.0 }
            ?: base.marketPrice.takeIf { it > 0.0 }
            ?: 0.0

        // Without exact dataset logs, a single entry is built from the audit, using lastAction
        // when the audit reason is blank.
        val publishedActivity = when {
            exactDataset && base.activityLogs.isNotEmpty() -> base.activityLogs
            audit != null -> listOf(
                BotActivityLog(
                    timestamp = audit.serverTime,
                    action = audit.decision,
                    reason = audit.reason.ifBlank { audit.lastAction },
                ),
            )
            else -> emptyList()
        }

        val baseEa = normalizeEaVersion(base.eaVersion)
        // With an exact dataset the base EA version is preferred and the audit fills gaps.
        // Otherwise the audit version is preferred and the base fills gaps.
        val confirmedEa = if (exactDataset) {
            baseEa.ifBlank { audit?.eaVersion.orEmpty() }.ifBlank { "---" }
        } else {
            audit?.eaVersion
                ?.takeIf { it.isNotBlank() }
                ?: baseEa.ifBlank { "---" }
        }
        // The KSL panel name replaces the base name unless the dataset is exact and its name is
        // useful. A blank panel name keeps the base name.
        val strategyName = if (exactDataset && currentBotStatusUseful(base.strategyName)) {
            base.strategyName
        } else {
            ksl.strategyName.takeIf { it.isNotBlank() } ?: base.strategyName
        }

        return base.copy(
            eaVersion = confirmedEa,
            strategyName = strategyName,
            symbol = symbol.ifBlank { "---" },
            timeframe = timeframe.ifBlank { "---" },
            spreadDisplay = currentSpreadDisplay,
            maxSpreadPoints = maxSpread,
            latencyMs = latency,
            digits = digits,
            digitsVerified = tradingReady,
            marketPrice = marketPrice,
            tradePlanStatus = confirmedPlanStatus,
            tradePlanEntry = currentBotStatusPublishedPlanText(confirmedPlanEntry),
            tradePlanSL = currentBotStatusPublishedPlanText(confirmedPlanSl),
            tradePlanTP = currentBotStatusPublishedPlanText(confirmedPlanTp),
            tradePlanArrow = currentBotStatusPublishedPlanText(base.tradePlanArrow),
            tradePlanSureProfit = publishedSureProfit,
            tradePlanTarget = base.tradePlanTarget.takeIf { it > 0.0 }
                ?: configuration?.tradePlanTarget?.takeIf { it > 0.0 }
                ?: 0.0,
            armAt = base.armAt.takeIf { it > 0.0 }
                ?: configuration?.armAt?.takeIf { it > 0.0 }
                ?: 0.0,
            effectiveAutoTradeMode = publishedEffectiveMode,
            configuredAutoTradeMode = configuredMode,
            confirmedAutoTradeMode = publishedEffectiveMode,
            requestedAutoTradeMode = requestedMode.takeIf { it in setOf("ON", "OFF", "WATCH") }
                ?: publishedEffectiveMode,
            botGate = confirmedBotGate,
            botReason = confirmedBotReason,
            botLastAction = confirmedLastAction,
            tradeAction = base.tradeAction.takeIf(::currentBotStatusUseful)
                ?: audit?.let { it.lastAction.takeIf(::currentBotStatusUseful) ?: it.decision.takeIf(::currentBotStatusUseful) }
                ?: "WAIT",
            runningTrade = publishedEffectiveMode == "ON",
            mobileControlStatus = health.optString(
                "mobile_order_control_status",
                requestedMode.takeIf { it != "---" } ?: publishedEffectiveMode,
            ),
            mobileControlReason = health.optString("mobile_order_control_reason", base.mobileControlReason),
            onlineMatch = "YES",
            apiType = apiType.ifBlank { "---" },
            accountMode = accountMode.ifBlank { "---" },
            accountCurrency = health.optString("account_currency")
                .ifBlank { base.accountCurrency.ifBlank { "USD" } },
            sureProfitMode = base.sureProfitMode.takeUnless { it.isBlank() || it == "---" }
                ?: configuration?.sureProfitMode.orEmpty(),
            mt5SyncStatus = if (tradingReady) "OK" else "WAIT",
            activityLogs = publishedActivity,
            inputSettings = base.inputSettings.ifEmpty { configuration?.inputSettings.orEmpty() },
            updatedAt = updatedAt,
            stale = !tradingReady,
        )
    }
}
