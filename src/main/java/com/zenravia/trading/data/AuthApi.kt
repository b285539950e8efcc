/*
 * Thin facade over ApiHttpClient for sign-in, registration and password reset, with each call
 * passing its arguments through unchanged.
 */
package com.zenravia.trading.data

class AuthApi(private val http: ApiHttpClient) {
    suspend fun me(): User? = http.me()
    suspend fun login(email: String, password: String): User = http.login(email, password)
    /**
     * Register yields only a String, and a User comes from verifyRegistration with the otp. The
     * plan defaults to "BASIC".
     */
    suspend fun register(
        name: String,
        email: String,
        password: String,
        plan: String = "BASIC"
    ): String = http.register(name, email, password, plan)
    suspend fun verifyRegistration(email: String, otp: String): User =
        http.verifyRegistration(email, otp)
    suspend fun requestPasswordReset(email: String): String = http.requestPasswordReset(email)
    suspend fun confirmPasswordReset(email: String, otp: String, password: String): String =
        http.confirmPasswordReset(email, otp, password)
}
