package com.zenravia.trading.data

/**
 * Endpoint paths for authentication, each written without a leading slash.
 */
object AuthRoutes {
    const val ME = "api/auth/me"
    const val LOGIN = "api/auth/login"
    const val REGISTER = "api/auth/register"
    const val VERIFY_REGISTRATION = "api/auth/register/verify-otp"
    const val PASSWORD_RESET_REQUEST = "api/auth/password-reset/request"
    const val PASSWORD_RESET_CONFIRM = "api/auth/password-reset/confirm"
}
