/*
 * Wraps ApiHttpClient for the KSL script lifecycle, with each method forwarding to one client
 * call. validate, saveDraft and activate declare JSONException so that callers handle it.
 */
package com.zenravia.trading.data

import org.json.JSONException

class ScriptApi(private val http: ApiHttpClient) {
    suspend fun activationTarget() = http.kslActivationTarget()
    @Throws(JSONException::class)
    suspend fun validate(source: String) = http.validateKsl(source)
    @Throws(JSONException::class)
    suspend fun saveDraft(source: String) = http.saveKslDraft(source)
    @Throws(JSONException::class)
    suspend fun activate(versionId: Long) = http.activateKsl(versionId)
    suspend fun stop() = http.stopKsl()
    suspend fun versions() = http.kslVersions()
}
