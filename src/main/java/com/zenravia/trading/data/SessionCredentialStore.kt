/*
 * Stores a cookie header string and an API key with its owning user id in private
 * SharedPreferences. Every access holds one lock, and writes use commit so they finish before the
 * method returns. capture merges response cookies into the stored header, which header() reads
 * back.
 */
package com.zenravia.trading.data

import android.content.Context

/** Persists the server session cookie and the MT5 API key bound to a user. */
internal class SessionCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("zenravia_session", Context.MODE_PRIVATE)
    private val lock = Any()

    fun header(): String? = synchronized(lock) {
        prefs.getString("cookie", null)?.takeIf(String::isNotBlank)
    }

    fun apiKey(): String? = synchronized(lock) {
        prefs.getString("mt5_api_key", null)?.trim()?.takeIf(String::isNotBlank)
    }

    /**
     * A non-blank key replaces the stored key and its owner. A blank key clears the pair only when
     * the stored owner is a different user, so a blank value for the same user keeps the key.
     */
    fun bindApiKey(userId: Int, value: String) {
        val clean = value.trim()
        synchronized(lock) {
            val bound = prefs.getInt("mt5_api_key_user_id", -1)
            if (clean.isNotBlank()) {
                prefs.edit()
                    .putString("mt5_api_key", clean)
                    .putInt("mt5_api_key_user_id", userId)
                    .commit()
            } else if (bound != userId) {
                prefs.edit()
                    .remove("mt5_api_key")
                    .remove("mt5_api_key_user_id")
                    .commit()
            }
        }
    }

    fun clearApiKey() {
        synchronized(lock) {
            prefs.edit()
                .remove("mt5_api_key")
                .remove("mt5_api_key_user_id")
                .commit()
        }
    }

    fun capture(headers: List<String>) {
        if (headers.isEmpty()) return
        synchronized(lock) {
            val jars = prefs.getString("cookie", null)
                .orEmpty()
                .split(';')
                .mapNotNull(::cookiePair)
                .associateBy { it.substringBefore('=') }
                .toMutableMap()
            // Only the text before the first ';' of each header is kept, which drops attributes
            // such as Path. A header such as "a=3; Path=/" replaces a stored "a=1".
            headers
                .mapNotNull { cookiePair(it.substringBefore(';')) }
                .forEach { jars[it.substringBefore('=')] = it }
            prefs.edit().putString("cookie", jars.values.joinToString("; ")).commit()
        }
    }

    fun clear() {
        synchronized(lock) { prefs.edit().clear().commit() }
    }

    private fun cookiePair(value: String): String? {
        val clean = value.trim()
        // Drops fragments without '=', such as HttpOnly, and path attributes.
        if (!clean.contains('=') || clean.startsWith("path=", ignoreCase = true)) return null
        return clean
    }
}
