/*
 * Keeps a single Cookie header string in private shared preferences. ApiClient reads header before
 * each request and passes every reply's Set-Cookie headers to capture. header returns null when
 * nothing or only blank text is stored, and clear wipes the whole preferences file.
 */
package com.zenravia.trading.data

import android.content.Context

internal class SessionCookieStore(context: Context) {
    private val prefs = context.getSharedPreferences("zenravia_session", Context.MODE_PRIVATE)

    fun header(): String? =
        prefs.getString(KEY_COOKIE, null)?.takeIf { it.isNotBlank() }

    // Merges the received Set-Cookie pairs into the stored cookie header, keyed by cookie name.
    fun capture(headers: List<String>) {
        // An empty list leaves the stored header untouched.
        if (headers.isEmpty()) return
        val cookies = headers
            .mapNotNull { raw -> cookiePair(raw.substringBefore(';')) }
        val current = (header() ?: "")
            .split(';')
            .mapNotNull { raw -> cookiePair(raw) }
            .associateBy { it.substringBefore('=') }
            .toMutableMap()
        // A replaced name keeps its position and new names are appended, so stored "a=1; b=2" plus
        // "b=3; Path=/" becomes "a=1; b=3".
        cookies.forEach { pair -> current[pair.substringBefore('=')] = pair }
        prefs.edit().putString(KEY_COOKIE, current.values.joinToString("; ")).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun cookiePair(value: String): String? {
        val trimmed = value.trim()
        // Keeps only trimmed name=value text and drops a leading "path=" attribute.
        return trimmed.takeIf { it.contains('=') && !it.startsWith("path=", ignoreCase = true) }
    }

    companion object { private const val KEY_COOKIE = "cookie" }
}
