package com.zenravia.trading.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.zenravia.trading.AppUiState
import com.zenravia.trading.MainTab
import com.zenravia.trading.MobileViewModels
import com.zenravia.trading.data.User

internal class MainAppContent(
    private val state: AppUiState,
    private val user: User,
    private val viewModels: MobileViewModels,
) : @Composable (PaddingValues) -> Unit {
    /**
     * The padding is passed on unchanged, so each screen applies the outer insets itself.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Exactly one screen is shown per selected tab. A tab with no branch here renders nothing.
        when (state.selectedTab) {
            // Opening history only switches the selected tab through the session view model. The
            // trade list shown there comes from the same state.trades used on this screen.
            MainTab.Home -> HomeScreen(
                user = user,
                health = state.health,
                positions = state.positions,
                quotes = state.quotes,
                trades = state.trades,
                lastRefreshed = state.lastRefreshed,
                innerPadding = padding,
                onOpenHistory = { viewModels.session.selectTab(MainTab.History) },
            )
            MainTab.Markets -> MarketsScreen(
                quotes = state.quotes,
                health = state.health,
                commandUpdating = state.mobileCommandUpdating,
                innerPadding = padding,
                onSelectQuote = viewModels.market::selectQuote,
            )
            // The flag passed to saveStrategyDraft tells the two save actions apart: false backs
            // save-and-activate and true backs save-only. Swapping them would change which button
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
                onRefresh = { viewModels.chart.refreshChart() },
                onRequestTimeframe = viewModels.chart::requestTimeframe,
                onRequestMarket = viewModels.market::requestChartMarket,
                onHorizontalScopeChange = viewModels.chart::setHorizontalScope,
                onSecondPairChange = viewModels.chart::setSecondPair,
                onToggleDrawing = viewModels.scriptBuilder::toggleDrawing,
                onClearDrawings = viewModels.scriptBuilder::clearDrawings,
                onSourceChange = viewModels.scriptBuilder::setScriptSource,
                onSelectVersion = viewModels.scriptBuilder::primeScriptFromVersion,
                onSelectStrategyTarget = viewModels.scriptBuilder::selectStrategyTarget,
                onClearStrategyDraft = viewModels.scriptBuilder::clearStrategyDraft,
                onSaveAndActivateScript = { viewModels.scriptBuilder.saveStrategyDraft(false) },
                onSaveOnlyScript = { viewModels.scriptBuilder.saveStrategyDraft(true) },
                onRunBackgroundScript = viewModels.scriptBuilder::createBackgroundScriptRun,
                onUpdateBackgroundScript = viewModels.scriptBuilder::createBackgroundScriptUpdatePlan,
            )
            // Opening the chart switches tabs the same way. It does not pass a trade or market to
            // the chart.
            MainTab.History -> HistoryScreen(
                trades = state.trades,
                health = state.health,
                innerPadding = padding,
                onOpenChart = { viewModels.session.selectTab(MainTab.Chart) },
            )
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
                onSend = viewModels.chat::sendMessage,
                onRefresh = { viewModels.chat.refreshChat() },
                onSelectContact = viewModels.chat::selectContact,
                onDecide = viewModels.chat::sendDecision,
                onOpenScreenshot = viewModels.chat::openMessageImage,
                onSendScreenshot = viewModels.chat::sendImageAttachment,
                onMarkInboxRead = viewModels.chat::markInboxThreadRead,
            )
            MainTab.Account -> AccountScreen(
                user = user,
                health = state.health,
                botStatus = state.botStatus,
                innerPadding = padding,
                loading = state.loading,
                botControlUpdating = state.botControlUpdating,
                requestedAutoTradeMode = state.requestedAutoTradeMode,
                onAction = viewModels.account::sendAction,
                onRefresh = viewModels.account::refreshData,
                onSavePreferences = viewModels.account::saveAccountSettings,
                onRequestAutoTradeMode = viewModels.account::requestAutoTradeMode,
            )
            }
    }
}
