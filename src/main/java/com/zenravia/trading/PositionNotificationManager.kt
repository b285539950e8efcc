/*
 * Keeps per-user notification records in one SharedPreferences file: unread chat message ids
 * grouped by sender, the highest chat message id seen, and the tickets of positions already
 * notified. syncIncomingChatMessages and notifyNewPositions compare fresh server lists against
 * that record, post only what is new, and then store the updated record. markChatRead clears one
 * contact's unread ids and notification. Posting always goes through post, which checks permission
 * first, and every tap target is built by openApp.
 */
package com.zenravia.trading

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenravia.trading.data.ChatMessage
import com.zenravia.trading.data.Position
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local notifications for new positions and chat messages, and the chat unread counts. What was
 * notified or read is kept per user in SharedPreferences, so it survives restarts. Every
 * notification opens MainActivity with the extras it reads (open_chat, chat_contact_id,
 * open_positions).
 */
class PositionNotificationManager(context: Context) {
    /**
     * Only the application context is held, so the manager does not keep an activity alive.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("zenravia_notifications", Context.MODE_PRIVATE)
    private val manager = NotificationManagerCompat.from(appContext)

    /**
     * Channels exist only on Android 8.0 and later; on older versions the builder ignores the
     * channel id.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val system = appContext.getSystemService(NotificationManager::class.java)
            system?.createNotificationChannel(NotificationChannel(CHANNEL_POSITIONS, "Positions", NotificationManager.IMPORTANCE_HIGH))
            system?.createNotificationChannel(NotificationChannel(CHANNEL_CHAT, "Chat", NotificationManager.IMPORTANCE_DEFAULT))
            system?.createNotificationChannel(NotificationChannel(CHANNEL_MONITOR, "Position monitor", NotificationManager.IMPORTANCE_LOW))
        }
    }

    /** Unread incoming messages per contact id (the sender). */
    fun chatUnreadByContact(userId: Int): Map<Int, Int> {
        // The stored value is a JSON object that maps each contact id to an array of unread
        // message ids; for example, {"7":[101,102]} gives 7 to 2.
        val stored = JSONObject(prefs.getString("chat_unread_$userId", null) ?: "{}")
        return stored.keys().asSequence().associate { it.toInt() to stored.getJSONArray(it).length() }
            .filterValues { it > 0 }
    }

    fun chatUnreadCount(userId: Int): Int = chatUnreadByContact(userId).values.sum()

    /** Marks the contact's messages read, those in [messages] and any counted before. */
    fun markChatRead(userId: Int, messages: List<ChatMessage> = emptyList(), contactId: Int) {
        val unread = JSONObject(prefs.getString("chat_unread_$userId", null) ?: "{}")
        // The contact's whole unread array is dropped, whatever ids the messages list holds.
        unread.remove(contactId.toString())
        // Only that contact's messages can move the seen mark, and maxOf below keeps it from
        // moving backwards.
        val newest = messages.filter { it.userId == contactId }.maxOfOrNull { it.id } ?: 0L
        prefs.edit()
            .putString("chat_unread_$userId", unread.toString())
            .putLong("chat_seen_$userId", maxOf(newest, prefs.getLong("chat_seen_$userId", 0L)))
            .apply()
        // The chat notification for a contact uses this same id.
        manager.cancel(CHAT_ID_BASE + contactId)
    }

    /**
     * Counts the incoming messages newer than the last sync as unread and notifies them. The first
     * sync for a user only records where the thread stands, unless [notifyOnRegistration]; the
     * background poll passes [suppressNotifications] to count without notifying.
     */
    fun syncIncomingChatMessages(
        userId: Int,
        messages: List<ChatMessage>,
        notifyOnRegistration: Boolean = false,
        suppressNotifications: Boolean = false,
    ): ChatNotificationSync {
        val seenKey = "chat_seen_$userId"
        // Registration depends on whether the key exists, not on its value, so a stored 0 still
        // counts as registered.
        val registered = prefs.contains(seenKey)
        val lastSeen = prefs.getLong(seenKey, 0L)
        // Own messages and messages without a sender are never counted; for example, with lastSeen
        // 100 and others' ids 99, 101 and 102, only 101 and 102 pass.
        val incoming = messages.filter { it.userId != null && it.userId != userId && it.id > lastSeen }
        val counted = if (registered || notifyOnRegistration) incoming else emptyList()
        val unread = JSONObject(prefs.getString("chat_unread_$userId", null) ?: "{}")
        counted.forEach { message ->
            val key = message.userId.toString()
            val ids = unread.optJSONArray(key) ?: JSONArray().also { unread.put(key, it) }
            ids.put(message.id)
        }
        prefs.edit()
            .putString("chat_unread_$userId", unread.toString())
            .putLong(seenKey, maxOf(lastSeen, messages.maxOfOrNull { it.id } ?: 0L))
            .apply()
        if (!suppressNotifications) {
            // The !! cannot throw because incoming already drops messages without a sender. Each
            // contact gets one notification that shows the last message in list order and the
            // number of new ones.
            counted.groupBy { it.userId!! }.forEach { (contactId, fromContact) ->
                val last = fromContact.last()
                post(
                    CHAT_ID_BASE + contactId,
                    builder(CHANNEL_CHAT, last.senderName, last.message.ifBlank { "Sent an attachment" })
                        .setContentIntent(openApp(CHAT_ID_BASE + contactId) {
                            putExtra("open_chat", true).putExtra("chat_contact_id", contactId)
                        })
                        .setNumber(fromContact.size)
                        .build()
                )
            }
        }
        // Totals are read back from storage, so they include unread ids from earlier syncs; the
        // second value counts only this call's messages.
        return ChatNotificationSync(chatUnreadCount(userId), counted.size, chatUnreadByContact(userId))
    }

    /** Notifies each open position this user was not notified of before. */
    fun notifyNewPositions(userId: Int, positions: List<Position>) {
        val key = "positions_notified_$userId"
        val notified = prefs.getStringSet(key, emptySet()).orEmpty()
        // The notification id is 20000 plus the ticket modulo 100000, so ticket 1234567 gets
        // 54567, and tickets with the same last five digits share an id.
        positions.filter { it.ticket.toString() !in notified }.forEach { position ->
            post(
                POSITION_ID_BASE + (position.ticket % 100_000).toInt(),
                builder(CHANNEL_POSITIONS, "New ${position.side} position", "${position.symbol} ${position.lot} lot at ${position.entry}")
                    .setContentIntent(openApp(POSITION_ID_BASE) { putExtra("open_positions", true) })
                    .build()
            )
        }
        // Only the tickets still open are kept, so the set does not grow without end.
        prefs.edit().putStringSet(key, positions.map { it.ticket.toString() }.toSet()).apply()
    }

    /** Posts a test notification; false when the app may not post notifications. */
    fun notifyTest(): Boolean {
        // Checking here lets the caller learn whether the notification was posted, since post
        // drops it without a signal.
        if (!canNotify()) return false
        post(
            TEST_ID,
            builder(CHANNEL_POSITIONS, "Zenravia test", "Position notifications are working.")
                .setContentIntent(openApp(TEST_ID) { putExtra("open_positions", true) })
                .build()
        )
        return true
    }

    /**
     * The ongoing notification is built and returned, not posted here.
     */
    fun buildMonitorNotification(): Notification =
        builder(CHANNEL_MONITOR, "Zenravia", "Watching your positions and messages.")
            .setOngoing(true)
            .setContentIntent(openApp(MONITOR_ID) { putExtra("open_positions", true) })
            .build()

    /**
     * Before Android 13 there is no runtime permission, so the system setting alone decides.
     */
    private fun canNotify(): Boolean = manager.areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    private fun post(id: Int, notification: Notification) {
        if (canNotify()) {
            @Suppress("MissingPermission")
            manager.notify(id, notification)
        }
    }

    private fun builder(channel: String, title: String, text: String) =
        NotificationCompat.Builder(appContext, channel)
            .setSmallIcon(R.drawable.ic_stat_zenravia)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a new
     * one; Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
     */
    private fun openApp(requestCode: Int, extras: Intent.() -> Intent): PendingIntent {
        val intent = Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .extras()
        return PendingIntent.getActivity(
            appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Chat ids are 10000 plus the contact id and position ids run from 20000 to 119999, apart from
     * the fixed test and monitor ids.
     */
    private companion object {
        const val CHANNEL_POSITIONS = "zenravia_positions"
        const val CHANNEL_CHAT = "zenravia_chat"
        const val CHANNEL_MONITOR = "zenravia_monitor"
        const val POSITION_ID_BASE = 20_000
        const val CHAT_ID_BASE = 10_000
        const val TEST_ID = 9_001
        const val MONITOR_ID = 9_002
    }
}
