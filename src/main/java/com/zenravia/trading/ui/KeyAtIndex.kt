package com.zenravia.trading.ui

/**
 * Maps a lazy list index to the key of the item at that index.
 */
class KeyAtIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws. The key must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
