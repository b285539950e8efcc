package com.zenravia.trading.ui

/**
 * Maps a lazy list index to the content type of the item at that index.
 */
class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
