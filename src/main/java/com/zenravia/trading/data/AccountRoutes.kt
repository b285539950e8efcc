/*
 * Server paths for the logout and account-deletion endpoints, written without a leading slash.
 */
package com.zenravia.trading.data

object AccountRoutes {
    const val LOGOUT = "api/auth/logout"
    const val DELETE_ACCOUNT = "api/auth/delete-account"
}
