/*
 * Relative chat API paths for messages and contacts, where messages(20) gives
 * api/chat/messages?limit=20.
 */
package com.zenravia.trading.data

object ChatRoutes {
    const val MESSAGES = "api/chat/messages"
    const val DELETE_MESSAGE = "api/chat/messages/delete"
    const val CONTACTS = "api/chat/contacts"
    const val REQUEST_CONTACT = "api/chat/contacts/request"
    const val ACCEPT_CONTACT = "api/chat/contacts/accept"

    fun messages(limit: Int): String = "$MESSAGES?limit=$limit"
}
