/*
 * Fetches the USD to PHP rate only when the view model reports that it needs a refresh.
 */
package com.zenravia.trading

import com.zenravia.trading.data.ExchangeRateSnapshot

suspend fun AppViewModel.fetchExchangeRate(): Result<ExchangeRateSnapshot?> {
    return if (exchangeRateNeedsRefresh()) {
        runCatching { api.usdToPhpRate() }
    } else {
        // A successful null means no fetch was attempted, so callers can tell a skipped fetch from
        // a failed one.
        Result.success(null)
    }
}
