/*
 * Paths for the template list and for one template, which appends its id.
 */
package com.zenravia.trading.data

/** Strategy template endpoints. */
object TemplateRoutes {
    const val LIST = "api/strategy-templates"
    fun item(id: Long): String = "api/strategy-templates/$id"
}
