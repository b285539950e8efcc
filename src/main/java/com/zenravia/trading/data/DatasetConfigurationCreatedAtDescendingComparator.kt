/*
 * Sorts by the wrapped comparator. Only when it reports a tie does it fall back to each entry's
 * "created_at", parsed by the client, newest first.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class DatasetConfigurationCreatedAtDescendingComparator<T>(
    private val previous: Comparator<T>,
    private val client: ApiHttpClient,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val tb = b as JSONObject
        val tbEp = client.parseBridgeEpochSeconds(tb.optString("created_at"))
        val ta = a as JSONObject
        val taEp = client.parseBridgeEpochSeconds(ta.optString("created_at"))
        // Comparing b before a gives descending order, so times 200 and 100 put 200 first.
        return compareValues(tbEp, taEp)
    }
}
