/*
 * Carries unread and newly incoming chat counts, optionally broken down per contact key.
 */
package com.zenravia.trading

data class ChatNotificationSync(
    val unreadCount: Int,
    val newIncomingCount: Int,
    val unreadByContact: Map<Int, Int> = emptyMap()
)
