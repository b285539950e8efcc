/*
 * Gives every Robolectric test a fresh app process. Before each test it nulls the process-wide
 * singletons by reflection, clears stored preferences, initialises WorkManager and grants
 * notifications. After each test it cancels all work and drains the main looper. Subclasses reach
 * the application, the API and the state store through getters that look them up each time, so
 * they see the instances rebuilt for this test. awaitUntil is the common wait loop; signUp,
 * signedIn and trade build server-side state, and pollWork reads the unique position poll.
 */
package com.zenravia.trading

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zenravia.trading.data.ApiProvider
import com.zenravia.trading.data.ApiServices
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part for each test: the stand-in runs and the app points at it, WorkManager is
 * initialised as the device's startup provider would, notifications are allowed, and the app's
 * process-wide singletons start fresh, as in a new process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Getters rather than stored values, because startHost nulls the singletons and each test has
     * a new Application.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val api: ApiServices get() = ApiProvider.get(app)
    protected val store: AppStateStore get() = AppRuntime.get(app).stateStore

    @Before
    fun startHost() {
        // The value is discarded; the read only ensures StubServer is set up before its settings
        // are written.
        StubServer.baseUrl
        StubServer.settings("mobile_command_route" to true, "ai_auto_reply_enabled" to false)
        // Each pair names a class whose "instance" field is set to null, so the next lookup builds
        // a new one for this test's Application.
        listOf(ApiProvider::class.java to ApiProvider, AppRuntime::class.java to null).forEach { (type, owner) ->
            type.getDeclaredField("instance").apply { isAccessible = true }.set(owner, null)
        }
        // The view-model factory keeps the process's Application; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // WorkManager keeps its instance in these static fields. Clearing them lets initialize
        // below run again instead of throwing for an already initialised process.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // A fresh device: no stored session, drafts, rates or notification state.
        listOf("zenravia_session", "zenravia_notifications", "zenravia_exchange_rate", "zenravia_script_drafts").forEach {
            // commit writes synchronously, so the preferences are empty before the app reads them.
            app.getSharedPreferences(it, 0).edit().clear().commit()
        }
        WorkManager.initialize(app, Configuration.Builder().build())
        // Granted up front, so posting a notification needs no prompt; a test can still deny it
        // later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The device's background work ends with the test, so none of it outlives its process. */
    @After
    fun stopHost() {
        // result.get() blocks until the cancellation is applied, so no work runs on into the next
        // test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Runs what the test left queued on the main thread: the looper is emptied between tests,
        // and Compose's main dispatcher stops for good if its queued dispatch is dropped.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and its clock) until [condition] holds, as the device would. */
    protected fun awaitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // Each round advances the looper clock by 100 ms, then sleeps 40 ms of real time so work
        // off the main thread can progress. Past the 30 s default, check fails and prints the
        // store state.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; state: ${store.state}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
        }
    }

    protected fun signUp(name: String = "Test Trader") = StubServer.signUp(api, name)

    /** A new trader whose session the app has restored, as at a start after sign-in. */
    protected fun signedIn(name: String = "Test Trader"): Pair<com.zenravia.trading.data.User, String> {
        val account = signUp(name)
        // Creating the session view model starts its restore. The wait ends once its state holds
        // the signed-up user.
        val session = AppSessionViewModel(app)
        awaitUntil { session.state.user != null }
        return account
    }

    /** Opens a position on the signed-in trader's MT5 bridge, and closes it into history if [close]. */
    protected fun trade(side: String, close: Boolean) = runBlocking {
        // Commands carry the sync's symbol and timeframe revision. The wait compares the bot's
        // acknowledged nonce with the receipt's, so the order is acknowledged before any close.
        // Closing then waits for an empty positions list.
        val sync = api.chart.tradingSync()
        val receipt = api.chart.submitManualTrade(side, sync.chart.symbol, sync.timeframeSync.revision)
        awaitUntil { runBlocking { api.chart.tradingSync() }.botStatus.mobileCommandAckNonce >= receipt.nonce }
        if (close) {
            api.chart.cancelOrder(sync.chart.symbol, true, sync.timeframeSync.revision)
            awaitUntil { runBlocking { api.bot.positions() }.isEmpty() }
        }
    }

    /**
     * Looked up by unique name, so the result holds the poll that the app itself enqueues.
     */
    protected fun pollWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("zenravia_position_notification_poll").get()
}
