/*
 * Groups chat messages, contacts, an optional support contact and an auto-reply flag.
 */
package com.zenravia.trading.data

data class ChatSnapshot(
    val messages: List<ChatMessage>,
    val contacts: List<ChatContact>,
    val support: ChatContact?,
    val aiAutoReplyEnabled: Boolean,
)
