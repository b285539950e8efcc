package com.zenravia.trading

suspend fun AppViewModel.deleteAccount(password: String) {
    // A blank password is rejected before any request, so isLoading is never set for it.
    if (password.isBlank()) {
        state = state.copy(error = "Enter your current password.")
        return
    }
    state = state.copy(isLoading = true, message = null, error = null)
    runCatching { api.deleteAccount(password) }
        .onSuccess { message ->
            PositionMonitorService.stop(getApplication())
            // The account is gone, so the whole UI state is reset to a signed-out one.
            state = AppUiState(isLoggedIn = false, message = message)
        }
        .onFailure { state = state.copy(isLoading = false, error = friendlyError(it)) }
}
