/*
 * Exercises ScriptBuilderViewModel against the stub server: template loading, renaming,
 * validation, saving, activation, stopping and per-user drafts. Every builder call starts
 * asynchronous work, so each test waits for store.state.scriptBusy to turn false before reading
 * the message, error or source it left. loaded() makes a builder and waits until the template list
 * is filled and no work is pending, so later waits start from an idle builder.
 */
package com.zenravia.trading

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScriptBuilderViewModelTest : AppTestBase() {
    private fun loaded(): ScriptBuilderViewModel = ScriptBuilderViewModel(app).also {
        it.loadStrategyBuilder()
        awaitUntil { store.state.scriptTemplates.isNotEmpty() && !store.state.scriptBusy }
    }

    @Test
    fun templateValidateSaveActivateAndStop() {
        signedIn()
        val builder = loaded()
        builder.useStrategyTemplate(store.state.scriptTemplates.first().id)
        awaitUntil { !store.state.scriptBusy && store.state.scriptSource.isNotBlank() }
        assertEquals("EMA Crossover loaded as an unsaved draft.", store.state.message)
        // Renaming trims the name and turns each quote and the tab into a space, so ` My
        // "EMA"<tab>plan ` becomes `My  EMA  plan`, with two spaces on each side of EMA.
        builder.renameStrategy(" My \"EMA\"\tplan ")
        assertTrue(store.state.scriptSource.startsWith("strategy \"My  EMA  plan\" {"))
        builder.validateStrategyScript()
        awaitUntil { !store.state.scriptBusy }
        assertEquals("ZenraviaScript validation passed.", store.state.message)
        builder.saveStrategyDraft(activate = true)
        awaitUntil { !store.state.scriptBusy }
        assertEquals("Strategy activation confirmed by the EA bridge.", store.state.message)
        val active = store.state.activeScriptVersionId!!
        assertEquals(active, store.state.scriptVersions.first().id)
        builder.stopStrategy()
        awaitUntil { !store.state.scriptBusy }
        assertEquals("Active ZenraviaScript strategy stopped." to null, store.state.message to store.state.activeScriptVersionId)
        // The target status arrives asynchronously, so it is awaited rather than read at once.
        builder.refreshStrategyState()
        awaitUntil { store.state.strategyTarget.status == "stopped" }
    }

    @Test
    fun renameTakesDollarsAndBackslashesAndValidationKeepsEditsMadeMeanwhile() {
        signedIn()
        val builder = loaded()
        builder.updateScriptSource("strategy \"One\" {}\n")
        // Dollar signs and backslashes must land literally in the source, although a regex
        // replacement string would treat them specially.
        builder.renameStrategy("Gold \$1 \\ plan")
        assertEquals("strategy \"Gold \$1 \\ plan\" {}\n", store.state.scriptSource)
        builder.validateStrategyScript()
        // This edit is made while validation is still running; the finished validation must leave
        // it in place rather than write back the source it checked.
        builder.updateScriptSource("strategy \"Two\" {}\n")
        awaitUntil { !store.state.scriptBusy }
        assertEquals("strategy \"Two\" {}\n", store.state.scriptSource)
    }

    @Test
    fun aBadScriptShowsTheStandInsDiagnostic() {
        signedIn()
        val builder = loaded()
        builder.updateScriptSource("when rsi(14) < 30 { buy }\n")
        builder.validateStrategyScript()
        awaitUntil { !store.state.scriptBusy }
        assertEquals("Missing strategy \"name\" declaration.", store.state.error)
        assertEquals(1, store.state.scriptDiagnostics.single().line)
        builder.saveStrategyDraft()
        awaitUntil { !store.state.scriptBusy }
        assertTrue(store.state.scriptVersions.isEmpty())
    }

    @Test
    fun saveOnlyKeepsADraftAndAVersionCanBeLoadedBack() {
        signedIn()
        val builder = loaded()
        builder.updateScriptSource("strategy \"One\" {\n  when rsi(14) < 30 { buy }\n}\n")
        builder.saveStrategyDraft()
        awaitUntil { !store.state.scriptBusy && store.state.scriptVersions.isNotEmpty() }
        assertEquals("Validated draft saved.", store.state.message)
        assertNull(store.state.activeScriptVersionId)
        val saved = store.state.scriptVersions.single()
        builder.updateScriptSource("strategy \"Two\" {}\n")
        // Editing after the save clears scriptValid; loading the version back sets both the source
        // and the saved source to it, so no unsaved change remains.
        assertFalse(store.state.scriptValid)
        builder.loadScriptVersion(saved.id)
        assertEquals(saved.source to saved.source, store.state.scriptSource to store.state.scriptSavedSource)
    }

    @Test
    fun theUnsavedDraftIsKeptPerUser() {
        val (first, firstEmail) = signedIn("First")
        loaded().updateScriptSource("strategy \"Mine\" {}\n")
        val (second, _) = signUp("Second")
        // Switching the store's user and blanking the source imitates another trader signing in;
        // loading for that user must not bring back the first user's draft.
        store.state = store.state.copy(user = second, scriptSource = "")
        loaded()
        assertEquals("", store.state.scriptSource)
        // Signing the first user back in, on the client and in the store, must restore that user's
        // unsaved draft.
        kotlinx.coroutines.runBlocking { api.auth.login(firstEmail, "secret-pass") }
        store.state = store.state.copy(user = first)
        loaded()
        assertEquals("strategy \"Mine\" {}\n", store.state.scriptSource)
    }
}
