/*
 * Forwards list and single-item requests to ApiHttpClient, and item declares JSONException.
 */
package com.zenravia.trading.data

import org.json.JSONException

/** Read-only strategy template catalogue. */
class StrategyTemplateApi(private val http: ApiHttpClient) {
    suspend fun list() = http.strategyTemplates()
    @Throws(JSONException::class)
    suspend fun item(id: Long) = http.strategyTemplate(id)
}
