/*
 * Orders elements by Candle.time, smallest first, casting both arguments to Candle, so other
 * element types throw ClassCastException.
 */
package com.zenravia.trading.data

class ChartSnapshotCandleComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Candle).time,
        (b as Candle).time,
    )
}
