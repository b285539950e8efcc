/*
 * Groups the per-area API facades, which all share one ApiHttpClient built from the application
 * context. Since the constructor is private, create is the only way to get an instance.
 */
package com.zenravia.trading.data

import android.content.Context

class ApiServices private constructor(http: ApiHttpClient) {
    val auth = AuthApi(http)
    val home = HomeApi(http)
    val market = MarketApi(http)
    val chart = ChartApi(http)
    val history = HistoryApi(http)
    val chat = ChatApi(http)
    val bot = BotApi(http)
    val account = AccountApi(http)
    val script = ScriptApi(http)
    val strategyTemplates = StrategyTemplateApi(http)

    companion object {
        fun create(context: Context): ApiServices {
            val appContext = context.applicationContext
            val http = ApiHttpClient(appContext)
            return ApiServices(http)
        }
    }
}
