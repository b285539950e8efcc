package com.zenravia.trading.ui

// Maps a list index to the key of the item at that index.
class MarketsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if the index is outside the bounds of items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
