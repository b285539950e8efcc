/*
 * Picks the screen for the selected main tab and wires it to the app's view models. MainAppContent
 * is a composable function object that takes padding; each time it is invoked it reads the
 * selected tab from its stored AppUiState. It passes slices of that state down to the matching
 * screen as plain values and routes the screen's callbacks to the grouped view models in
 * MobileViewModels. On the chart tab, refresh reloads both the chart and the strategy state, and
 * trade and cancel calls use state.chart.symbol from the stored state.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.zenravia.trading.AppUiState
import com.zenravia.trading.MainTab
import com.zenravia.trading.MobileViewModels
import com.zenravia.trading.data.User

/**
 * Implementing the composable function type lets an instance stand wherever a (PaddingValues) ->
 * Unit content lambda is expected. The screens only see the state, user and view models given to
 * the constructor.
 */
internal class MainAppContent(
    private val state: AppUiState,
    private val user: User,
    private val viewModels: MobileViewModels,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Every branch forwards the same padding, named padding or innerPadding depending on the
        // screen.
        when (state.selectedTab) {
            // The history link changes tabs through the session view model's selectTab rather than
            // locally, so the selected tab stays part of the shared state.
            MainTab.Home -> HomeScreen(
                user = user,
                health = state.health,
                positions = state.positions,
                quotes = state.quotes,
                trades = state.trades,
                refreshed = state.lastRefreshed,
                padding = padding,
                onViewHistory = { viewModels.session.selectTab(MainTab.History) },
            )
            // Choosing a symbol here only calls selectMarketSymbol and does not switch tabs.
            MainTab.Markets -> MarketsScreen(
                quotes = state.quotes,
                health = state.health,
                commandUpdating = state.mobileCommandUpdating,
                padding = padding,
                selectSymbol = { viewModels.market.selectMarketSymbol(it) },
            )
            // The flag passed to saveStrategyDraft tells the two save actions apart: true backs
            // save-and-activate and false backs save-only. Swapping them would change which button
            // activates the draft.
            MainTab.Chart -> LiveChartScreen(
                chart = state.chart,
                health = state.health,
                botStatus = state.botStatus,
                positions = state.positions,
                quotes = state.quotes,
                chartRefreshing = state.chartRefreshing,
                commandUpdating = state.mobileCommandUpdating,
                requestedTimeframeParam = state.requestedChartTimeframe,
                timeframeSync = state.timeframeSync,
                scriptSource = state.scriptSource,
                scriptSavedSource = state.scriptSavedSource,
                scriptVersions = state.scriptVersions,
                activeScriptVersionId = state.activeScriptVersionId,
                strategyTarget = state.strategyTarget,
                scriptTemplates = state.scriptTemplates,
                scriptDiagnostics = state.scriptDiagnostics,
                scriptValid = state.scriptValid,
                scriptBusy = state.scriptBusy,
                innerPadding = padding,
                onRefresh = { viewModels.chart.refreshChart(); viewModels.scriptBuilder.refreshStrategyState() },
                onRequestTimeframe = { viewModels.chart.selectChartTimeframe(it) },
                onRequestMarket = { viewModels.market.selectMarketSymbol(it) },
                onTrade = { viewModels.chart.submitManualTrade(it, state.chart.symbol) },
                onCancelOrder = { viewModels.chart.cancelOrder(state.chart.symbol, it) },
                onSourceChange = viewModels.scriptBuilder::updateScriptSource,
                onRenameStrategy = viewModels.scriptBuilder::renameStrategy,
                onValidateScript = { viewModels.scriptBuilder.validateStrategyScript() },
                onSelectVersion = viewModels.scriptBuilder::loadScriptVersion,
                onUseTemplate = { viewModels.scriptBuilder.useStrategyTemplate(it) },
                onStopStrategy = { viewModels.scriptBuilder.stopStrategy() },
                onSaveAndActivateScript = { viewModels.scriptBuilder.saveStrategyDraft(true) },
                onSaveOnlyScript = { viewModels.scriptBuilder.saveStrategyDraft(false) },
            )
            // openChart switches to the Chart tab without passing a trade or symbol. The chart
            // then shows whatever symbol the chart state already holds.
            MainTab.History -> HistoryScreen(
                trades = state.trades,
                health = state.health,
                padding = padding,
                openChart = { viewModels.session.selectTab(MainTab.Chart) },
            )
            // onSelectContact and onMarkInboxRead both go to openChatContact, so marking an inbox
            // read is done by opening that contact. onSendScreenshot reuses sendChat with empty
            // text and the screenshot as the second argument.
            MainTab.Chat -> ChatScreen(
                user = user,
                messages = state.chatMessages,
                contacts = state.chatContacts,
                unreadByContact = state.chatUnreadByContact,
                imagePreviews = state.chatImagePreviews,
                selectedContactId = state.selectedContactId,
                loading = state.chatLoading,
                sending = state.chatSending,
                aiAutoReplyEnabled = state.aiAutoReplyEnabled,
                innerPadding = padding,
                onSend = { viewModels.chat.sendChat(it) },
                onRefresh = { viewModels.chat.refreshChat() },
                onSelectContact = viewModels.chat::openChatContact,
                onDecide = { viewModels.chat.acceptContact(it) },
                onSendScreenshot = { viewModels.chat.sendChat("", it) },
                onMarkInboxRead = viewModels.chat::openChatContact,
                onRequestContact = { viewModels.chat.requestContact(it) },
                onDelete = { viewModels.chat.deleteChat(it) },
            )
            // Account actions call the account view model directly. Neither logout nor
            // deleteAccount changes the tab here, and deleteAccount forwards the value the screen
            // supplies unchanged.
            MainTab.Account -> AccountScreen(
                user = user,
                health = state.health,
                botStatus = state.botStatus,
                padding = padding,
                loading = state.loading,
                controlUpdating = state.botControlUpdating,
                requestedMode = state.requestedAutoTradeMode,
                setAutoTradeMode = { viewModels.account.setMobileAutoTradeMode(it) },
                testNotification = viewModels.account::testPositionNotification,
                logout = { viewModels.account.logout() },
                deleteAccount = { viewModels.account.deleteAccount(it) },
            )
            }
    }
}
