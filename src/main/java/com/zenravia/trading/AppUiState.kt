/*
 * Holds the whole screen state of the app as one immutable value, with a default for every field
 * so that `AppUiState()` is a complete starting state. That starting state has a session check
 * pending, no signed-in user, the Login auth screen and the Home tab selected, and every list and
 * map empty. Because it is a data class, a change is made by building a new instance with `copy`.
 */
package com.zenravia.trading

import android.graphics.Bitmap
import com.zenravia.trading.data.BotStatus
import com.zenravia.trading.data.ChartSnapshot
import com.zenravia.trading.data.ChatContact
import com.zenravia.trading.data.ChatMessage
import com.zenravia.trading.data.Health
import com.zenravia.trading.data.KslActivationTarget
import com.zenravia.trading.data.KslDiagnostic
import com.zenravia.trading.data.KslVersion
import com.zenravia.trading.data.MarketQuote
import com.zenravia.trading.data.Position
import com.zenravia.trading.data.StrategyTemplate
import com.zenravia.trading.data.TimeframeSyncState
import com.zenravia.trading.data.Trade
import com.zenravia.trading.data.User
import com.zenravia.trading.ui.FallbackUsdToPhp

/**
 * Most Boolean fields default to false and mark work in progress per area, such as chart refresh,
 * bot control, script work, chat loading and sending. `checkingSession` is the one that starts
 * true. `usdToPhpRate` starts at `FallbackUsdToPhp` while `usdToPhpRateAvailable` stays false, so
 * the fallback rate can be told apart from a loaded one. `scriptSource` and `scriptSavedSource`
 * both start empty and are kept as separate fields.
 */
data class AppUiState(
    val checkingSession: Boolean = true,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val user: User? = null,
    val authScreen: AuthScreen = AuthScreen.Login,
    val pendingEmail: String = "",
    val message: String? = null,
    val error: String? = null,
    val selectedTab: MainTab = MainTab.Home,
    val health: Health = Health(),
    val quotes: List<MarketQuote> = emptyList(),
    val positions: List<Position> = emptyList(),
    val trades: List<Trade> = emptyList(),
    val chart: ChartSnapshot = ChartSnapshot(),
    val chartRefreshing: Boolean = false,
    val botStatus: BotStatus = BotStatus(),
    val botControlUpdating: Boolean = false,
    val requestedAutoTradeMode: String? = null,
    val mobileCommandUpdating: Boolean = false,
    val requestedChartTimeframe: String? = null,
    val timeframeSync: TimeframeSyncState = TimeframeSyncState(),
    val scriptSource: String = "",
    val scriptSavedSource: String = "",
    val scriptVersions: List<KslVersion> = emptyList(),
    val activeScriptVersionId: Long? = null,
    val strategyTarget: KslActivationTarget = KslActivationTarget(),
    val scriptTemplates: List<StrategyTemplate> = emptyList(),
    val scriptDiagnostics: List<KslDiagnostic> = emptyList(),
    val scriptValid: Boolean = false,
    val scriptBusy: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(),
    val chatContacts: List<ChatContact> = emptyList(),
    val chatImagePreviews: Map<Long, Bitmap> = emptyMap(),
    val selectedContactId: Int? = null,
    val chatLoading: Boolean = false,
    val chatSending: Boolean = false,
    val chatUnreadCount: Int = 0,
    val chatUnreadByContact: Map<Int, Int> = emptyMap(),
    val aiAutoReplyEnabled: Boolean = false,
    val usdToPhpRate: Double = FallbackUsdToPhp,
    val usdToPhpRateDate: String? = null,
    val usdToPhpRateAvailable: Boolean = false,
    val lastRefreshed: Long? = null,
)
