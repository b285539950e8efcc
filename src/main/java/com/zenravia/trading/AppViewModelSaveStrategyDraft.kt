/*
 * Validates the edited strategy script on the server, saves the formatted result as a draft and,
 * when asked, activates it and waits for the bridge to confirm, then writes the outcome into the
 * shared UI state. All work runs in one coroutine in viewModelScope. scriptBusy is set first and
 * cleared in each result branch. A failed validation yields a null version with diagnostics, which
 * onSuccess turns into an error, while thrown exceptions reach onFailure.
 */
package com.zenravia.trading

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import com.zenravia.trading.data.KslDiagnostic
import com.zenravia.trading.data.KslVersion
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val api: ApiClient
    private val scriptPrefs: SharedPreferences

    fun saveStrategyDraft(activate: Boolean): Job =
        viewModelScope.launch {
            // Ignores calls while a save is running or when there is nothing to save.
            if (state.scriptBusy || state.scriptSource.isBlank()) return@launch
            // Busy is set before the first suspending call, so a second tap returns at the guard
            // above.
            state = state.copy(scriptBusy = true, error = null, scriptDiagnostics = emptyList())
            runCatching<Pair<KslVersion?, List<KslDiagnostic>>> {
                val validation = api.validateKsl(state.scriptSource)
                if (!validation.valid) {
                    // A null version marks "invalid but no exception", so onSuccess shows
                    // diagnostics instead of saving.
                    return@runCatching null to validation.diagnostics
                }
                val draft = api.saveKslDraft(validation.formattedSource)
                val finalVersion = if (activate) {
                    val activationRequest = api.activateKsl(draft.id)
                    // Poll until the EA bridge reports the saved version as active.
                    var confirmed: KslVersion? = null
                    // Sixteen attempts at 1250 ms each means up to 20 seconds of waiting.
                    for (attempt in 1 until 17) {
                        delay(1250L)
                        // A failed list fetch only counts as "not yet confirmed"; polling
                        // continues.
                        confirmed = runCatching { api.kslVersions() }.getOrNull()
                            ?.firstOrNull { it.id == draft.id && it.status.equals("active", ignoreCase = true) }
                        if (confirmed != null) break
                    }
                    // If never confirmed, the activation response is used, and its status picks
                    // the message below.
                    confirmed ?: activationRequest
                } else {
                    draft
                }
                finalVersion to emptyList()
            }.onSuccess { (version, diagnostics) ->
                if (version == null) {
                    val firstDiagnostic = diagnostics.firstOrNull()
                    state = state.copy(
                        scriptDiagnostics = diagnostics,
                        error = firstDiagnostic?.message,
                        scriptBusy = false
                    )
                    return@onSuccess
                }
                // The local draft is removed only after a successful save.
                scriptPrefs.edit().remove(scriptDraftKey()).apply()
                // If the refresh fails, the list falls back to just the saved version.
                val versions = runCatching { api.kslVersions() }.getOrDefault(listOf(version))
                val activeVersion = versions.firstOrNull { it.status.equals("active", ignoreCase = true) }
                state = state.copy(
                    scriptSource = version.source,
                    scriptSaved = version.source,
                    kslVersions = versions,
                    activeKslVersionId = activeVersion?.id,
                    scriptValidationValid = true,
                    scriptMessage = if (activate) {
                        if (version.status.equals("active", ignoreCase = true)) {
                            "Strategy activation confirmed by the EA bridge."
                        } else {
                            "Strategy saved. Activation is still waiting for the EA bridge acknowledgement."
                        }
                    } else {
                        "Validated draft saved."
                    },
                    scriptBusy = false
                )
            }.onFailure {
                // Exceptions from validate, save or activate land here.
                state = state.copy(
                    error = friendlyError(it),
                    scriptBusy = false
                )
            }
        }

}
