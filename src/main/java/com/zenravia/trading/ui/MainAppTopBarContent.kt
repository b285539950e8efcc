/*
 * Builds the main screen's top bar, which holds one refresh action. While state.refreshing is true
 * it shows a small spinner. Otherwise it shows a button that calls the refresh method of the view
 * model that owns the selected tab. The class only reads the UI state and the view model bundle it
 * was built with. Whatever refresh it starts shows up in the next state it receives.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenravia.trading.AppUiState
import com.zenravia.trading.MainTab
import com.zenravia.trading.MobileViewModels
import com.zenravia.trading.ui.theme.Mint

internal class MainAppTopBarContent(
    private val state: AppUiState,
    private val viewModels: MobileViewModels,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // The History tab gets no top bar at all, so it has neither a spinner nor a refresh
        // button.
        if (state.selectedTab != MainTab.History) {
            TopAppBar(
                title = {},
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppBackground),
                actions = {
                    if (state.refreshing) {
                        // While a refresh is flagged, the spinner takes the button's place, so the
                        // bar offers no way to start another refresh.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Mint,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // The click reads selectedTab from the state this bar was composed with.
                        // Because the when covers every MainTab, adding a tab means adding its
                        // refresh here.
                        OutlinedButton(
                            onClick = {
                                when (state.selectedTab) {
                                    MainTab.Home -> viewModels.home.refreshDashboard()
                                    MainTab.Markets -> viewModels.market.refreshMarket()
                                    // The Chart tab reloads two view models: chart data first,
                                    // then the script builder's strategy state.
                                    MainTab.Chart -> { viewModels.chart.refreshChart(); viewModels.scriptBuilder.refreshStrategyState() }
                                    MainTab.History -> viewModels.history.refreshHistory()
                                    MainTab.Chat -> viewModels.chat.refreshChat()
                                    MainTab.Account -> viewModels.account.refreshMt5Control()
                                }
                            },
                            modifier = Modifier.height(40.dp),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, Mint.copy(alpha = 0.5f)),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp),
                        ) {
                            // The single-line label keeps the text from wrapping inside the
                            // 40dp-high button.
                            Text("<->", maxLines = 1)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                },
            )
        }
    }
}
