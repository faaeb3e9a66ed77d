/*
 * Keeps the app's message list in persistent settings and mirrors it in memory, and keeps one
 * notification in step with how many messages are in the newmessage state. Each message is stored
 * as JSON under its own key, and the ordered id list is stored under another. The in-memory list
 * is an unmodifiable snapshot that is swapped whole on every change. Public calls move messages
 * between local states through saveMessage, which writes storage first and then patches the
 * snapshot; setMessages replaces the whole set and bumps holder. Most changes end in
 * showNotification, which uses notifyCounter to avoid redrawing an unchanged notification.
 */
package com.alsaro.data

import android.content.Intent
import app.prefs.InstantSetting
import app.prefs.IntSetting
import app.prefs.KeyedSettingStore
import app.prefs.SettingHolder
import prefs.TransientSettingStore
import com.alsaro.AppContext
import com.alsaro.AppCore
import com.alsaro.net.BaseNetwork
import com.alsaro.net.Response
import com.alsaro.util.AppUtils
import java.time.Instant
import java.util.ArrayList
import java.util.Collections
import java.util.Date

object MessageStore {

    private val notifyThrottle = InstantSetting(TransientSettingStore())
    /**
     * Time of the last server fetch; runNetworkCheck allows one fetch per hour.
     */
    private val lookupThrottle = InstantSetting(KeyedSettingStore("_bcne"))
    /**
     * Unread count last shown in the notification, compared in showNotification to skip redundant
     * updates.
     */
    private val notifyCounter = IntSetting(KeyedSettingStore("_bcnc"))
    /** Changes whenever the server's list is applied (setMessages); the message list reloads on it. */
    private val holder = InstantSetting(TransientSettingStore())


    /**
     * Never mutated in place: each change builds a new list and wraps it, so a list returned by
     * getMessages stays a fixed snapshot.
     */
    private var messages: List<MessageData>
    private var messageId: String

    init {
        messageId = loadMessageId()
        messages = Collections.unmodifiableList(loadMessages())
        // Refreshes the notification from the loaded list through AppUtils.runDelayed rather than
        // inside init itself.
        AppUtils.runDelayed(1) { tickNotifications() }

    }

    @JvmStatic
    fun setMessages(messages: List<MessageData>?) {
        // A null list counts as empty, so every stored message is removed.
        replaceMessages(messages ?: ArrayList());
    }

    @JvmStatic
    fun updateMessage(message: MessageData?): Boolean {
        if (message == null) return false
        // Only a message whose id is already in the list replaces its entry; any other id is
        // written to storage but stays out of the in-memory list.
        return saveMessage(message)
    }

    private fun runNetworkCheck() {
        // Instant.MIN as the default lets the first check through. The stamp is set before the
        // fetch, so a failed fetch still waits the full hour.
        val lastChecked = lookupThrottle.getValueOr(Instant.MIN)
        if (lastChecked.isBefore(Instant.now().minusSeconds(60L * 60))) {
            lookupThrottle.setNow()
            BaseNetwork.fetchMessages { handleMessageResponse(it) }
        }
    }

    private fun handleMessageResponse(response: Response) {
    }

    private fun tickNotifications() {
        showNotification()
    }

    private fun alertNewMessagesInternal() {
        var anythingChanged = false
        for (message in messages) {
            if (message.state == MessageData.LocalState.newmessage) {
                // Since showNotification counts only newmessage, alerting every new message
                // empties its list and cancels the notification.
                val updatedMessage = message.withState(MessageData.LocalState.alerted)
                if (saveMessage(updatedMessage, false)) {
                    anythingChanged = true
                }
            }
        }
        if (anythingChanged) {
            showNotification()
        }

    }

    private fun markNewMessagesInternal(): Boolean {
        var anythingChanged = false
        for (message in messages) {
            // Brings back to newmessage any message neither read nor cleared, including ones
            // alerted or skipped earlier.
            if (message.state != MessageData.LocalState.newmessage &&
                message.readAt == null &&
                message.clearAt == null
            ) {
                val updatedMessage = message.withState(MessageData.LocalState.newmessage)
                // Skips the save when withState yields a message equal to the current one.
                if (!AppUtils.equalsNullable(message, updatedMessage)) {
                    if (saveMessage(updatedMessage, false)) {
                        anythingChanged = true
                    }
                }
            }
        }
        if (anythingChanged) {
            showNotification()
        }
        // True when at least one message was saved in its new state.
        return anythingChanged;

    }

    private fun skipPendingMessagesInternal() {
        var anythingChanged = false
        for (message in messages) {

            // Both states end as skipped, so afterwards none of these messages counts toward the
            // notification.
            if (message.state == MessageData.LocalState.newmessage || message.state == MessageData.LocalState.alerted) {
                val updatedMessage = message.withState(MessageData.LocalState.skipped)
                if (saveMessage(updatedMessage, false)) {
                    anythingChanged = true
                }
            }

        }
        if (anythingChanged) {
            showNotification()
        }

    }


    @JvmStatic
    fun getMessageId(): String {
        return messageId
    }

    @JvmStatic
    fun getMessage(messageId: String?): MessageData? {
        if (messageId == null) return null
        return loadMessage(messageId)
    }

    @JvmStatic
    fun getMessages(): List<MessageData> {
        return messages
    }

    fun getHolder(): SettingHolder = holder

    fun getNotifyThrottle(): InstantSetting {
        return notifyThrottle
    }


    private fun loadMessageId(): String {
        return AppCore.getInstance()
            .getString("bcni") ?: ""
    }

    private fun loadMessage(messageId: String): MessageData? {
        return AppCore.getInstance().getString("bcnh_$messageId")
            ?.let { MessageData.fromJson(it) }
    }


    private fun loadMessages(): List<MessageData> {
        // Ids are kept in server order; each message body is read from its own key.
        val list = AppCore.getInstance().getStringList("bcng", ArrayList())
        val messages = ArrayList<MessageData>()
        for (messageId in list) {
            val message = loadMessage(messageId)
            // An id whose entry is missing gets a placeholder in state done dated now, so the list
            // keeps one item per stored id and the placeholder never counts as new.
            if (message != null)
                messages.add(message)
            else
                messages.add(
                    MessageData(
                        messageId,
                        Date(), "", "", null, null, MessageData.LocalState.done
                    )
                )
        }
        return messages
    }

    @JvmStatic
    fun alertNewMessages() {
        alertNewMessagesInternal()
    }

    @JvmStatic
    fun markNewMessages(): Boolean {
        return markNewMessagesInternal()
    }

    @JvmStatic
    fun skipPendingMessages() {
        skipPendingMessagesInternal()
    }

    private fun showNotification() {
        // Stamped on every call, even when nothing ends up shown.
        notifyThrottle.setNow()
        val unreadList = messages.filter { it.readAt == null && it.state == MessageData.LocalState.newmessage }
        if (unreadList.isEmpty()) {
            AppCore.getInstance().createNotifier().cancelNotification(1040127)
            return
        }
        // Example: the counter holds 2 and 2 messages are still new; if the user dismissed the
        // notification it is no longer active and is shown again, otherwise the call returns here.
        if (unreadList.size == notifyCounter.getValueOr(0)) {
            if (AppCore.getInstance().createNotifier().isNotificationActive(1040127)) {
                return // no reason to update if already displayed and count is unchanged
            }
        }
        // With no messages class it returns before the counter changes, so the next call tries
        // again.
        val main = AppCore.getInstance().messagesActivityClass ?: return
        val intent = Intent(AppContext.getInstance(), main)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

        AppCore.getInstance().createNotifier().showNotification(1040127, "You have ${unreadList.size} unread messages.", unreadList.size, intent)
        // Recorded only after showing, so an early return leaves the previous count in place.
        notifyCounter.setValue(unreadList.size)
    }

    @JvmStatic
    fun checkNetwork() {
        runNetworkCheck()
    }

    private fun removeMessage(messageId: String, updateNotification: Boolean): Boolean {
        val removedPref = AppCore.getInstance().removePref("bcnh_$messageId")
        // The notification is refreshed only when asked to and when removePref reports success.
        if (updateNotification and removedPref) {
            showNotification()
        }
        return removedPref;
    }

    private fun saveMessageId(value: String) {
        AppCore.getInstance().setString("bcni", value)
        messageId = value
    }


    private fun saveMessage(message: MessageData, updateNotification: Boolean = true): Boolean {
        // A failed write returns false and leaves the in-memory list untouched, so memory shows no
        // change that storage lacks.
        if (!AppCore.getInstance().setString("bcnh_${message.messageId}", message.toJson())) return false
        val updatedList = ArrayList<MessageData>(messages.size)
        // Entries are matched by id; an id not already in the list is not added here.
        for (m in messages) {
            updatedList.add(if (m.messageId == message.messageId) message else m)
        }
        this.messages = Collections.unmodifiableList(updatedList)
        if (updateNotification) {
            showNotification()
        }
        return true
    }


    private fun replaceMessages(messages: List<MessageData>) {
        var anythingChanged = false
        for (m in messages) {
            // Each incoming message is written first; new ids enter memory only at the final swap
            // below.
            if (saveMessage(m, false)) anythingChanged = true
        }
        val ids = messages.map { it.messageId }
        val keptIds = messages.map { it.messageId }.toSet()
        val deletedIds = ArrayList(this.messages.map { it.messageId })
        // Example: stored [a, b, c] and incoming [b, d] give deletedIds [a, c]; b and d are saved
        // and the id list becomes [b, d].
        deletedIds.removeAll(keptIds)

        for (deletedId in deletedIds) {
            removeMessage(deletedId, false)
            // Counts as a change whatever removeMessage returns.
            anythingChanged = true
        }

        AppCore.getInstance().setStringList("bcng", ids)
        // A copy is wrapped, so later changes to the caller's list do not reach the snapshot.
        this.messages = Collections.unmodifiableList(messages.toMutableList())
        // The list is swapped even when nothing changed, but holder and the notification only move
        // on a change.
        if (anythingChanged) {
            holder.setNow()
            showNotification()
        }

    }

    @JvmStatic
    fun setMessageId(_messageId: String?) {
        // Null is stored as the empty string.
        this.saveMessageId(_messageId ?: "")
    }
}
