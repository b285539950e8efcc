/*
 * A foreground service polls the backend every ten seconds for as long as it lives. Each round
 * fetches the signed-in user, then bot positions and chat messages, and hands both to the
 * notification manager. onCreate must set up the API, set up notifications and enter the
 * foreground before onStartCommand launches the polling coroutine on the IO scope. The loop ends
 * when the scope is cancelled in onDestroy, when no user is returned, or when a stop action
 * arrives.
 */
package com.zenravia.trading

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.zenravia.trading.data.ApiProvider
import com.zenravia.trading.data.ApiServices

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PositionMonitorService : Service() {
    private val serviceJob = SupervisorJob()
    private val scope = CoroutineScope(serviceJob + Dispatchers.IO)
    private lateinit var api: ApiServices
    private lateinit var notifications: PositionNotificationManager
    private var monitorJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        api = ApiProvider.get(applicationContext)
        notifications = PositionNotificationManager(applicationContext)
        // Entering the foreground in onCreate follows the startForegroundService call in start;
        // 7081 is the id of the ongoing monitor notification.
        startForeground(7081, notifications.buildMonitorNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated start commands reuse a live job, so a second polling loop is never launched
        // alongside it.
        if (monitorJob?.isActive != true) {
            monitorJob = scope.launch { monitorPositions() }
        }
        return START_STICKY
    }

    private suspend fun monitorPositions() {
        while (scope.isActive) {
            try {
                val user = api.auth.me()
                // A null user counts as signed out: the service stops itself and the loop returns.
                if (user == null) {
                    stopSelf()
                    return
                }

                val positions = api.bot.positions()
                notifications.notifyNewPositions(user.id, positions)

                val messages = api.chat.chatMessages()
                notifications.syncIncomingChatMessages(user.id, messages, notifyOnRegistration = true)
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                // Keep polling after a failed round.
            }
            // The delay also runs after a failed round, so failures are retried every 10 s instead
            // of in a tight loop.
            delay(POLL_INTERVAL_MS)
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Stop cleanly when the system reports the foreground-service time limit.
        stopSelf(startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        monitorJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.zenravia.trading.action.START_POSITION_MONITOR"
        const val ACTION_STOP = "com.zenravia.trading.action.STOP_POSITION_MONITOR"
        private const val POLL_INTERVAL_MS = 10_000L

        fun start(context: Context) {
            // Below Android 13 no runtime notification permission exists. On 13 and later, if
            // POST_NOTIFICATIONS is missing, start returns without starting the service.
            val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            if (!canNotify) return
            val intent = Intent(context, PositionMonitorService::class.java)
                .setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PositionMonitorService::class.java))
        }
    }
}
