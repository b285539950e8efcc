/*
 * Refines a wrapped comparator. Entries it ranks equal are ordered by timestamp, newest first.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class AuditSnapshotServerTimeDescendingComparator<T>(
    private val previous: Comparator<T>,
    private val client: ApiHttpClient,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val tb = b as JSONObject
        // Prefers "server_datetime" and falls back to "created_at" when that key is absent. The
        // client then turns the string into epoch seconds.
        val tbEp = client.parseBridgeEpochSeconds(tb.optString("server_datetime", tb.optString("created_at")))
        val ta = a as JSONObject
        val taEp = client.parseBridgeEpochSeconds(ta.optString("server_datetime", ta.optString("created_at")))
        // Passing b's time first reverses the order, so 300 sorts ahead of 100.
        return compareValues(tbEp, taEp)
    }
}
