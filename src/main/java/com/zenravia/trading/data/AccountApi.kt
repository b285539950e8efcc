/*
 * Forwards logout and account deletion to ApiHttpClient and returns the deletion response string
 * unchanged.
 */
package com.zenravia.trading.data

import org.json.JSONException

class AccountApi(private val http: ApiHttpClient) {
    suspend fun logout() {
        http.logout()
    }

    @Throws(JSONException::class)
    suspend fun deleteAccount(password: String): String =
        http.deleteAccount(password)
}
