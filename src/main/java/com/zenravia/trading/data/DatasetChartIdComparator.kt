/*
 * Sorts JSON objects by "id" ascending, treating a missing id as 0. For example, 3 sorts before 7.
 */
package com.zenravia.trading.data

import org.json.JSONObject

private class DatasetChartIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as JSONObject).optLong("id", 0L), (b as JSONObject).optLong("id", 0L))
    }
}
