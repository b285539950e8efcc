/*
 * Lists the authentication steps that a screen can show.
 */
package com.zenravia.trading

enum class AuthScreen { Login, Register, VerifyOtp, ForgotPassword, ResetPassword }
