/*
 * Turns a posted notification into a ChatMessage. NotificationFilter decides whether the
 * notification counts, ChatRepository copies its key, title, text and group membership, and
 * FlagResolver says what to cancel.
 */
package unnamed

import android.app.Notification
import android.service.notification.StatusBarNotification

class ChatMessage(
    val key: String,
    private val packageName: String,
    val sender: String?,
    val text: String,
    val grouped: Boolean
) {
    fun packageName() = packageName
}

/**
 * Null when the text extra is missing or blank, so a notification with only whitespace never
 * becomes a message.
 */
private fun StatusBarNotification.text() =
    notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }

/**
 * Matches a chat message: a notification with text that is not a group summary.
 */
class NotificationFilter(private val sbn: StatusBarNotification, private val packageName: String) {
    /**
     * Infix and binds tighter than ==, so the flags are masked first. A group summary gives a
     * nonzero mask and fails the match.
     */
    fun matches() = sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 && sbn.text() != null
}

class ChatRepository {
    fun resolveChatMessage(sbn: StatusBarNotification, packageName: String): ChatMessage? {
        val text = sbn.text() ?: return null
        val sender = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        return ChatMessage(sbn.key, packageName, sender, text, sbn.isGroup)
    }
}

/**
 * The original notification is always cancelled; its group only when it belongs to one.
 */
class FlagResolver(private val chatMessage: ChatMessage) {
    fun resolveFlags() = Pair(true, chatMessage.grouped)
}
