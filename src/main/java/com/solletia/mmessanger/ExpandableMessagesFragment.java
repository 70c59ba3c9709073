/*
 * Shows the messages that have been responded to in an expandable list, with buttons to go back to
 * the live inbox. The adapter is created in onViewCreated, so onResume, setMessages and addMessage
 * check it for null before use. Actions added in addBroadcastActions drive updates. A responded
 * message is fetched by a background task and handed back through a weakly held callback into
 * addMessage. Playback broadcasts start a GetMessagesTask, and image downloads restart the
 * watermark task on the logo view. Deleting removes database rows and the message's audio and
 * image files, then changes the adapter rows on the UI thread.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solletia.model.ExpandableMessagesListAdapter;
import com.solletia.model.Message;
import com.solletia.util.AsyncTaskUtil;
import com.solletia.util.DbUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExpandableMessagesFragment extends MessagesFragmentSupport implements View.OnClickListener {

    public static final String TAG = "ExpandableMessageFrag";

    /**
     * Built in onViewCreated and used by the global-layout listener there to size its group
     * indicators.
     */
    protected ExpandableListView acceptedList;
    /**
     * Null until onViewCreated runs, which is why the callbacks that may fire earlier test it
     * first.
     */
    protected ExpandableMessagesListAdapter acceptedMessagesListAdapter;
    /**
     * Target of every SetWatermarkBackgroundTask started here, both at view creation and after an
     * image download.
     */
    private ImageView customerLogoImgView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.accepted_messages_list_layout, container, false);

        final Button liveMessages = view.findViewById(R.id.live_alerts_button);
        liveMessages.setOnClickListener(this);

        final Button archivedMessages = view.findViewById(R.id.accepted_alerts_button);
        final DbUtil dbUtil = DbUtil.getDbUtil();
        // The second button's label depends on the stored "simpleMode" flag: "archive" when set,
        // "accepted" otherwise. Its click is ignored in onClick, because this fragment already
        // shows that list.
        if (dbUtil.getBoolConfig("simpleMode"))
            archivedMessages.setText(AppContext.getInstance().getResources().getString(R.string.archive));
        else
            archivedMessages.setText(AppContext.getInstance().getResources().getString(R.string.accepted));
        archivedMessages.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        acceptedList = view.findViewById(R.id.listViewExpandableMessages);
        // getting listView indicators for calculation right positions of click event elements
        // (if indicators are calculated later (on this moment, in onCreateView they returns zero,
        // and indicators are placed at 0dp that breaks click event)
        acceptedList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // recalculate indicators positions
                // remove this observer
                acceptedList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The cast truncates. For a width of 1000 px, indicatorWidth is 30 and the bounds
                // are 880 to 970. For a width of 350 px, 10.5 becomes 10.
                int indicatorWidth = (int) (acceptedList.getWidth() * 0.03);
                // set indicator bounds relative to the listView
                acceptedList.setIndicatorBoundsRelative(
                        acceptedList.getWidth() - indicatorWidth * 4,
                        acceptedList.getWidth() - indicatorWidth);
            }
        });

        acceptedMessagesListAdapter = new ExpandableMessagesListAdapter();

        // Seeds the adapter from the database once. Later changes come through setMessages,
        // addMessage and the delete methods.
        acceptedMessagesListAdapter.setRows(getMessages());

        acceptedList.setAdapter(acceptedMessagesListAdapter);

        customerLogoImgView = view.findViewById(R.id.customer_logo);
        // Any watermark task still pending is cancelled first, so an older task cannot overwrite
        // the logo after this one.
        cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
        executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView), new String[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (acceptedMessagesListAdapter != null) {
            // Redraws rows that may have changed while the fragment was paused.
            acceptedMessagesListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void addBroadcastActions(IntentFilter filter) {
        super.addBroadcastActions(filter);
        // These four actions are added to whatever the base class registers, and each is handled
        // in onBroadcastReceived.
        filter.addAction("com.solletia.IMAGE_DOWNLOADED");
        filter.addAction("com.solletia.MESSAGE_RESPONDED");
        filter.addAction("com.solletia.MESSAGE_PLAYING_STARTED");
        filter.addAction("com.solletia.MESSAGE_PLAYING_FINISHED");
    }

    @Override
    protected void onBroadcastReceived(final BroadcastReceiver receiver, Intent intent) {
        super.onBroadcastReceived(receiver, intent);
        Log.d(TAG, "onBroadcastReceived");
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.solletia.IMAGE_DOWNLOADED":
                String imageName = intent.getStringExtra("ImageName");
                cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
                // The broadcast is kept alive with goAsync and its pending result is handed to the
                // task. The extra image name is passed as the task's only argument.
                executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView,
                                receiver.goAsync()), new String[]{imageName});
                break;
            case "com.solletia.MESSAGE_RESPONDED":
                // The pending result must be finished exactly once. The task receives it when a
                // message ID is found; otherwise it is finished below.
                BroadcastReceiver.PendingResult pendingResult = receiver.goAsync();
                AsyncTaskUtil.GetMessageTask msgTask = new AsyncTaskUtil.GetMessageTask(
                        new MessageRespondedCallback(this),
                        pendingResult);
                // The device ID wins when both extras are present. The server ID is used only as a
                // fallback and sets the task's server-ID flag. With neither extra, no task is
                // executed and the broadcast is finished here.
                Long messageId = null;
                if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
                    // A missing value falls back to 0L, but hasExtra has already been checked, so
                    // the default is only a formality here.
                    messageId = intent.getLongExtra("DEVICE_MESSAGE_ID", 0L);
                } else if (intent.hasExtra("SERVER_MESSAGE_ID")) {
                    messageId = intent.getLongExtra("SERVER_MESSAGE_ID", 0L);
                    msgTask.setUsingServerMessageID(true);
                }
                if (messageId != null) {
                    executeTask(msgTask, new Long[]{messageId});
                } else if (pendingResult != null) {
                    pendingResult.finish();
                }
                break;

            case "com.solletia.MESSAGE_PLAYING_STARTED":
                // Only a present and positive device ID triggers a reload. An absent extra, or the
                // 0L default, is ignored.
                if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
                    final long messageID =
                            intent.getLongExtra("DEVICE_MESSAGE_ID", 0L);
                    if (messageID > 0L) executeTask(new GetMessagesTask(this), new Void[0]);
                }
                break;

            case "com.solletia.MESSAGE_PLAYING_FINISHED":
                // Unlike the start event, the finish event reloads without looking at any extra.
                executeTask(new GetMessagesTask(this), new Void[0]);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Delete-all is taken out of the menu the base class builds, although deleteAllMessages is
        // still implemented below.
        menu.removeItem(R.id.action_delete_all);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow clears the active message and hides the messages view when a
            // TabActivity exists. It returns true either way, so the event is consumed.
            case android.R.id.home:
                if (TabActivity.getTabActivity() != null) {
                    TabActivity.getTabActivity().setActiveMessage(null, true);
                    TabActivity.getTabActivity().setMessagesVisibility(false);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.live_alerts_button) {
            FragmentManager fragmentManager =
                    getActivity().getSupportFragmentManager();
            // The inbox fragment is looked up by the same tag it is added under below. An existing
            // instance is reused; a new one is created with firstRun set to false.
            Fragment fragment =
                    fragmentManager.findFragmentByTag(String.valueOf(R.id.messagesFragment));
            if (fragment == null) {
                InboxMessagesFragment inboxFragment = new InboxMessagesFragment();
                inboxFragment.firstRun = false;
                fragment = inboxFragment;
            }
            // Pops this fragment's entry before the replace, so switching between the two lists
            // does not keep stacking back-stack entries.
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction().
                    replace(R.id.content_frame, fragment, String.valueOf(R.id.messagesFragment)).
                    addToBackStack(null).
                    commit();
        }
    }

    @Override
    public void updateMessageWithStatus(long deviceMessageID, int status) {
        // do nothing
    }

    @Override
    protected ArrayList<Message> getMessages() {
        // Read in onViewCreated to fill the adapter.
        return DbUtil.getDbUtil().getRespondedMessages();
    }

    @Override
    protected void setMessages(List<Message> messages) {
        // Calls that arrive before the view exists are dropped, not queued.
        if (acceptedMessagesListAdapter != null) {
            acceptedMessagesListAdapter.setRows(messages);
            acceptedMessagesListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void addMessage(Message newMessage) {
        Log.d(TAG, "addMessage");
        // A message is added only when it is non-null, its getInboxOutboxCloud value is 0 and it
        // has been responded to. Anything else is ignored silently.
        if ((newMessage != null) && (newMessage.getInboxOutboxCloud() == 0) && (newMessage.hasResponded())) {
            if (acceptedMessagesListAdapter != null) {
                acceptedMessagesListAdapter.addMessage(newMessage);
                acceptedMessagesListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void deleteMessage(final Message message) {
        // The database row goes first, then the attached files. Only the adapter change is posted
        // to the UI thread.
        DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());
        if (message.getAudioPath() != null) {
            new File(message.getAudioPath()).delete();
        }
        if (message.getImagePath() != null) {
            new File(message.getImagePath()).delete();
        }
        getActivity().runOnUiThread(() -> {
            // remove matches by Message.equals, so this only works if the instance equals one held
            // in the rows.
            acceptedMessagesListAdapter.getRows().remove(message);
            acceptedMessagesListAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected boolean onMessagesListItemLongClicked(AdapterView<?> parent, View itemView, int position, long id) {
        // do nothing
        return false;
    }

    @Override
    protected void onMessagesListItemClicked(AdapterView<?> parent, View itemView, int position, long id) {
        // do nothing
    }

    @Override
    protected void showLongClickDialog(final Message message) {
        // do nothing
    }

    @Override
    protected void showDeleteDialog(final Message message) {
        // do nothing
    }

    @Override
    protected void deleteAllMessages() {
        // Files are deleted from the current adapter rows before they are cleared, so only
        // messages loaded in the list lose their files.
        for (Message message:acceptedMessagesListAdapter.getRows()) {
            if (message.getAudioPath() != null) {
                new File(message.getAudioPath()).delete();
            }
            if (message.getImagePath() != null) {
                new File(message.getImagePath()).delete();
            }
        }
        getActivity().runOnUiThread(() -> {
            acceptedMessagesListAdapter.getRows().clear();
            acceptedMessagesListAdapter.notifyDataSetChanged();
        });

        // The database clear runs after the UI clear has been posted, with the argument 0.
        DbUtil.getDbUtil().deleteAllMessages(0);
    }

    /**
     * Receives the result of the GetMessageTask started for a responded message.
     */
    private class MessageRespondedCallback implements
            AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
        /**
         * A weak reference, so the callback never keeps a fragment alive that has already gone.
         */
        private WeakReference<ExpandableMessagesFragment> fragmentRef;
        public MessageRespondedCallback(ExpandableMessagesFragment fragment) {
            setFragment(fragment);
        }
        public void setFragment(ExpandableMessagesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onPostExecute(Message message) {
            if (fragmentRef != null) {
                ExpandableMessagesFragment fragment = fragmentRef.get();
                // A null context means the fragment is no longer attached, so the result is
                // dropped. addMessage then filters out null or unsuitable messages.
                if ((fragment != null) && (fragment.getContext() != null)) fragment.addMessage(message);
            }
        }
    }
}
