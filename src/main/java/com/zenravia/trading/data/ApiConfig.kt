package com.zenravia.trading.data

import com.zenravia.trading.BuildConfig

object ApiConfig {
    /**
     * The build's server address (BuildConfig.API_BASE_URL); the system property
     * zenravia.api.baseUrl overrides it, e.g. to point the app at the local stand-in.
     */
    val baseUrl: String = System.getProperty("zenravia.api.baseUrl", BuildConfig.API_BASE_URL).trimEnd('/') + "/"
    /** The USD/PHP rate service; the system property zenravia.rate.url overrides it. */
    val usdToPhpRateUrl: String = System.getProperty("zenravia.rate.url", "https://api.frankfurter.dev/v2/rate/USD/PHP")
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
