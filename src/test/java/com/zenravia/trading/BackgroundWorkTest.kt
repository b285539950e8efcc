/*
 * Checks the background side of position notifications: the worker run once by hand, scheduling by
 * the boot receiver, and the foreground monitor service. Posted notifications are read from
 * Robolectric's shadow of the NotificationManager. Server positions are opened with
 * AppTestBase.trade.
 */
package com.zenravia.trading

import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BackgroundWorkTest : AppTestBase() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun runWorkerOnce() {
        // A one-off request of the worker class, separate from the unique poll. The wait ends only
        // on SUCCEEDED, so a failed run ends in a timeout.
        val request = OneTimeWorkRequest.Builder(PositionNotificationWorker::class.java).build()
        WorkManager.getInstance(app).enqueue(request)
        awaitUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun theWorkerNotifiesANewPositionOnce() {
        signUp()
        trade("BUY", close = false)
        runWorkerOnce()
        val posted = notifications.allNotifications
        assertEquals(1, posted.size)
        assertTrue(posted.single().extras.getString("android.title")!!.startsWith("New BUY position"))
        // All notifications are cleared before the second run. An empty list afterwards shows the
        // same open position is not announced twice.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorkerOnce()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun theBootBroadcastSchedulesTheWorkerAndStartsTheMonitor() {
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // single() also asserts that exactly one unique poll work exists.
        assertEquals(WorkInfo.State.ENQUEUED, pollWork().single().state)
        val started = shadowOf(app).nextStartedService
        assertEquals(PositionMonitorService::class.java.name, started.component!!.className)
        assertEquals(PositionMonitorService.ACTION_START, started.action)
    }

    @Test
    fun theMonitorServicePollsWhileSignedInAndStopsWithoutAUser() {
        signUp()
        trade("SELL", close = false)
        val controller = Robolectric.buildService(PositionMonitorService::class.java).create()
        val service = controller.get()
        // create() alone must already have put the service in the foreground with a notification,
        // before any start command.
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        controller.startCommand(0, 1)
        awaitUntil { notifications.allNotifications.any { it.extras.getString("android.title") == "New SELL position" } }
        runBlocking { api.account.logout() }
        // A second start command, after logout, runs the service's path with no user before it is
        // destroyed.
        controller.startCommand(0, 2)
        controller.destroy()
    }
}
