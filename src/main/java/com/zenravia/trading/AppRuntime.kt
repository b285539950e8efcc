/*
 * Holds one process-wide set of shared services: a state store, API services, position
 * notifications, and a dashboard refresh coordinator wired to all three.
 */
package com.zenravia.trading

import android.content.Context
import com.zenravia.trading.data.ApiProvider
import com.zenravia.trading.data.ApiServices

class AppRuntime private constructor(context: Context) {
    internal val stateStore = AppStateStore()
    internal val api: ApiServices = ApiProvider.get(context.applicationContext)
    internal val positionNotifications = PositionNotificationManager(context.applicationContext)
    internal val dashboard = DashboardRefreshCoordinator(
        context = context.applicationContext,
        store = stateStore,
        api = api.home,
        notifications = positionNotifications
    )

    companion object {
        @Volatile
        private var instance: AppRuntime? = null

        // The volatile read skips the lock once the instance exists, and the second check inside
        // synchronized stops two threads from building separate instances.
        fun get(context: Context): AppRuntime = instance ?: synchronized(this) {
            instance ?: AppRuntime(context.applicationContext).also { instance = it }
        }
    }
}
