/*
 * Fetches open positions, and a thrown API error comes back as a failed Result.
 */
package com.zenravia.trading

import com.zenravia.trading.data.Position

suspend fun AppViewModel.fetchPositions(): Result<List<Position>> = runCatching {
    api.positions()
}
