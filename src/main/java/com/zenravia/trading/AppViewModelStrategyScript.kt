/*
 * Drives the strategy script editor. It loads versions, templates and the activation target, keeps
 * a per-user draft of the source, renames the strategy header, switches versions and validates the
 * source on the server. Every change writes the draft to private SharedPreferences under
 * scriptDraftKey, so loadStrategyBuilder can prefer it over the server copy. Loading and
 * validation set scriptBusy, and they and the refresh return early while it is set. scriptValid is
 * reset by each edit and set again only by validation or by loading a stored version.
 */
package com.zenravia.trading

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.text.Regex
import kotlin.text.RegexOption

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient(store)
    /**
     * One private preferences file holds all drafts, with one key per user from scriptDraftKey.
     */
    private val scriptPrefs = application.getSharedPreferences("zenravia_kslf_scripts_v1", Context.MODE_PRIVATE)

    fun loadStrategyBuilder(): Job = viewModelScope.launch {
        // Setting scriptBusy before the first await makes a second call return at this guard.
        if (state.user == null || state.scriptBusy) return@launch
        state = state.copy(
            scriptBusy = true,
            scriptDiagnostics = emptyList()
        )
        // The three requests run concurrently. Only a versions failure aborts the load; templates
        // fall back to an empty list and the target keeps its current value.
        val versionsDeferred = async { runCatching { api.kslVersions() } }
        val templatesDeferred = async { runCatching { api.kslTemplates() }.getOrElse { emptyList() } }
        val targetDeferred = async { runCatching { api.kslActivationTarget() } }
        val versionsResult = versionsDeferred.await()
        // After a versions failure, the template and target requests still finish, but their
        // results are dropped.
        versionsResult.exceptionOrNull()?.let { error ->
            state = state.copy(scriptBusy = false, scriptError = friendlyError(error))
            return@launch
        }
        val versions = versionsResult.getOrThrow()
        val templates = templatesDeferred.await()
        val target = targetDeferred.await().getOrElse { state.strategyTarget }
        // Prefer the version whose status is "active" (case-insensitive), otherwise the first one
        // listed.
        val activeVersion = versions.firstOrNull { it.status.equals("active", ignoreCase = true) }
        val latestVersion = activeVersion ?: versions.firstOrNull()
        // A locally saved, non-blank draft takes precedence over the server copy.
        val savedDraft = scriptPrefs.getString(scriptDraftKey(), null)?.takeIf { it.isNotBlank() }
        // For example, with no saved draft and an active version whose source is S, the editor
        // starts with S; with no versions at all it starts empty.
        val initialSource = savedDraft ?: latestVersion?.source.orEmpty()
        // The editor counts as valid only when it shows exactly the server version's source, so a
        // restored draft that differs starts unvalidated.
        state = state.copy(
            scriptBusy = false,
            scriptVersions = versions,
            strategyTarget = target,
            scriptTemplates = templates,
            scriptSource = initialSource,
            persistedScriptSource = latestVersion?.source.orEmpty(),
            scriptValid = initialSource.isNotBlank() && initialSource == latestVersion?.source,
            activeScriptVersionId = activeVersion?.id
        )
    }

    fun refreshStrategyState(): Job = viewModelScope.launch {
        if (state.user == null || state.scriptBusy) return@launch
        // If the version list can't be fetched, the refresh is skipped and the current state is
        // kept.
        val versions = runCatching { api.kslVersions() }.getOrNull() ?: return@launch
        val target = runCatching { api.kslActivationTarget() }.getOrElse { state.strategyTarget }
        // Only the version list, active id and target change; the editor text and its validity are
        // left alone.
        state = state.copy(
            scriptVersions = versions,
            activeScriptVersionId = versions.firstOrNull { it.status.equals("active", ignoreCase = true) }?.id,
            strategyTarget = target
        )
    }

    fun updateScriptSource(source: String) {
        // Edits longer than 200000 characters are dropped: not saved and not shown.
        if (source.length > 200000) return
        // Saving the draft on every edit is what lets loadStrategyBuilder restore it later.
        scriptPrefs.edit().putString(scriptDraftKey(), source).apply()
        // Every accepted edit clears old diagnostics and marks the source unvalidated, so
        // validation must run again.
        state = state.copy(
            scriptSource = source,
            scriptDiagnostics = emptyList(),
            scriptValid = false
        )
    }

    fun renameStrategy(name: String) {
        // Removes CR, LF, tab and quote characters so the name can't end the quoted literal early,
        // then caps it at 80 characters.
        val clean = name.replace(Regex("[\\r\\n\\t\\\"]"), " ").trim().take(80)
        if (clean.isBlank()) return
        // Only the first strategy header is rewritten; for example, a name typed as My "Best"
        // becomes My  Best, with quotes turned to spaces and the ends trimmed.
        val pattern = Regex("strategy\\s+\"[^\"]*\"", RegexOption.IGNORE_CASE)
        // With no strategy "..." header, the rename does nothing.
        if (!pattern.containsMatchIn(state.scriptSource)) return
        // Going through updateScriptSource saves the draft and resets validity as a typed edit
        // would; escapeReplacement keeps any $ or backslash in the name literal.
        updateScriptSource(
            pattern.replaceFirst(
                state.scriptSource,
                "strategy \"${Regex.escapeReplacement(clean)}\""
            )
        )
    }

    fun loadScriptVersion(versionId: Long) {
        // An id not in the loaded list does nothing.
        val version = state.scriptVersions.firstOrNull { it.id == versionId } ?: return
        // Loading a version overwrites any unsaved draft.
        scriptPrefs.edit().putString(scriptDraftKey(), version.source).apply()
        // The stored source is marked valid without asking the server.
        state = state.copy(
            scriptSource = version.source,
            persistedScriptSource = version.source,
            scriptDiagnostics = emptyList(),
            scriptValid = true
        )
    }

    fun validateStrategyScript(): Job = viewModelScope.launch {
        if (state.scriptBusy || state.scriptSource.isBlank()) return@launch
        state = state.copy(
            scriptBusy = true,
            scriptError = null,
            scriptDiagnostics = emptyList()
        )
        // The source is captured before the call so that the reply can be compared with what the
        // editor holds when it arrives.
        val source = state.scriptSource
        val result = runCatching { api.validateKsl(source) }
        // The formatted source replaces the editor text only when validation passed and nothing
        // was typed in the meantime.
        result.onSuccess { validation ->
            state = state.copy(
                scriptBusy = false,
                scriptValid = validation.valid,
                scriptSource = if (validation.valid && state.scriptSource == source) validation.formattedSource else state.scriptSource,
                scriptDiagnostics = validation.diagnostics,
                scriptOutput = if (validation.valid) "ZenraviaScript validation passed." else null,
                scriptError = if (validation.valid) null else validation.diagnostics.firstOrNull()?.message
            )
        }
        // A network or server failure shows friendlyError's text and leaves scriptValid and the
        // source unchanged.
        result.onFailure { error ->
            state = state.copy(scriptBusy = false, scriptError = friendlyError(error))
        }
    }

}
