/*
 * Restarts position monitoring after the device boots, including locked boot, or after this app's
 * package is replaced, by rescheduling the periodic notification worker and starting the
 * foreground monitor service.
 */
package com.zenravia.trading

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Reschedule the periodic worker …
                PositionNotificationWorker.schedule(context)
                // … and restart the foreground monitor service.
                PositionMonitorService.start(context)
            }
        }
    }
}
