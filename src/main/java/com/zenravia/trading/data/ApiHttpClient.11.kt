package com.zenravia.trading.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part of the class ApiHttpClient: the trading sync that gathers live state,
// chart, dataset, audit and position data under a mutex, merges the timeframe state and
// caches the result. The other parts of the class are in other files.
// Listed members used here:
//   private fun cacheBust(path: String): String
//   private suspend fun request(path: String, method: String? = null, body: JSONObject? = null): JSONObject
//   class BotSourceIdentity
class ApiHttpClient {
    /**
     * Serialises whole syncs so concurrent callers never interleave requests or race on the two
     * cache fields below; both are read and written only under this lock.
     */
    private val tradingSyncMutex = Mutex()
    private var cachedTradingSync: TradingSyncSnapshot? = null
    private var cachedTradingSyncAt: Long = 0L
    suspend fun tradingSync(
        limit: Int = 120,
        includeDatasetFallback: Boolean = true,
        includeChartPayload: Boolean = true
    ): TradingSyncSnapshot = withContext(Dispatchers.Default) {
        tradingSyncMutex.withLock {
            // Replaces a missing or placeholder chart identity, quote or digits with the bot status
            // values, falling back to the bridge identity for symbol and timeframe.
            fun normalizeChartIdentity(
                bot: BotStatus,
                authority: BotSourceIdentity,
                snapshot: ChartSnapshot?
            ): ChartSnapshot? {
                if (snapshot == null) return null
                val symbol = snapshot.symbol.takeUnless { it.isBlank() || it == "---" }
                    ?: bot.symbol.takeUnless { it == "---" }
                    ?: authority.symbol
                val timeframe = snapshot.timeframe.takeUnless { it.isBlank() || it == "---" }
                    ?: bot.timeframe.takeUnless { it == "---" }
                    ?: authority.timeframe
                // Non-positive bid or ask falls back to the bot market price. Digits outside 2..10
                // fall back to the bot digits.
                return snapshot.copy(
                    symbol = symbol,
                    timeframe = timeframe,
                    bid = snapshot.bid.takeIf { it > 0.0 } ?: bot.marketPrice,
                    ask = snapshot.ask.takeIf { it > 0.0 } ?: bot.marketPrice,
                    digits = snapshot.digits.takeIf { it in 2..10 } ?: bot.digits,
                    updatedAt = snapshot.updatedAt ?: bot.updatedAt
                )
            }

            // A chart matches when it has bars and its symbol and timeframe agree with the
            // bridge identity (or the bot status when the identity is blank); "---" counts as unknown.
            fun matchesBridge(
                authority: BotSourceIdentity,
                bot: BotStatus,
                snapshot: ChartSnapshot?
            ): Boolean {
                // A chart without bars never matches, whatever its identity.
                if (snapshot == null || snapshot.bars.isEmpty()) return false
                // A blank identity borrows the bot value. If both are blank or "---", any chart
                // with bars matches.
                val expectedSymbol = authority.symbol.ifBlank { bot.symbol.takeUnless { it == "---" }.orEmpty() }
                val expectedTimeframe = authority.timeframe.ifBlank { bot.timeframe.takeUnless { it == "---" }.orEmpty() }
                val symbolMatches = expectedSymbol.isBlank() || snapshot.symbol == "---" ||
                    snapshot.symbol.equals(expectedSymbol, true)
                val timeframeMatches = expectedTimeframe.isBlank() || snapshot.timeframe == "---" ||
                    snapshot.timeframe.equals(expectedTimeframe, true)
                return symbolMatches && timeframeMatches
            }

            val now = System.currentTimeMillis()
            val previous = cachedTradingSync
            // Reuses the last snapshot for 750 ms, unless the caller wants a chart and the cached
            // one has no bars. Returning here still releases the lock because withLock unlocks in
            // a finally block.
            if (previous != null &&
                now - cachedTradingSyncAt < 750L &&
                (!includeChartPayload || previous.chart.bars.isNotEmpty())
            ) return@withContext previous
            // Clamps the bar count, so 500 becomes 300 and 5 becomes 20.
            val safeCandles = limit.coerceIn(20, 300)
            // A failed live-state call falls back to health. The health request is not wrapped, so
            // the sync throws if both fail.
            val liveStateRoot = runCatching { request(cacheBust("api/trading/live-state")) }.getOrNull()
            val coreRoot = liveStateRoot ?: request(cacheBust("api/trading/health"))
            val healthRoot = healthEnvelope(coreRoot)
            val authority = currentBridgeHeaderIdentity(coreRoot)
            // Prefers a root that carries explicit EA signal state: the core root first, then its
            // health envelope, then the cached copy.
            val exactBotRoot = when {
                coreRoot.containsExplicitEaSignalState() -> coreRoot
                healthRoot.containsExplicitEaSignalState() -> healthRoot
                else -> cachedExactBotRoot(now)
            }
            val exactBotStatus = exactBotRoot
                ?.takeIf { it.containsExplicitEaSignalState() }
                ?.let { root ->
                    parseBotStatusResponse(root).takeIf {
                        // The parsed status is kept only when its source identity fully matches
                        // the bridge header. Otherwise it is discarded and the plain health status
                        // is used.
                        authority.sameCurrentBridgeIdentity(botSourceIdentity(root, it), requireCompleteBotSource = true)
                    }
                }
            val incomingBotStatus = exactBotStatus ?: parseBotStatusResponse(healthRoot)
            // Even without a chart payload, 20 bars are fetched because this root also supplies
            // bot status, timeframe state, KSL state and positions.
            val fullChartCandles = if (includeChartPayload) safeCandles else 20
            val fullChartRoot = runCatching {
                request(cacheBust(ChartRoutes.chart(fullChartCandles)))
            }.getOrNull()
            val fullChart = fullChartRoot?.let { parseChartSnapshot(it, fullChartCandles) }
            // Consulted only when the exact bot root gave no verified status.
            val fullChartBotStatus = fullChartRoot
                ?.takeIf { exactBotStatus == null && it.containsExplicitEaSignalState() }
                ?.let { root ->
                    parseBotStatusResponse(root).takeIf {
                        authority.sameCurrentBridgeIdentity(botSourceIdentity(root, it), requireCompleteBotSource = true)
                    }
                }
            val selectedBotStatus = exactBotStatus ?: fullChartBotStatus
            // The dataset root is used only when no verified status exists and the bridge identity
            // has both a symbol and a timeframe.
            val authorityDataset = if (selectedBotStatus != null || authority.symbol.isBlank() || authority.timeframe.isBlank()) null else cachedDatasetRoot(now, authority.symbol, authority.timeframe)
            val fallbackAudit = if (selectedBotStatus != null) null else parseAuditSnapshot(cachedAuditRoot(now), authority)
            val authorityDatasetState = parseDatasetPanelState(authorityDataset, authority, fallbackAudit, fullChart)
            val authorityConfigEaVersion = authority.eaVersion.ifBlank { fallbackAudit?.eaVersion?.takeUnless(String::isBlank).orEmpty() }
                .ifBlank { incomingBotStatus.eaVersion }
                .normalizeEaVersion()
            val activeInputs = parseDatasetConfigurationState(authorityDataset, authority, authorityConfigEaVersion)
                ?: incomingBotStatus.takeIf { it.inputSettings.isNotEmpty() || it.tradePlanTarget > 0.0 || it.armAt > 0.0 || it.maxSpreadPoints > 0 }
            val derivedBotStatus = selectedBotStatus
                ?: authorityDatasetState?.bot
                ?: incomingBotStatus.withoutUnverifiedExecutionState()
            val botStatus = coreRoot.currentBotStatus(
                fullChartRoot = fullChartRoot,
                authoritativeStatus = derivedBotStatus,
                authoritativeStatusFetched = selectedBotStatus != null || authorityDatasetState != null,
                activeInputStatus = activeInputs,
                sourceIdentity = authority,
                fallbackAudit = fallbackAudit,
                kslFallback = parseKslPanelState(fullChartRoot)
            )
            val health = parseHealthResponse(coreRoot, botStatus)

            // Chart payloads are only normalised when the caller asked for a chart; otherwise the
            // previous complete chart is reused.
            val fullChartNormalized = if (includeChartPayload) {
                normalizeChartIdentity(botStatus, authority, fullChart)
            } else null
            val healthChartNormalized = if (includeChartPayload) {
                normalizeChartIdentity(botStatus, authority, parseChartSnapshot(healthRoot, safeCandles))
            } else null
            // The dataset is requested only when a chart was asked for, neither fetched chart
            // matches the bridge, and the identity is complete. Even then its chart must match to
            // be used.
            val datasetFallbackChart = if (!includeChartPayload || !includeDatasetFallback) {
                null
            } else if (matchesBridge(authority, botStatus, fullChartNormalized) ||
                matchesBridge(authority, botStatus, healthChartNormalized)
            ) {
                null
            } else if (authority.symbol.isBlank() || authority.timeframe.isBlank()) {
                null
            } else {
                val datasetRoot = runCatching {
                    request(cacheBust(ChartRoutes.mlDataset(safeCandles, authority.symbol, authority.timeframe)))
                }.getOrNull()
                normalizeChartIdentity(botStatus, authority, parseDatasetChart(datasetRoot, safeCandles))
                    ?.takeIf { matchesBridge(authority, botStatus, it) }
            }
            // Without a chart payload, the last chart with bars is carried over instead of the
            // 20-bar fetch.
            val preservedChart = previous?.chart?.takeIf { !includeChartPayload && it.bars.isNotEmpty() }
            // Priority is preserved, full chart, health chart, then dataset. If none applies, an
            // empty-bar chart is built from the bot status.
            val chart = when {
                preservedChart != null -> preservedChart
                fullChartNormalized != null && matchesBridge(authority, botStatus, fullChartNormalized) -> fullChartNormalized
                healthChartNormalized != null && matchesBridge(authority, botStatus, healthChartNormalized) -> healthChartNormalized
                datasetFallbackChart != null -> datasetFallbackChart
                else -> ChartSnapshot(
                    symbol = botStatus.symbol,
                    timeframe = botStatus.timeframe,
                    bid = botStatus.marketPrice,
                    ask = botStatus.marketPrice,
                    digits = botStatus.digits,
                    updatedAt = botStatus.updatedAt,
                    bars = emptyList()
                )
            }
            val revisionKeys = arrayOf(
                "chart_state_revision", "chart_revision", "timeframe_revision",
                "bridge_revision", "revision"
            )
            val healthTimeframeState = parseTimeframeStateResponse(healthRoot)
            val chartTimeframeState = parseTimeframeStateResponse(fullChartRoot)
            // A higher revision wins; otherwise a non-waiting state replaces a waiting one.
            var timeframeState = if (chartTimeframeState.revision > healthTimeframeState.revision) {
                chartTimeframeState
            } else if (!chartTimeframeState.status.equals("waiting", true) &&
                healthTimeframeState.status.equals("waiting", true)
            ) {
                chartTimeframeState
            } else {
                healthTimeframeState
            }
            var revision = timeframeState.revision.takeIf { it > 0L }
                ?: firstLongCompat(healthRoot, *revisionKeys)
                ?: fullChartRoot?.let { firstLongCompat(it, *revisionKeys) }
            // The timeframe-state endpoint is hit only when no revision is found in the parsed
            // state or under any of the revision keys.
            val timeframeRoot = if (revision == null) {
                runCatching { request(cacheBust("api/trading/timeframe-state")) }.getOrNull()
            } else null
            val fallbackTimeframeState = parseTimeframeStateResponse(timeframeRoot)
            timeframeState = if (fallbackTimeframeState.revision > timeframeState.revision) {
                fallbackTimeframeState
            } else if (!fallbackTimeframeState.status.equals("waiting", true) &&
                timeframeState.status.equals("waiting", true)
            ) {
                fallbackTimeframeState
            } else {
                timeframeState
            }
            // A positive revision from the merged state overrides one read from the raw revision
            // keys.
            if (timeframeState.revision > 0L) revision = timeframeState.revision
            // Alignment needs both sides known, not "---", with symbol and timeframe equal
            // ignoring case.
            val alignmentKnown = chart.symbol != "---" && botStatus.symbol != "---" &&
                chart.symbol.equals(botStatus.symbol, true) &&
                chart.timeframe != "---" && botStatus.timeframe != "---" &&
                chart.timeframe.equals(botStatus.timeframe, true)
            // An explicit non-waiting status is passed through unchanged. When it is absent,
            // "waiting_revision" marks a fresh, aligned bot whose revision is still unknown.
            val syncState = when {
                timeframeState.status.isNotBlank() && !timeframeState.status.equals("waiting", true) -> timeframeState.status
                !botStatus.isStale && alignmentKnown && revision != null -> "synced"
                !botStatus.isStale && alignmentKnown -> "waiting_revision"
                else -> "waiting"
            }
            val resolvedTimeframeState = timeframeState.copy(
                requestedSymbol = timeframeState.requestedSymbol.ifBlank { chart.symbol.takeIf { it != "---" }.orEmpty() },
                confirmedSymbol = timeframeState.confirmedSymbol.ifBlank { botStatus.symbol.takeIf { it != "---" }.orEmpty() },
                requested = timeframeState.requested.ifBlank { chart.timeframe.takeIf { it != "---" }.orEmpty() },
                confirmed = timeframeState.confirmed.ifBlank { botStatus.timeframe.takeIf { it != "---" }.orEmpty() },
                status = syncState,
                origin = timeframeState.origin.ifBlank { "shared_mobile_sync" },
                revision = revision ?: 0L
            )
            // Positions embedded in any root win over a separate request. If that request fails,
            // the previous snapshot's positions are kept, or an empty list when there is none.
            val positions = coreRoot.parsePositionsSnapshot()
                ?: healthRoot.parsePositionsSnapshot()
                ?: fullChartRoot.parsePositionsSnapshot()
                ?: runCatching { positions() }.getOrElse { previous?.positions ?: emptyList() }
            TradingSyncSnapshot(
                health = health,
                bot = botStatus,
                chart = chart,
                timeframeState = resolvedTimeframeState,
                positions = positions
            ).also {
                cachedTradingSync = it
                // The time is taken after the build, so the 750 ms window counts from completion.
                cachedTradingSyncAt = System.currentTimeMillis()
            }
        }
    }
}
