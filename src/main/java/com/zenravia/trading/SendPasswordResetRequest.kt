/*
 * Requests a reset for the trimmed, lowercased email, then shows the reset screen with the
 * server's message.
 */
package com.zenravia.trading

private suspend fun AppViewModel.sendPasswordResetRequest(email: String) {
    val cleanEmail = email.trim().lowercase()
    val message = api.requestPasswordReset(cleanEmail)
    state = state.copy(
        authScreen = AuthScreen.ResetPassword,
        resetEmail = cleanEmail,
        passwordResetMessage = message
    )
}
