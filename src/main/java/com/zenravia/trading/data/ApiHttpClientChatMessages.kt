package com.zenravia.trading.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Runs on the IO dispatcher, so callers may invoke it from the main thread.
 */
internal suspend fun ApiHttpClient.chatMessages(limit: Int): List<ChatMessage> = withContext(Dispatchers.IO) {
    // Clamped, not rejected: 0 becomes 1, 500 becomes 100.
    val safeLimit = limit.coerceIn(1, 100)
    val root = request(ChatRoutes.messages(safeLimit))
    // Falls back to data.items, then to an empty list.
    val items = root.arrayCompat("items") ?: root.objectCompat("data")?.arrayCompat("items") ?: JSONArray()
    items.mapObjects(ChatMessage.Companion::fromJson)
}
