/*
 * Runs a script editor screen: it loads saved script versions, templates and the activation target
 * from the server, keeps the user's unsaved text in shared preferences, and validates, saves,
 * activates or stops scripts. Every network action except refreshStrategyState checks
 * state.scriptBusy, sets it before calling out and clears it on both success and failure, so these
 * actions do not overlap. The local draft is written on each edit and removed after a successful
 * save, which is why loadStrategyBuilder prefers it over the server copy.
 */
package com.zenravia.trading

import android.app.Application
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.zenravia.trading.data.KslDiagnostic
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScriptBuilderViewModel(application: Application) : BaseAppViewModel(application) {
    private val api = runtime.api.script
    private val templateApi = runtime.api.strategyTemplates

    /**
     * Private store holding one unsaved draft per user key.
     */
    private val scriptPrefs = application.getSharedPreferences("zenravia_script_drafts", Context.MODE_PRIVATE)

    /**
     * With no signed-in user the id falls back to 0, so every signed-out draft shares the slot
     * "user_0"; user 42 gets "user_42".
     */
    private fun scriptDraftKey(): String = "user_${state.user?.id ?: 0}"
    /**
     * Fetches versions, templates and target concurrently. Only a versions failure aborts with an
     * error; templates fall back to empty and the target keeps its previous value.
     */
    fun loadStrategyBuilder() = viewModelScope.launch {
        if (state.user == null) return@launch
        if (state.scriptBusy) return@launch
        state = state.copy(scriptBusy = true, scriptDiagnostics = emptyList())
        val versionsDeferred = async { runCatching { api.versions() } }
        val templatesDeferred = async { runCatching { templateApi.list() } }
        val targetDeferred = async { runCatching { api.activationTarget() } }
        val versionsResult = versionsDeferred.await()
        versionsResult.exceptionOrNull()?.let {
            state = state.copy(scriptBusy = false, error = friendlyError(it))
            return@launch
        }
        val versions = versionsResult.getOrThrow()
        val templates = templatesDeferred.await().getOrDefault(emptyList())
        val target = targetDeferred.await().getOrElse { state.strategyTarget }
        val activeVersion = versions.firstOrNull { it.status.equals("active", ignoreCase = true) }
        // Picks the first version reported active, otherwise the first version in the list order,
        // or null for an empty list.
        val selectedVersion = activeVersion ?: versions.firstOrNull()
        // A non-blank local draft wins over the server source, so edits survive reopening the
        // screen.
        val latestSource = scriptPrefs.getString(scriptDraftKey(), null)
            ?.takeIf { it.isNotBlank() }
            ?: selectedVersion?.source.orEmpty()
        // scriptValid is true only when the editor text equals the selected version's saved
        // source, meaning there are no pending local edits.
        state = state.copy(
            scriptBusy = false,
            scriptSource = latestSource,
            scriptSavedSource = selectedVersion?.source.orEmpty(),
            scriptVersions = versions,
            activeScriptVersionId = activeVersion?.id,
            strategyTarget = target,
            scriptTemplates = templates,
            scriptValid = latestSource.isNotBlank() && latestSource == selectedVersion?.source
        )
    }
    /**
     * Quiet refresh that sets no busy flag and shows no errors; if the version list fails, state
     * is left as it was. Editor text is never touched here.
     */
    fun refreshStrategyState() = viewModelScope.launch {
        if (state.user == null) return@launch
        if (state.scriptBusy) return@launch
        val versionsResult = runCatching { api.versions() }
        val versions = versionsResult.getOrNull() ?: return@launch
        val targetResult = runCatching { api.activationTarget() }
        val target = targetResult.getOrElse { state.strategyTarget }
        val activeVersion = versions.firstOrNull { it.status.equals("active", ignoreCase = true) }
        state = state.copy(
            scriptVersions = versions,
            activeScriptVersionId = activeVersion?.id,
            strategyTarget = target
        )
    }
    /**
     * Edits over 200,000 characters are dropped without notice. Each accepted edit is saved as the
     * draft and discards earlier validation results.
     */
    fun updateScriptSource(source: String) {
        if (source.length > 200_000) return
        scriptPrefs.edit().putString(scriptDraftKey(), source).apply()
        state = state.copy(
            scriptSource = source,
            scriptValid = false,
            scriptDiagnostics = emptyList()
        )
    }

    fun renameStrategy(name: String) {
        // Tabs, line breaks and double quotes become spaces so the name cannot end the quoted
        // literal early; the result is trimmed and capped at 80 characters.
        val clean = name.replace(Regex("[\\r\\n\\t\\\"]"), " ").trim().take(80)
        if (clean.isBlank()) return
        // Only the first strategy "..." header is rewritten, for example strategy "Old" with input
        // New"X becomes strategy "New X". Without such a header nothing changes.
        val nameRegex = Regex("strategy\\s+\"[^\"]*\"", RegexOption.IGNORE_CASE)
        if (!nameRegex.containsMatchIn(state.scriptSource)) return
        // Escaping stops a $ or backslash in the name from being read as a group reference.
        updateScriptSource(nameRegex.replaceFirst(state.scriptSource, "strategy \"${Regex.escapeReplacement(clean)}\""))
    }

    /**
     * A stored version is treated as already valid, and it also replaces the local draft.
     */
    fun loadScriptVersion(versionId: Long) {
        val version = state.scriptVersions.firstOrNull { it.id == versionId } ?: return
        scriptPrefs.edit().putString(scriptDraftKey(), version.source).apply()
        state = state.copy(
            scriptSource = version.source,
            scriptSavedSource = version.source,
            scriptValid = true,
            scriptDiagnostics = emptyList()
        )
    }
    fun validateStrategyScript() = viewModelScope.launch {
        if (state.scriptBusy || state.scriptSource.isBlank()) return@launch
        state = state.copy(scriptBusy = true, error = null, scriptDiagnostics = emptyList())
        // The source is captured so the formatted result replaces the editor only if the user has
        // not typed during the request.
        val source = state.scriptSource
        runCatching { api.validate(source) }
            .onSuccess {
                state = state.copy(
                    scriptBusy = false,
                    scriptSource = if (it.valid && state.scriptSource == source) it.formattedSource else state.scriptSource,
                    scriptDiagnostics = it.diagnostics,
                    scriptValid = it.valid,
                    message = if (it.valid) "ZenraviaScript validation passed." else null,
                    error = if (!it.valid) it.diagnostics.firstOrNull()?.message else null
                )
            }
            .onFailure {
                state = state.copy(scriptBusy = false, error = friendlyError(it))
            }
    }
    /**
     * Validates again before saving, and saves the server's formatted source rather than the raw
     * editor text.
     */
    fun saveStrategyDraft(activate: Boolean = false) = viewModelScope.launch {
        if (state.scriptBusy || state.scriptSource.isBlank()) return@launch
        state = state.copy(scriptBusy = true, error = null, scriptDiagnostics = emptyList())
        runCatching {
            val validation = api.validate(state.scriptSource)
            // A failed validation returns a null version with its diagnostics, so it reaches
            // onSuccess, not onFailure.
            if (!validation.valid) return@runCatching null to validation.diagnostics
            val saved = api.saveDraft(validation.formattedSource)
            val result = if (activate) {
                // Holds the activate response; it is replaced only if polling finds the saved
                // version active.
                var activation = api.activate(saved.id)
                // Poll the version list until the saved version is reported active.
                for (attempt in 1..16) {
                    // Up to 16 polls 1250 ms apart, about 20 seconds in all. A failed listing
                    // counts as a miss and polling continues.
                    delay(1250)
                    val activeMatch = runCatching { api.versions() }.getOrNull()?.firstOrNull {
                        it.id == saved.id && it.status.equals("active", ignoreCase = true)
                    }
                    if (activeMatch != null) {
                        activation = activeMatch
                        break
                    }
                }
                activation
            } else saved
            result to emptyList<KslDiagnostic>()
        }.onSuccess { (version, diagnostics) ->
            if (version == null) {
                // A null version here means validation failed; the first diagnostic becomes the
                // error text.
                state = state.copy(scriptBusy = false, scriptDiagnostics = diagnostics, error = diagnostics.firstOrNull()?.message)
            } else {
                // The draft is cleared so the next load shows the saved server source.
                scriptPrefs.edit().remove(scriptDraftKey()).apply()
                // If the listing fails, the list falls back to just the saved or activated
                // version.
                val versions = runCatching { api.versions() }.getOrDefault(listOf(version))
                val activeVersion = versions.firstOrNull { it.status.equals("active", ignoreCase = true) }
                // Confirmation depends only on the status of the returned or polled version, which
                // picks between the two activation messages.
                val confirmed = version.status.equals("active", ignoreCase = true)
                state = state.copy(
                    scriptBusy = false,
                    scriptSavedSource = version.source,
                    scriptSource = version.source,
                    scriptValid = true,
                    scriptVersions = versions,
                    activeScriptVersionId = activeVersion?.id,
                    message = when {
                        !activate -> "Validated draft saved."
                        confirmed -> "Strategy activation confirmed by the EA bridge."
                        else -> "Strategy saved. Activation is still waiting for the EA bridge acknowledgement."
                    }
                )
            }
        }.onFailure { state = state.copy(scriptBusy = false, error = friendlyError(it)) }
    }
    /**
     * Stopping requires a known active version. On success the server's reply text is shown and
     * the active id is cleared.
     */
    fun stopStrategy() = viewModelScope.launch {
        if (state.scriptBusy || state.activeScriptVersionId == null) return@launch
        state = state.copy(scriptBusy = true, error = null)
        runCatching { api.stop() }
            .onSuccess { state = state.copy(scriptBusy = false, message = it, activeScriptVersionId = null) }
            .onFailure { state = state.copy(scriptBusy = false, error = friendlyError(it)) }
    }
    /**
     * The fetched template replaces both the editor text and the stored draft, and it stays marked
     * invalid until it is validated.
     */
    fun useStrategyTemplate(templateId: Long) = viewModelScope.launch {
        if (state.scriptBusy) return@launch
        state = state.copy(scriptBusy = true, error = null)
        runCatching { templateApi.item(templateId) }
            .onSuccess {
                scriptPrefs.edit().putString(scriptDraftKey(), it.source).apply()
                state = state.copy(
                    scriptBusy = false,
                    scriptSource = it.source,
                    scriptValid = false,
                    scriptDiagnostics = emptyList(),
                    message = "${it.name} loaded as an unsaved draft."
                )
            }
            .onFailure { state = state.copy(scriptBusy = false, error = friendlyError(it)) }
    }


}
