package com.zenravia.trading.data

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

// Dataset panel and dataset configuration parsing, which picks the newest matching
// dataset row for a bot source.
class ApiHttpClient {

    private fun parseDatasetPanelState(
        root: JSONObject,
        authority: BotSourceIdentity,
        audit: AuditSnapshot?,
        chart: ChartSnapshot? = null
    ): DatasetPanelState? {
        // Newest first by id, then by created_at. Rows without an id sort as 0, after every
        // positive id.
        val rows = datasetRows(root)
            .sortedWith(
                compareByDescending<JSONObject> { it.optLong("id", 0L) }
                    .thenByDescending { parseBridgeEpochSeconds(it.optString("created_at")) }
            )
        val latestChartBarEpochSeconds = chart?.bars?.lastOrNull()?.time ?: 0L
        // Age limit is one timeframe plus 120 s, clamped to 120 s..24 h. A 300 s timeframe gives
        // 420 s, and anything past 86280 s caps at 86400 s.
        val maxAllowedAgeSeconds = max(120L, min(timeframeSeconds(authority.timeframe) + 120L, 24L * 60L * 60L))
        for (row in rows) {
            val rowSymbol = row.optString("symbol").trim()
            val rowTimeframe = row.optString("timeframe").trim().uppercase(Locale.US)
            // A blank value on either side counts as a match. Only two non-blank, differing values
            // reject the row.
            if (authority.symbol.isNotBlank() && rowSymbol.isNotBlank() && !authority.symbol.equals(rowSymbol, ignoreCase = true)) {
                continue
            }
            if (authority.timeframe.isNotBlank() && rowTimeframe.isNotBlank() && !authority.timeframe.equals(rowTimeframe, ignoreCase = true)) {
                continue
            }
            val payload = datasetSignalPayload(row) ?: continue
            val features = payload.features
            val signalState = payload.signalState
            val health = payload.health
            val status = parseBotStatusResponse(
                JSONObject()
                    .put("signal_state", signalState)
                    .put("health", health)
                    .put("symbol", rowSymbol)
                    .put("timeframe", rowTimeframe)
                    .put("bid", row.optDouble("bid", 0.0))
                    .put("ask", row.optDouble("ask", 0.0))
                    .put("spread", row.optInt("spread", 0))
                    .put("updated_at", row.optString("created_at"))
            )
            // The parsed status is checked again. "---" counts as unknown and never rejects.
            if (authority.symbol.isNotBlank() && status.symbol.isNotBlank() && status.symbol != "---" &&
                !authority.symbol.equals(status.symbol, ignoreCase = true)
            ) {
                continue
            }
            if (authority.timeframe.isNotBlank() && status.timeframe.isNotBlank() && status.timeframe != "---" &&
                !authority.timeframe.equals(status.timeframe, ignoreCase = true)
            ) {
                continue
            }
            val datasetEaVersion = normalizeEaVersion(status.eaVersion)
            // The authority's version wins, with the audit's as fallback. Once a version is
            // expected, rows with no version are skipped.
            val expectedEaVersion = normalizeEaVersion(authority.eaVersion.ifBlank { audit?.eaVersion.orEmpty() })
            if (expectedEaVersion.isNotBlank() &&
                (datasetEaVersion.isBlank() || !expectedEaVersion.equals(datasetEaVersion, ignoreCase = true))
            ) {
                continue
            }
            // Lookup order is signal_state, then health, then features, trying snake_case before
            // camelCase. Zero or negative means unknown.
            val accountLogin = signalState.optLong(
                "account_login",
                signalState.optLong("accountLogin", 0L)
            ).takeIf { it > 0L }
                ?: health.optLong("account_login", health.optLong("accountLogin", 0L)).takeIf { it > 0L }
                ?: features.optLong("account_login", features.optLong("accountLogin", 0L)).takeIf { it > 0L }
                ?: 0L
            // A row is rejected only when both logins are known and they differ.
            if (accountLogin > 0L && authority.accountLogin > 0L && accountLogin != authority.accountLogin) {
                continue
            }
            if (accountLogin > 0L && audit != null && audit.accountLogin > 0L && accountLogin != audit.accountLogin) {
                continue
            }
            val createdAtEpochSeconds = parseBridgeEpochSeconds(row.optString("created_at"))
            // The reference is the later of the two clocks.
            val referenceEpochSeconds = max(
                authority.updatedAtEpochSeconds,
                audit?.serverEpochSeconds ?: 0L
            )
            // With a 420 s limit and a reference of 10000, a row created before 9580 is skipped.
            if (referenceEpochSeconds > 0L && createdAtEpochSeconds > 0L &&
                createdAtEpochSeconds + maxAllowedAgeSeconds < referenceEpochSeconds
            ) {
                continue
            }
            // bar_time may be a date string or raw epoch seconds.
            val rowBarTime = parseBridgeEpochSeconds(row.optString("bar_time"))
                .takeIf { it > 0L }
                ?: row.optLong("bar_time", 0L)
            val timeframeDurationSeconds = timeframeSeconds(authority.timeframe.ifBlank { rowTimeframe })
            // Skip rows more than one timeframe behind the last chart bar. An empty chart disables
            // this check.
            if (latestChartBarEpochSeconds > 0L && rowBarTime > 0L &&
                rowBarTime + timeframeDurationSeconds < latestChartBarEpochSeconds
            ) {
                continue
            }
            return DatasetPanelState(
                status,
                row.optLong("id", 0L),
                createdAtEpochSeconds,
                rowBarTime
            )
        }
        // No row passed every filter.
        return null
    }

    private fun parseDatasetConfigurationState(
        root: JSONObject,
        authority: BotSourceIdentity,
        currentEaVersion: String
    ): BotStatus? {
        // Takes the first row that passes, in the same newest-first order as the panel state.
        return datasetRows(root)
            .sortedWith(
                compareByDescending<JSONObject> { it.optLong("id", 0L) }
                    .thenByDescending { parseBridgeEpochSeconds(it.optString("created_at")) }
            )
            .firstNotNullOfOrNull { row ->
                val rowSymbol = row.optString("symbol").trim()
                val rowTimeframe = row.optString("timeframe").trim().uppercase(Locale.US)
                if (authority.symbol.isNotBlank() && rowSymbol.isNotBlank() && !authority.symbol.equals(rowSymbol, ignoreCase = true)) {
                    return@firstNotNullOfOrNull null
                }
                if (authority.timeframe.isNotBlank() && rowTimeframe.isNotBlank() &&
                    !authority.timeframe.equals(rowTimeframe, ignoreCase = true)
                ) {
                    return@firstNotNullOfOrNull null
                }
                val payload = datasetSignalPayload(row) ?: return@firstNotNullOfOrNull null
                val signalState = payload.signalState
                val health = payload.health
                val status = parseBotStatusResponse(
                    JSONObject()
                        .put("signal_state", signalState)
                        .put("health", health)
                        .put("symbol", rowSymbol)
                        .put("timeframe", rowTimeframe)
                        .put("updated_at", row.optString("created_at"))
                )
                val datasetEaVersion = normalizeEaVersion(status.eaVersion)
                when {
                    currentEaVersion.isNotBlank() && datasetEaVersion.isBlank() -> null
                    currentEaVersion.isNotBlank() && !currentEaVersion.equals(datasetEaVersion, ignoreCase = true) -> null
                    // Rows with no input settings, plan target, arm level or spread limit are
                    // skipped. `!(x > 0.0)` also treats NaN as absent.
                    status.inputSettings.isEmpty() && !(status.tradePlanTarget > 0.0) &&
                        !(status.armAt > 0.0) && status.maxSpreadPoints <= 0 -> null
                    else -> status
                }
            }
    }

}
