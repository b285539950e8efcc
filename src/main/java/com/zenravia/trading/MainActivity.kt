/*
 * Hosts the Compose UI, turns notification-tap intent extras into observable state and hands them
 * to the session view model, and asks for notification permission on newer Android versions.
 * Extras are read in onCreate or onNewIntent into three state fields, which key a LaunchedEffect
 * inside setContent. That effect forwards the target to AppSessionViewModel once and then clears
 * the fields. Granting the permission schedules PositionNotificationWorker.
 */
package com.zenravia.trading

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenravia.trading.ui.ZenraviaApp
import com.zenravia.trading.ui.theme.ZenraviaTheme

class MainActivity : ComponentActivity() {
    /**
     * These are Compose state, so updating them from onNewIntent restarts the LaunchedEffect keyed
     * on them while the activity is already showing.
     */
    private var openChatFromNotification by mutableStateOf(false)
    private var openPositionsFromNotification by mutableStateOf(false)
    private var chatContactFromNotification by mutableStateOf<Int?>(null)

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The worker is scheduled only when this prompt returns a grant.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            PositionNotificationWorker.schedule(applicationContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading only on a fresh start keeps a recreated activity, for example after rotation,
        // from re-opening the same target from its original intent.
        if (savedInstanceState == null) readNotificationTarget(intent)
        requestNotificationPermissionIfNeeded()
        enableEdgeToEdge()
        setContent {
            ZenraviaTheme {
                // viewModel() scopes each instance to this activity, so all eight survive
                // configuration changes and are shared through MobileViewModels.
                val appSessionViewModel: AppSessionViewModel = viewModel()
                val homeViewModel: HomeViewModel = viewModel()
                val marketViewModel: MarketViewModel = viewModel()
                val chartViewModel: ChartViewModel = viewModel()
                val historyViewModel: HistoryViewModel = viewModel()
                val chatViewModel: ChatViewModel = viewModel()
                val accountViewModel: AccountViewModel = viewModel()
                val scriptBuilderViewModel: ScriptBuilderViewModel = viewModel()
                val viewModels = MobileViewModels(
                    appSessionViewModel,
                    homeViewModel,
                    marketViewModel,
                    chartViewModel,
                    historyViewModel,
                    chatViewModel,
                    accountViewModel,
                    scriptBuilderViewModel
                )
                // Forward a notification tap to the session once, then clear it
                LaunchedEffect(
                    openChatFromNotification,
                    openPositionsFromNotification,
                    chatContactFromNotification
                ) {
                    // Resetting the flags below changes the effect's keys and runs the effect
                    // again. This check makes that second run do nothing. A contact id with both
                    // flags false is never forwarded.
                    if (openChatFromNotification || openPositionsFromNotification) {
                        appSessionViewModel.handleNotificationTarget(
                            openChatFromNotification,
                            openPositionsFromNotification,
                            chatContactFromNotification
                        )
                        openChatFromNotification = false
                        openPositionsFromNotification = false
                        chatContactFromNotification = null
                    }
                }
                ZenraviaApp(viewModels)
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return the newest tap.
        setIntent(intent)
        readNotificationTarget(intent)
    }

    private fun readNotificationTarget(intent: android.content.Intent?) {
        openChatFromNotification = intent?.getBooleanExtra("open_chat", false) == true
        openPositionsFromNotification = intent?.getBooleanExtra("open_positions", false) == true
        // A missing extra reads as -1, and zero or negative ids become null. For example, an id of
        // 0 gives null.
        chatContactFromNotification = intent?.getIntExtra("chat_contact_id", -1)
            ?.takeIf { it > 0 }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions return without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
