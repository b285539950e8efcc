/*
 * Registers an account, then switches the app to OTP verification for that email.
 */
package com.zenravia.trading

suspend fun AppViewModel.register(email: String, name: String, password: String) {
    val cleanEmail = email.trim().lowercase()
    // Nothing catches errors here, so a throw leaves the state unchanged.
    val message = api.register(name = name.trim(), email = cleanEmail, password = password)
    state = state.copy(screen = AuthScreen.VerifyOtp, pendingEmail = cleanEmail, message = message)
}
