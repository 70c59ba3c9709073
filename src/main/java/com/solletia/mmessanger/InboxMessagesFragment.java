/*
 * Lists the inbox messages loaded from the database and puts newly arriving ones at the top while
 * the list exists; its button opens the other message list on the back stack.
 */
package com.solletia.mmessanger;

import android.view.View;

import com.solletia.model.Message;
import com.solletia.util.DbUtil;

import java.util.ArrayList;

// the live list: inbox messages not yet responded to
public class InboxMessagesFragment extends ExpandableMessagesFragment {

    boolean firstRun = true;

    @Override
    protected ArrayList<Message> getMessages() {
        return DbUtil.getDbUtil().getInboxMessages();
    }

    @Override
    public void addMessage(Message newMessage) {
        // Adds a message only when it is an inbox message (folder 0), has not been responded to,
        // and the adapter has already been built; otherwise the call does nothing.
        if (newMessage != null && newMessage.getInboxOutboxCloud() == 0 && !newMessage.hasResponded()
                && acceptedMessagesListAdapter != null) {
            acceptedMessagesListAdapter.addMessage(newMessage);
            acceptedMessagesListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.accepted_alerts_button) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new ExpandableMessagesFragment())
                    .addToBackStack(null)
                    .commit();
        } else {
            super.onClick(view);
        }
    }
}
