package com.zenravia.trading.ui

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so all items share one content type.
 */
object MarketsItemContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
