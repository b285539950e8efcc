/*
 * Holds a single observable AppUiState that view models replace wholesale; Compose readers pick up
 * each replacement when they next recompose.
 */
package com.zenravia.trading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The one shared AppUiState of the running app. It is snapshot state, so Compose redraws whatever
 * reads it when any view model writes a new copy.
 */
class AppStateStore {
    var state by mutableStateOf(AppUiState())
}
