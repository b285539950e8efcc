/*
 * Picks the top-level screen from the session state and lays out the signed-in app around it. The
 * root reads viewModels.session.state during composition and shows a session-check spinner, the
 * sign-in flow, or the main scaffold. In the main app, a LaunchedEffect keyed on the user id and
 * the selected tab calls that tab's refresh on its view model. The bottom bar changes tabs only
 * through session.selectTab, so each tap reruns that effect. The sign-in flow and the main app
 * both overlay the same notice banner, which shows the state's error before its message and clears
 * both through session.clearNotice.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.AppUiState
import com.zenravia.trading.MainTab
import com.zenravia.trading.MobileViewModels
import com.zenravia.trading.data.User
import com.zenravia.trading.ui.theme.Danger
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText

/**
 * The app's root: the session check, then the sign-in flow or the main app of the signed-in user.
 * The USD→PHP rate in the state reaches every PHP formatter through LocalUsdToPhp.
 */
@Composable
fun ZenraviaApp(viewModels: MobileViewModels) {
    // The state is read during composition, so any change to it recomposes everything below. The
    // two rate values are provided before the screen is chosen, so they reach every branch,
    // including the spinner.
    val state = viewModels.session.state
    CompositionLocalProvider(
        LocalUsdToPhp provides state.usdToPhpRate,
        LocalUsdToPhpDate provides state.usdToPhpRateDate,
    ) {
        // Copied into a local so the else branch gets a smart cast to a non-null User.
        // checkingSession is tested first, so a restored user never appears while the check is
        // still running; a null user reaches AuthFlow only after it ends.
        val user = state.user
        when {
            state.checkingSession -> SessionCheck()
            user == null -> AuthFlow(state, viewModels)
            else -> MainApp(state, user, viewModels)
        }
    }
}

@Composable
private fun SessionCheck() {
    // Centres the brand mark, the spinner and the caption on the app background, with no way to
    // interact until the state changes.
    Column(
        Modifier.fillMaxSize().background(AppBackground),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark()
        CircularProgressIndicator(Modifier.padding(top = 24.dp), color = Mint)
        Text("Checking your session…", color = SoftText, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
    }
}

@Composable
private fun AuthFlow(state: AppUiState, viewModels: MobileViewModels) {
    // safeDrawingPadding keeps the form and the banner clear of the system bars and the keyboard.
    // The banner is drawn after the list, so it sits on top of it at the bottom.
    Box(Modifier.fillMaxSize().background(AppBackground).safeDrawingPadding()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 28.dp),
        ) {
            // The whole auth form is one lazy item, so the list only provides scrolling. Content
            // is called inside the scope of the AuthFlowItemContent built from the state and the
            // session view model.
            item { with(AuthFlowItemContent(state, viewModels.session)) { Content() } }
        }
        NoticeBanner(state, viewModels, Modifier.align(Alignment.BottomCenter).padding(16.dp))
    }
}

@Composable
private fun MainApp(state: AppUiState, user: User, viewModels: MobileViewModels) {
    // Each tab loads its data when it is opened, and Home right after sign-in or a restored session.
    LaunchedEffect(user.id, state.selectedTab) {
        // A new user id or tab cancels the previous run of this block and starts a new one. Chart
        // calls refreshChart and then loadStrategyBuilder in order.
        when (state.selectedTab) {
            MainTab.Home -> viewModels.home.refreshDashboard()
            MainTab.Markets -> viewModels.market.refreshMarket()
            MainTab.Chart -> {
                viewModels.chart.refreshChart()
                viewModels.scriptBuilder.loadStrategyBuilder()
            }
            MainTab.History -> viewModels.history.refreshHistory()
            MainTab.Chat -> viewModels.chat.refreshChat()
            MainTab.Account -> viewModels.account.refreshMt5Control()
        }
    }
    // The scaffold hands its padding for the top and bottom bars to the content lambda; both the
    // tab body and the banner use it.
    Scaffold(
        containerColor = AppBackground,
        topBar = { MainAppTopBarContent(state, viewModels).Content() },
        bottomBar = { MainBottomBar(state, viewModels) },
    ) { padding ->
        Box(Modifier.fillMaxSize()) {
            // MainAppContent yields a value that is invoked with the scaffold padding, so the tab
            // body stays between the two bars.
            MainAppContent(state, user, viewModels).invoke(padding)
            // The scaffold padding is applied before the banner's own 12 dp, so the banner floats
            // above the bottom bar instead of under it.
            NoticeBanner(state, viewModels, Modifier.align(Alignment.BottomCenter).padding(padding).padding(12.dp))
        }
    }
}

@Composable
private fun MainBottomBar(state: AppUiState, viewModels: MobileViewModels) {
    NavigationBar(containerColor = BottomBarColor) {
        // One item per MainTab entry, in declaration order. Only Chat carries the unread count,
        // appended to its label: a count of 3 shows the label, a space and 3, while 0 shows the
        // bare label.
        MainTab.entries.forEach { tab ->
            val unread = if (tab == MainTab.Chat) state.chatUnreadCount else 0
            NavigationBarItem(
                selected = state.selectedTab == tab,
                onClick = { viewModels.session.selectTab(tab) },
                icon = { Text(tab.glyph, fontSize = 18.sp) },
                label = { Text(if (unread > 0) "${tab.label} $unread" else tab.label, fontSize = 10.sp, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Mint,
                    selectedTextColor = Mint,
                    unselectedIconColor = SoftText,
                    unselectedTextColor = SoftText,
                    indicatorColor = Mint.copy(alpha = 0.14f),
                ),
            )
        }
    }
}

/** The notice and the error of the state, each dismissed with clearNotice. */
@Composable
private fun NoticeBanner(state: AppUiState, viewModels: MobileViewModels, modifier: Modifier) {
    val error = state.error
    // An error wins over a message. With both set, only the error shows, in the danger colour.
    // With neither set, the function returns before drawing anything.
    val text = error ?: state.message ?: return
    val accent = if (error != null) Danger else Mint
    // Two backgrounds share one shape: the opaque card colour first, then the accent at 12 %
    // alpha. The tint therefore never lets the screen behind show through.
    Row(
        modifier
            .fillMaxWidth()
            .background(CardBackground, RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        TextButton(onClick = { viewModels.session.clearNotice() }) { Text("Dismiss", color = accent) }
    }
}
