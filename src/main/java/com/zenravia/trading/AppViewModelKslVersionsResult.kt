/*
 * Loads the KSL version list from api, capturing exceptions in the returned Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.KslVersion

suspend fun AppViewModel.kslVersionsResult(): Result<List<KslVersion>> =
    runCatching { api.kslVersions() }
