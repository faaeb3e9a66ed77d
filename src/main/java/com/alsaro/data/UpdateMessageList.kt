/*
 * Keeps a server-supplied list of update messages as JSON in a string setting, mirrored in the
 * in-memory state loaded on first use. updateFromJson replaces the list. showFirstUpdate takes the
 * head of the list and showNextRequired takes the first Required entry. Each one removes that
 * entry, moves it to the end if keepInList is set, saves, and shows a dialog chosen by its
 * redirect level. The dialog callbacks record the message id as viewed and report false to the
 * completion when the store page opened, true otherwise.
 */
package com.alsaro.data

import com.alsaro.faxreceive.R

import app.dialog.DialogHelper
import app.prefs.KeyedSettingStore
import prefs.StringSetSetting
import app.prefs.StringSetting
import com.alsaro.ActionQueue
import com.alsaro.AppLog
import com.alsaro.BaseActivity2
import com.alsaro.util.AppUtils

object UpdateMessageList {
    private val viewedMessages = StringSetSetting(KeyedSettingStore("uml_viewedMsgList"))
    private val updateMsgListProp = StringSetting(KeyedSettingStore("uml_updateMsg"))
    private var state: UpdateMsg = loadState()

    /**
     * These mirror the JSON records; every field is a string, and the numeric and boolean fields
     * are converted only in toItem.
     */
    private class UpdateMsgRecord {
        var updateId: String? = null
        var title: String? = null
        var body: String? = null
        var redirect: String? = null
        var keepInList: String? = null
    }

    private class UpdateMsg {
        var messages: List<UpdateMsgRecord>? = null
    }

    class UpdateMsgItem(val updateid: String, val title: String, val body: String, val redirect: Redirect, val keepInList: Boolean) {
        enum class Redirect {
            Never,
            Optional,
            Required
        }
    }

    // returns a list of View IDs for which the user has been shown their view message
    @JvmStatic
    val viewedIds: List<String> get() {
        return viewedMessages.values()
    }

    @JvmStatic
    fun markViewed(msg: UpdateMsgItem?) {
        if (msg == null) {
            return
        }
        viewedMessages.addId(msg.updateid)
    }

    /**
     * An absent setting reads as {}, which parses to an empty state.
     */
    private fun loadState(): UpdateMsg {
        val jsonData = updateMsgListProp.getValueOr("{}")
        return parseState(jsonData)
    }

    /**
     * Updates the in-memory copy and the stored JSON together, so the two stay in step.
     */
    private fun saveState(state: UpdateMsg) {
        this.state = state
        updateMsgListProp.setValue( AppUtils.createGson().toJson(state))
    }

    // take a JSON encoded state string, parse it, and set it as the current state, saving it off
    @JvmStatic
    fun updateFromJson(jsonData: String?) {
        // A null or blank input becomes an empty state. Input that fails to parse also replaces the
        // stored list with an empty one.
        saveState(parseState(jsonData ?: "{}"))
    }

    private fun parseState(jsonString: String): UpdateMsg {
        return try {
            // Gson returns null for empty input, which becomes an empty state. Malformed JSON is
            // logged with the raw text and also yields an empty state.
            AppUtils.createGson().fromJson(jsonString, UpdateMsg::class.java) ?: UpdateMsg()
        }
        catch (e: Exception) {
            AppLog.errorFor(UpdateMessageList::class.java, "Unable to parse UpdateMessageList json: $jsonString", e)
            UpdateMsg()
        }
    }

    private fun toItem(record: UpdateMsgRecord): UpdateMsgItem {
        val redirect = AppUtils.toInt(record.redirect)
        val keepInList = AppUtils.toBoolean(record.keepInList)

        // Example: a redirect of "2" maps to Required and "1" maps to Optional; any other result
        // of toInt maps to Never.
        val redirectVal = when(redirect) {
            1 -> UpdateMsgItem.Redirect.Optional
            2 -> UpdateMsgItem.Redirect.Required
            else -> UpdateMsgItem.Redirect.Never
        }

        // Records without an id get "missing_id", so all of them share one entry in the viewed
        // set.
        return UpdateMsgItem(record.updateId ?: "missing_id", record.title ?: "", record.body ?:"", redirectVal, keepInList)
    }

    private fun showItem(activity: BaseActivity2, item: UpdateMsgItem, completion: ActionQueue.Completion?) {
        when (item.redirect) {
            UpdateMsgItem.Redirect.Never -> {
                showInfoUpdate(activity, item, completion)
            }
            UpdateMsgItem.Redirect.Optional -> {
                showOptionalUpdate(activity, item, completion)
            }
            UpdateMsgItem.Redirect.Required -> {
                showRequiredUpdate(activity, item, completion)
            }
        }
    }

    @JvmStatic
    fun showFirstUpdate(actualActivity: BaseActivity2?, completion: ActionQueue.Completion?) {
        if (actualActivity == null) {
            completion?.onComplete(true)
            return
        }

        // The method works on a copy of the list, which then replaces state.messages.
        val allItems: MutableList<UpdateMsgRecord> = (state.messages ?: emptyList()).toMutableList()
        if (allItems.isEmpty()) {
            completion?.onComplete(true)
            return
        }

        val nextItemRecord: UpdateMsgRecord = allItems.removeFirst()
        val nextItem = toItem(nextItemRecord)

        // items that stay in the list go back to the end
        if (nextItem.keepInList) {
            allItems.add(nextItemRecord)
        }
        // The list is saved before the dialog shows, so the message counts as consumed even if the
        // dialog is never answered. Example: [A with keepInList, B] becomes [B, A]; without
        // keepInList it becomes [B].
        state.messages = allItems
        saveState(state)

        showItem(actualActivity, nextItem, completion)
    }

    @JvmStatic
    fun showNextRequired(actualActivity: BaseActivity2?, completion: ActionQueue.Completion?) {
        if (actualActivity == null) {
            completion?.onComplete(true)
            return
        }

        val allItems: MutableList<UpdateMsgRecord> = (state.messages ?: emptyList()).toMutableList()

        if (allItems.isEmpty()) {
            completion?.onComplete(true)
            return
        }

        // remove matches by reference, because the record class does not override equals. Editing
        // allItems inside the loop works only because the method returns right after, without
        // advancing the iterator. Example: [info I, required R with keepInList, optional O]
        // becomes [I, O, R].
        for (record in allItems) {
            val item = toItem(record)

            if (item.redirect == UpdateMsgItem.Redirect.Required) {
                allItems.remove(record)

                if (item.keepInList) {
                    allItems.add(record)
                }

                state.messages = allItems
                saveState(state)

                showItem(actualActivity, item, completion)
                return
            }
        }

        // When there is no Required entry, nothing is shown or saved and the completion reports
        // success.
        completion?.onComplete(true)
    }

    // region show and respond
    private fun showRequiredUpdate(parent: BaseActivity2, msg: UpdateMsgItem, completion: ActionQueue.Completion?) {
        DialogHelper.showMessageWithCallback(parent, msg.title, "Update Now", msg.body
        ) { result: Int ->
            onRequiredChoice(msg, parent, completion, result)
        }
    }

    private fun showOptionalUpdate(parent: BaseActivity2, msg: UpdateMsgItem, completion: ActionQueue.Completion?){
        DialogHelper.showAlert(parent, msg.title, msg.body, "Update Now", "Later"
        ) { result: Int ->
            onOptionalChoice(msg, parent, completion, result)
        }
    }

    private fun showInfoUpdate(activity: BaseActivity2, msg: UpdateMsgItem, completion: ActionQueue.Completion?) {
        DialogHelper.showMessageWithCallback(activity, msg.title, "OK", msg.body
        ) { result: Int ->
            onInfoDismissed(msg, completion, result)
        }
    }

    /**
     * The choice is ignored, and the store page is always attempted.
     */
    private fun onRequiredChoice(msg: UpdateMsgItem, parent: BaseActivity2, completion: ActionQueue.Completion?, choice: Int) {
        markViewed(msg)

        val willRedirect = if (parent.openStoreReview()) {
            true
        } else {
            parent.showToast(parent.getString(R.string.storeRedirectFailed))

            false
        }

        // With an ActionQueue completion, false turns the queue off, so later queued actions are
        // dropped once the store opens. A failed redirect shows a toast and lets the queue
        // continue.
        completion?.onComplete(!willRedirect)
    }

    private fun onOptionalChoice(msg: UpdateMsgItem, parent: BaseActivity2, completion: ActionQueue.Completion?, choice: Int) {
        markViewed(msg)
        var willRedirect = false

        // Only choice 0 tries the store; any other choice leaves willRedirect false, and the queue
        // continues.
        when (choice) {
            0 -> {
                willRedirect = if (parent.openStoreReview()) {
                    true
                } else {
                    parent.showToast(parent.getString(R.string.storeRedirectFailed))

                    false
                }
            }
        }

        completion?.onComplete(!willRedirect)
    }

    private fun onInfoDismissed(msg: UpdateMsgItem, completion: ActionQueue.Completion?, choice: Int)
    {
        // Informational messages are only recorded as viewed, and the completion always reports
        // success.
        markViewed(msg)

        completion?.onComplete(true)
    }

    // endregion
}
