package com.zenravia.trading.ui

/**
 * Default `contentType` for lazy list items: every item maps to null.
 */
object NullItemLambda : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all items share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
