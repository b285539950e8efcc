/*
 * Sorts candles by their time field in ascending order.
 */
package com.zenravia.trading.data

private class ChartSnapshotCandleTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as Candle).time, (b as Candle).time)
    }
}
