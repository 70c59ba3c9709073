/*
 * Base activity that sets up the main layout and shows the message list in its content frame. It
 * keeps itself in a static field for other code to reach. Choosing the active message can also
 * stop the alert sound by stopping MediaPlayerService.
 */
package com.solletia.mmessanger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.solletia.model.Message;
import com.solletia.service.MediaPlayerService;

public class TabActivity extends AppCompatActivity {

    private static TabActivity tabActivity;

    private Message activeMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabActivity = this;
        setContentView(R.layout.activity_main);
        findViewById(R.id.messages_button).setOnClickListener(v -> setMessagesVisibility(true));
    }

    public static TabActivity getTabActivity() {
        return tabActivity;
    }

    public void setMessagesVisibility(boolean visible) {
        findViewById(R.id.content_frame).setVisibility(visible ? View.VISIBLE : View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when the frame is empty, so repeated calls never stack
        // several inbox fragments. Hiding the frame leaves the fragment in place.
        if (visible && fragmentManager.findFragmentById(R.id.content_frame) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame, new InboxMessagesFragment(), String.valueOf(R.id.messagesFragment))
                    .commit();
        }
    }

    public void setActiveMessage(Message message, boolean stopPlaying) {
        activeMessage = message;
        if (stopPlaying) {
            stopService(new Intent(this, MediaPlayerService.class));
        }
    }
}
