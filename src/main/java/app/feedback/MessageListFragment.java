/*
 * Lists uncleared messages newest first, acting as its own ListAdapter so the list view reads rows
 * straight from the messages field. reloadMessages rebuilds that list from MessageStore and, when
 * it differs, swaps it in and notifies registered observers; the store holder's listener triggers
 * it between onResume and onPause. Tapping a row opens the full message and marks it read, while
 * the read button toggles a row between cleared and uncleared, updating the local store and the
 * server. The selected message id survives recreation under the "msgid" key and is reopened after
 * a reload if it still exists.
 */
package app.feedback;

import com.alsaro.faxreceive.R;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import app.dialog.DialogHelper;
import app.dialog.WaitDialog;

import app.prefs.SettingHolder;

import com.alsaro.BaseActivity2;
import com.alsaro.ViewHelper;
import com.alsaro.data.MessageData;
import com.alsaro.data.MessageStore;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.MainThreadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;


public class MessageListFragment extends Fragment implements ListAdapter {
    /**
     * Backs registerDataSetObserver and unregisterDataSetObserver; reloadMessages calls
     * notifyChanged on it so attached list views redraw.
     */
    private DataSetObservable dataSetObservable;
    /**
     * Replaced as a whole by reloadMessages and never edited in place, so code that captured an
     * older reference keeps a fixed snapshot.
     */
    private ArrayList<MessageItem> messages;
    /**
     * Id of the message whose full dialog is open; cleared through the dialog callback, and saved
     * and restored under "msgid".
     */
    private String selectedMessageId;

    /**
     * Kept in a field so that the same instance added in onResume can be removed in onPause.
     */
    SettingHolder.Listener messageChangeListener = () -> MessageListFragment.this.reloadMessages();

    public MessageListFragment() {
        dataSetObservable = new DataSetObservable();
        messages = new ArrayList<>();
    }

    /**
     * Expands the row so its read indicators show at once, then clears the message in the local
     * store when it is still there and tells the server, passing no callback.
     */
    private void markAsRead(View fragmentView, MessageItem message) {
        message.expanded = true;
        updateReadState(fragmentView, message);
        fragmentView.invalidate();
        MessageData msg = MessageStore.getMessage(message.messageId);
        if (msg != null) {
            MessageStore.updateMessage(msg.markCleared());
        }
        BaseNetwork.sendMessageClear(message.messageId, null);
    }

    private View bindMessageView(int position, View view) {
        if (view == null) {
            // Reuses the recycled row when the list supplies one; otherwise a fresh row is
            // inflated with no parent.
            view = View.inflate(getActivity(), R.layout.fragment_message, null);
        }
        MessageItem item = getMessage(position);
        MessageData msg = MessageStore.getMessage(item.messageId);

        updateReadState(view, item);
        ViewHelper.setTextForViewId(view, R.id.messageDate,
                AppUtils.formatDateTimeZone(item.date));
        // The title comes from the store rather than the item, so a message that has left the
        // store shows an empty title.
        ViewHelper.setTextForViewId(view, R.id.messageTitle, msg != null ? msg.title : "");
        // view is reassigned above, so this effectively final copy is what the lambda is allowed
        // to capture.
        View rowView = view;
        ViewHelper.setClickListenerById(view, R.id.readButton,
                v -> MessageListFragment.this.onRowToggle(item, rowView, v));

        return view;
    }

    private View inflatePlaceholderView(View view) {
        // Supplies the single row shown when there are no messages, reusing a recycled view if one
        // is given.
        return view != null ? view :
                View.inflate(getActivity(), R.layout.fragment_messages_empty, null);
    }

    private String getMessageId(int position) {
        return getMessage(position).messageId;
    }

    /**
     * Negates the nullable comparison so later dates sort first; for example, a message from
     * Tuesday comes before one from Monday.
     */
    private static int compareByDateDesc(MessageItem m1, MessageItem m2) {
        return -AppUtils.compareNullable(m1.date, m2.date);
    }

    /**
     * The read button flips the row: an expanded (cleared) row goes back to uncleared, and any
     * other row is cleared.
     */
    private void onRowToggle(MessageItem message, View parent, View view) {
        if (message.expanded) {
            markAsUnread(parent, message);
        } else {
            markAsRead(parent, message);
        }
    }

    /**
     * Runs as the fetch callback; it reloads only on success, so a failed fetch leaves the current
     * list on screen.
     */
    private void onMarkAllResult(WaitDialog wait, Response res) {
        wait.dismiss();
        if (res.success) {
            DialogHelper.showShortToast(getString(R.string.cleared_all));
            reloadMessages();
        } else {
            DialogHelper.showShortToast(getString(R.string.clear_failed));
        }
    }

    /**
     * Every listed message is cleared on the server, one request after another off the main
     * thread, and then the list is fetched again. The wait dialog stays up until the network
     * callback dismisses it. Returning true consumes the menu click.
     */
    private boolean onMarkAllSelected(MenuItem item) {
        BaseActivity2 ba = (BaseActivity2)getActivity();
        WaitDialog dialog = new WaitDialog(ba, "loading");
        // Captures the current list reference; because reloadMessages assigns a new list instead
        // of editing this one, the loop walks a fixed snapshot even if a reload happens meanwhile.
        ArrayList<MessageItem> listed = messages;
        BackgroundTask.runInBackground(() -> {
            for (MessageItem m : listed) BaseNetwork.sendMessageClear(m.messageId, null);
            BaseNetwork.fetchMessages(res -> onMarkAllResult(dialog, res));
        });
        return true;
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        onRowTapped(view, i);
    }

    private void clearSelection(int i) {
        // Forgets the selection so that a later reload does not reopen the dialog.
        selectedMessageId = null;
    }

    /**
     * Row taps differ from the read button: an expanded row collapses and is uncleared, but a
     * collapsed row opens the full message without expanding it.
     */
    private void onRowTapped(View view, int position) {
        MessageItem message = getMessage(position);
        if (message.expanded) {
            markAsUnread(view, message);
        } else {
            openMessage(message.messageId);
        }
    }

    /**
     * Mirrors markAsRead: it collapses the row, removes the cleared mark locally if the message is
     * stored, and reports the change to the server.
     */
    private void markAsUnread(View parent, MessageItem message) {
        message.expanded = false;
        updateReadState(parent, message);
        parent.invalidate();
        MessageData msg = MessageStore.getMessage(message.messageId);
        if (msg != null) {
            MessageStore.updateMessage(msg.unmarkCleared());
        }
        BaseNetwork.sendMessageUncleared(message.messageId, null);
    }

    /**
     * Does nothing when the fragment is detached or the id is no longer stored. Otherwise it marks
     * the message read locally and on the server, records it as selected, and shows the full text
     * in a dialog.
     */
    private void openMessage(String messageId) {
        if (getActivity() == null) return;
        MessageData msg = MessageStore.getMessage(messageId);
        if (msg == null) return;
        MessageStore.updateMessage(msg.markRead());
        BaseNetwork.sendMessageViewed(messageId, null);
        selectedMessageId = messageId;
        DialogHelper.showMessageFull(getActivity(), msg.title, "OK", msg.body, true,
                i -> MessageListFragment.this.clearSelection(i));
    }

    private void updateReadState(View view, MessageItem message) {
        // The read label and the read button both follow the expanded flag, so they are always
        // shown or hidden together.
        ViewHelper.setViewVisibleById(view, R.id.readText, message.expanded);
        ViewHelper.setViewVisibleById(view, R.id.readBtn, message.expanded);
    }

    @Override
    public void onPause() {
        super.onPause();
        MessageStore.INSTANCE.getHolder().removeListener(messageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageStore.skipPendingMessages();
        // Paired with removeListener in onPause, so store changes reload the list only while the
        // fragment is resumed.
        MessageStore.INSTANCE.getHolder().addListenerDeferred(messageChangeListener);
        MessageStore.checkNetwork();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so that onCreate can restore the open message after recreation.
        outState.putString("msgid", selectedMessageId);
        super.onSaveInstanceState(outState);
    }

    public void reloadMessages() {
        // Null entries are skipped and every new item starts collapsed, so a row that was expanded
        // in the old list makes the two lists compare unequal.
        ArrayList<MessageItem> items = new ArrayList<>();
        for (MessageData msg : MessageStore.getMessages()) {
            if (msg == null) continue;
            if (msg.clearAt != null) continue; // ignore cleared
            items.add(new MessageItem(msg.createdAt, msg.messageId, false));
        }

        Collections.sort(items, (m1, m2) -> compareByDateDesc(m1, m2));

        new MainThreadTask() {
            @Override
            public void run() {
                // Items compare by date, id and expanded flag; an identical list skips both the
                // swap and the observer notification.
                if (AppUtils.equalsNullable(items, MessageListFragment.this.messages)) {
                    return;
                }
                MessageListFragment.this.messages = items;
                dataSetObservable.notifyChanged();
                // After the swap, a selection that still names a stored message is opened again; a
                // selection whose message has vanished stays set but is not shown.
                if (selectedMessageId != null) {
                    boolean stillExists = MessageStore.getMessages()
                            .stream().anyMatch(m -> m.messageId.equals(selectedMessageId));
                    if (stillExists) {
                        openMessage(selectedMessageId);
                    }
                }
            }
        };
    }

    public MessageItem getMessage(int position) {
        MessageItem message = null;
        // Out-of-range positions, including position 0 of an empty list, fall back to a
        // placeholder item with an empty id and the current date instead of throwing.
        try {
            message = this.messages.get(position);
        } catch (Exception ignored) {}
        return message != null ? message :
                new MessageListFragment.MessageItem(new Date(), "", false);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return this.messages.size() > 0;
    }

    @Override
    public int getCount() {
        // Always at least one row, so the empty placeholder has a position; three messages give 3,
        // and no messages give 1.
        return Math.max(1, this.messages.size());
    }

    @Override
    public Object getItem(int i) {
        return getMessageId(i).hashCode();
    }

    @Override
    public long getItemId(int i) {
        // Row ids are hash codes of message ids, and the placeholder row gets 0.
        return this.messages.size() > 0 ? getMessageId(i).hashCode() : 0;
    }

    @Override
    public int getItemViewType(int i) {
        return this.messages.size() == 0 ? 0 : 1; // 0 means no-data view
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return this.getItemViewType(i) != 0 ? bindMessageView(i, view) : inflatePlaceholderView(view);
    }

    @Override
    public int getViewTypeCount() {
        // One view type for message rows and one for the placeholder, matching the 1 and 0
        // returned by getItemViewType.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable ids because row ids come from message ids, not from positions.
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Never reports empty to the list view, so the placeholder row is drawn instead of any
        // empty view.
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        // Rows are clickable only when real messages exist, which keeps the placeholder row
        // disabled.
        return this.messages.size() > 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        this.dataSetObservable.registerObserver(dataSetObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First creation takes the selection from the arguments; recreation takes it from saved
        // state, both under the same "msgid" key.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                selectedMessageId = args.getString("msgid");
            }
        } else {
            selectedMessageId = savedInstanceState.getString("msgid");
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        this.dataSetObservable.unregisterObserver(dataSetObserver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BaseActivity2 ba = (BaseActivity2) getActivity();
        if (ba == null)return;
        // Clear-all is added through the host activity, which must be a BaseActivity2; with no
        // activity attached, no item is added.
        ba.addMenuItemWithText(menu, getString(R.string.clear_all),
                R.drawable.clear_all_item, item -> onMarkAllSelected(item));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vgroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, vgroup, false);
        // This fragment serves as the adapter itself, and row taps go to onItemClick and then to
        // onRowTapped.
        ViewHelper.setListAdapterForViewId(view, R.id.messageList, this,
                (p, v, n, s) -> MessageListFragment.this.onItemClick(p, v, n, s));
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Row model in which the id and date are fixed and the expanded flag tracks whether the row
     * shows its cleared state.
     */
    static class MessageItem {
        final String messageId;
        final Date date;
        boolean expanded;

        /**
         * The third argument becomes the initial expanded flag.
         */
        MessageItem(Date date, String messageId, boolean cleared) {
            this.date = date;
            this.messageId = messageId;
            this.expanded = cleared;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MessageItem cl = (MessageItem) o;
            return
                    expanded == cl.expanded &&
                    Objects.equals(this.date, cl.date) &&
                    Objects.equals(this.messageId, cl.messageId);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals, so items that are equal there also hash
            // equally.
            int hc;
            hc = date != null ? date.hashCode() : 0;
            hc = hc * 31 + (messageId != null ? messageId.hashCode() : 0);
            hc = hc * 31 + (expanded ? 1 : 0);
            return hc;
        }
    }
}
