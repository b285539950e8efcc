/*
 * Groups one instance of each screen's view model into a single value passed around together.
 */
package com.zenravia.trading

data class MobileViewModels(
    val session: AppSessionViewModel,
    val home: HomeViewModel,
    val market: MarketViewModel,
    val chart: ChartViewModel,
    val history: HistoryViewModel,
    val chat: ChatViewModel,
    val account: AccountViewModel,
    val scriptBuilder: ScriptBuilderViewModel
)
