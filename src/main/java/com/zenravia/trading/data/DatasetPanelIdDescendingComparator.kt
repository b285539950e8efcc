/*
 * Orders JSON objects by "id" from highest to lowest. Absent ids default to 0.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class DatasetPanelIdDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as JSONObject).optLong("id", 0L), (a as JSONObject).optLong("id", 0L))
    }
}
