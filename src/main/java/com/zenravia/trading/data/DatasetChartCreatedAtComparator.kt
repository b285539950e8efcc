/*
 * Breaks ties from the wrapped comparator by parsed "created_at" time, oldest first.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class DatasetChartCreatedAtComparator<T>(
    private val previous: Comparator<T>,
    private val client: ApiHttpClient,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        // When "created_at" is missing, optString yields an empty string. Its ordering then
        // depends on parseBridgeEpochSeconds.
        val ta = client.parseBridgeEpochSeconds((a as JSONObject).optString("created_at"))
        val tb = client.parseBridgeEpochSeconds((b as JSONObject).optString("created_at"))
        return compareValues(ta, tb)
    }
}
