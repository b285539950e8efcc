/*
 * Fetches server health from the API and returns any thrown error as a failed Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.Health

suspend fun AppViewModel.fetchHealth(): Result<Health> = runCatching {
    api.health()
}
