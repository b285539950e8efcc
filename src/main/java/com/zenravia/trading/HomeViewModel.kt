/*
 * Starts a dashboard refresh in the view model scope and returns the Job, so callers can wait for
 * it or cancel it.
 */
package com.zenravia.trading

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : BaseAppViewModel(application) {
    fun refreshDashboard(): Job = viewModelScope.launch {
        runtime.dashboard.refresh()
    }
}
