/*
 * Runs a background poll for the signed-in user and feeds new positions and incoming chat messages
 * to PositionNotificationManager. WorkManager starts doWork about every 15 minutes while a network
 * is connected. schedule enqueues the job under one unique name and cancel removes it by that same
 * name.
 */
package com.zenravia.trading

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.zenravia.trading.data.ApiProvider
import java.util.concurrent.TimeUnit

class PositionNotificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return runCatching {
            val services = ApiProvider.get(applicationContext)
            // With no signed-in user, the poll ends as a success, so it neither notifies nor
            // retries.
            val user = services.auth.me() ?: return@runCatching Result.success()
            val notificationManager = PositionNotificationManager(applicationContext)
            notificationManager.notifyNewPositions(user.id, services.bot.positions())
            notificationManager.syncIncomingChatMessages(user.id, services.chat.chatMessages(), suppressNotifications = true)
            Result.success()
        }.getOrElse {
            // Any exception in the poll, from the services or the notification manager, asks
            // WorkManager to retry with backoff.
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_WORK = "zenravia_position_notification_poll"

        fun schedule(context: Context) {
            // Fifteen minutes is the shortest period WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(
                PositionNotificationWorker::class.java,
                15,
                TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // With KEEP, calling schedule again leaves an already queued job running and drops
            // this request.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK)
        }
    }
}
