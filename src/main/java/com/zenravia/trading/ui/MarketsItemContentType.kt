/*
 * Content-type provider that returns null for every item it is given.
 */
package com.zenravia.trading.ui

object MarketsItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
