/*
 * Checks SessionCredentialStore's cookie merging and API-key binding on the Robolectric
 * application context.
 */
package com.zenravia.trading.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionCredentialStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun cookiesMergeByNameAndDropAttributes() {
        val store = SessionCredentialStore(context)
        // Only name=value pairs are kept, and the later b replaces the earlier one; an empty
        // capture changes nothing.
        store.capture(listOf("a=1; Path=/", "b=2; HttpOnly"))
        store.capture(listOf("b=3; Path=/; Secure"))
        assertEquals("a=1; b=3", store.header())
        store.capture(emptyList())
        assertEquals("a=1; b=3", store.header())
    }

    @Test
    fun blankKeyKeepsTheSameUsersKeyButClearsAnothers() {
        val store = SessionCredentialStore(context)
        // The key is trimmed. A blank key for the same user id keeps it, while a blank key for
        // another user clears it.
        store.bindApiKey(7, " key-7 ")
        store.bindApiKey(7, "")
        assertEquals("key-7", store.apiKey())
        store.bindApiKey(8, "")
        assertNull(store.apiKey())
    }
}
