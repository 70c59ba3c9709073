/*
 * Base for the message list fragments. It ties a local broadcast receiver to the start/stop
 * lifecycle, tracks the background tasks it launches so they can be cancelled by class, and
 * declares the list operations that subclasses supply. Subclasses add actions to the filter and
 * handle them in onBroadcastReceived. GetMessagesTask calls getMessages on a worker thread and
 * passes the result to setMessages on the UI thread.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MessagesFragmentSupport extends Fragment {

    /**
     * Holds every task started by executeTask. Entries leave only through cancelAllTasksOfType, so
     * finished tasks stay listed until their class is cancelled.
     */
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(this, intent);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        addBroadcastActions(filter);
        // The filter is rebuilt on each start. Because the receiver is unregistered in onStop,
        // broadcasts sent while the fragment is stopped are missed.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
    }

    protected void addBroadcastActions(IntentFilter filter) {
    }

    protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent) {
    }

    protected <P> void executeTask(AsyncTask<P, ?, ?> task, P[] params) {
        tasks.add(task);
        // The thread pool lets several tasks run at once instead of queueing behind the serial
        // default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    protected void cancelAllTasksOfType(Class<?> type) {
        for (AsyncTask<?, ?, ?> task : tasks) {
            if (type.isInstance(task)) {
                task.cancel(true);
            }
        }
        // Cancelling leaves a task in the list, so the matching tasks are removed afterwards;
        // removing them inside the loop would throw ConcurrentModificationException.
        tasks.removeIf(type::isInstance);
    }

    public abstract void updateMessageWithStatus(long deviceMessageID, int status);

    protected abstract ArrayList<Message> getMessages();

    protected abstract void setMessages(List<Message> messages);

    public abstract void addMessage(Message newMessage);

    public abstract void deleteMessage(Message message);

    protected abstract boolean onMessagesListItemLongClicked(AdapterView<?> parent, View itemView, int position, long id);

    protected abstract void onMessagesListItemClicked(AdapterView<?> parent, View itemView, int position, long id);

    protected abstract void showLongClickDialog(Message message);

    protected abstract void showDeleteDialog(Message message);

    protected abstract void deleteAllMessages();

    // reloads the fragment's messages off the UI thread
    protected static class GetMessagesTask extends AsyncTask<Void, Void, ArrayList<Message>> {

        /**
         * Weak, so a pending load does not keep a destroyed fragment alive; if the reference has
         * been cleared, both steps do nothing.
         */
        private final WeakReference<MessagesFragmentSupport> fragmentRef;

        public GetMessagesTask(MessagesFragmentSupport fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Message> doInBackground(Void... params) {
            MessagesFragmentSupport fragment = fragmentRef.get();
            return fragment == null ? null : fragment.getMessages();
        }

        @Override
        protected void onPostExecute(ArrayList<Message> messages) {
            MessagesFragmentSupport fragment = fragmentRef.get();
            if (fragment != null && messages != null) {
                fragment.setMessages(messages);
            }
        }
    }
}
