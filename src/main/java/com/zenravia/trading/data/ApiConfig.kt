package com.zenravia.trading.data

object ApiConfig {
    val baseUrl: String = "https://trading.example/".trimEnd('/') + "/"
    const val CONNECT_TIMEOUT_MS = 15_000
    const val READ_TIMEOUT_MS = 25_000
    const val UPLOAD_READ_TIMEOUT_MS = 35_000
    const val MAX_CONCURRENT_REQUESTS = 2
    const val MAX_SAFE_GET_ATTEMPTS = 2
    const val RECENT_GET_CACHE_MS = 500L
    const val BOT_MONITOR_CACHE_MS = 1_250L
    const val TRADING_SYNC_CACHE_MS = 750L
    const val AUDIT_SNAPSHOT_CACHE_MS = 12_000L
    const val DATASET_SNAPSHOT_CACHE_MS = 4_000L
    const val EXACT_BOT_SNAPSHOT_CACHE_MS = 4_000L
}
