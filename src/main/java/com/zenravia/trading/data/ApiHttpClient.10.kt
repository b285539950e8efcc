package com.zenravia.trading.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ApiHttpClient {
    private var cachedBotMonitor: BotMonitorSnapshot? = null
    private var cachedBotMonitorAt: Long = 0L
    private var lastBotPositionFetchAt: Long = 0L
    private val botMonitorMutex = Mutex()

    /**
     * Bot-only monitor snapshot built from the live-state and health data, cached briefly.
     */
    suspend fun botMonitorSnapshot(): BotMonitorSnapshot = withContext(Dispatchers.Default) {
        botMonitorMutex.withLock {
            val now = System.currentTimeMillis()

            // Serve a very short-lived cache; the mutex keeps a single refresh in flight.
            cachedBotMonitor?.let { cached ->
                if (now - cachedBotMonitorAt < 1250L) return@withContext cached
            }

            // Poll live state first.
            val liveState = runCatching {
                // If this request and the health fallback both throw, the exception propagates out
                // of the snapshot call and nothing is cached.
                request(cacheBust("api/trading/live-state"))
            }.getOrElse {
                // Fall back to the health endpoint if live state fails.
                request(cacheBust("api/trading/health"))
            }
            // Prefer a health response carrying the EA signal state when live state lacks it.
            val root = if (exactEaSignalState(liveState) != null) {
                liveState
            } else {
                runCatching { request(cacheBust("api/trading/health")) }.getOrNull()
                    ?.takeIf { exactEaSignalState(it) != null }
                    ?: liveState
            }

            // Bot status comes only from the EA bridge state; without it a waiting status is used.
            val botFromBridge = exactBotPanelStatus(root) ?: waitingBotPanelStatus(liveState)
            val diagnostics = parseHealthResponse(liveState, botFromBridge)
            val bridgeIdentity = currentBridgeHeaderIdentity(liveState)

            val previous = cachedBotMonitor
            val cachedPositions = previous?.positions
                ?.takeIf {
                    // Cached positions are reused for up to 30 seconds, and only while the
                    // bridge's symbol and EA version are unchanged.
                    previous.botStatus.symbol.equals(botFromBridge.symbol, ignoreCase = true) &&
                        previous.botStatus.eaVersion.equals(botFromBridge.eaVersion, ignoreCase = true) &&
                        now - cachedBotMonitorAt < 30000L
                }
            val inlinePositions = parsePositionsSnapshot(liveState)
                ?: parsePositionsSnapshot(root)
            val botSeemsManagingTrade = botFromBridge.botGate.contains("MANAGING", ignoreCase = true) ||
                botFromBridge.tradePlanStatus.contains("ACTIVE", ignoreCase = true) ||
                botFromBridge.botReason.contains("active BUY", ignoreCase = true) ||
                botFromBridge.botReason.contains("active SELL", ignoreCase = true)

            // Fetch positions only when the bot seems to manage a trade and none are known,
            // at most once per 30 seconds; a failed fetch is ignored.
            val fetchedPositions = if (
                inlinePositions == null &&
                cachedPositions == null &&
                botSeemsManagingTrade &&
                now - lastBotPositionFetchAt >= 30000L
            ) {
                // Stamped before the request, so a failed or slow fetch still blocks retries for
                // the next 30 seconds.
                lastBotPositionFetchAt = now
                runCatching {
                    val positionsRoot = request(cacheBust("api/trading/positions"))
                    // A successful response without parseable positions gives an empty list, so no
                    // more fetches are tried while it stays cached.
                    parsePositionsSnapshot(positionsRoot) ?: emptyList<Position>()
                }.getOrNull()
            } else {
                null
            }

            // Priority order is inline, then cached, then freshly fetched positions, then empty.
            val positions = (inlinePositions ?: cachedPositions ?: fetchedPositions ?: emptyList<Position>())
                .filter { position ->
                    val symbolMatches = botFromBridge.symbol == "---" ||
                        position.symbol.equals(botFromBridge.symbol, ignoreCase = true)
                    // A login of zero or below on either side counts as unknown and matches any
                    // account.
                    val accountMatches = bridgeIdentity.accountLogin <= 0L ||
                        position.accountLogin <= 0L ||
                        bridgeIdentity.accountLogin == position.accountLogin
                    symbolMatches && accountMatches
                }

            BotMonitorSnapshot(
                diagnostics = diagnostics,
                botStatus = botFromBridge,
                positions = positions
            ).also {
                cachedBotMonitor = it
                // Stamped after the requests finish, so the 1250 ms window starts from completion,
                // not from entry.
                cachedBotMonitorAt = System.currentTimeMillis()
            }
        }
    }

}
