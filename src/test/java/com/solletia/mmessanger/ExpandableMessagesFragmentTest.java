/*
 * Drives the message list screens through the real app against the stub server, checking which
 * messages the live and accepted lists show and how they follow local broadcasts. Helpers click a
 * button, drain the main looper, then read whichever fragment now sits in the content frame, so
 * each step sees the committed fragment. Tests either sign in and wait for the stub's data, or
 * start offline and add rows straight through DbUtil. The database is always changed before the
 * broadcast is sent, because the lists show the stored rows.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.util.DbUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ExpandableMessagesFragmentTest extends StubServerTestSupport {

    private ExpandableMessagesFragment shown() {
        // Idling runs the pending fragment transaction; without it findFragmentById could still
        // return the previous list.
        shadowOf(Looper.getMainLooper()).idle();
        return (ExpandableMessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ExpandableMessagesFragment click(int buttonId, ExpandableMessagesFragment fragment) {
        fragment.getView().findViewById(buttonId).performClick();
        return shown();
    }

    // the main screen's Messages button, then Accepted
    private ExpandableMessagesFragment openAccepted() {
        main.findViewById(R.id.messages_button).performClick();
        return click(R.id.accepted_alerts_button, shown());
    }

    private void startOffline() {
        // MainActivity is built directly with the state set to not connected, so no sign-in
        // happens and the lists hold only rows the test adds.
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int rows(ExpandableMessagesFragment fragment) {
        // Both list fragments expose their adapter under this field, so the same count serves for
        // the live list too.
        return fragment.acceptedMessagesListAdapter.getGroupCount();
    }

    private static String label(ExpandableMessagesFragment fragment) {
        return ((Button) fragment.getView().findViewById(R.id.accepted_alerts_button)).getText().toString();
    }

    private static void broadcast(Intent intent) throws InterruptedException {
        LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
        // The pause and the idle give the receivers, and any work they post back to the main
        // thread, time to finish before the caller asserts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedListShowsRespondedMessagesOverTheLogo() throws Exception {
        // A stored logo name marks that the sign-in data has arrived.
        signInAndLoad("simple", () -> !DbUtil.getDbUtil().getStringConfig("customerLogo").isEmpty());
        ExpandableMessagesFragment accepted = openAccepted();
        assertEquals(ExpandableMessagesFragment.class, accepted.getClass());
        assertEquals(1, rows(accepted));
        assertEquals("Bed 1 call", accepted.acceptedMessagesListAdapter.getGroup(0).getText());
        // For this account the accepted button shows the archive text, while the nurse account's
        // test expects the accepted text.
        assertEquals(main.getString(R.string.archive), label(accepted));
        ImageView logo = accepted.getView().findViewById(R.id.customer_logo);
        // The logo is expected only some time after the list appears, so it is polled for.
        waitFor(() -> logo.getDrawable() != null);
    }

    @Test
    public void liveAndAcceptedButtonsSwitchTheLists() throws Exception {
        signInAndLoad("nurse", () -> DbUtil.getDbUtil().getRespondedMessages().size() == 2);
        main.findViewById(R.id.messages_button).performClick();
        ExpandableMessagesFragment live = shown();
        // The Messages button opens the live list, an InboxMessagesFragment, first.
        assertTrue(live instanceof InboxMessagesFragment);
        assertEquals("Room 12 call button", live.acceptedMessagesListAdapter.getGroup(0).getText());
        ExpandableMessagesFragment accepted = click(R.id.accepted_alerts_button, live);
        assertEquals(2, rows(accepted));
        assertEquals(main.getString(R.string.accepted), label(accepted));
        // Switching back brings up the very same live fragment, not a new one.
        assertSame(live, click(R.id.live_alerts_button, accepted));
    }

    @Test
    public void liveUpdatesReachTheOpenList() throws Exception {
        signInAndLoad("nurse", () -> DbUtil.getDbUtil().getRespondedMessages().size() == 2);
        ExpandableMessagesFragment accepted = openAccepted();
        DbUtil db = DbUtil.getDbUtil();
        // The row is changed first; the broadcast only tells the open list, which then goes from 2
        // to 3 rows.
        db.setMessageResponded(102);
        broadcast(new Intent("com.solletia.MESSAGE_RESPONDED").putExtra("SERVER_MESSAGE_ID", 102L));
        waitFor(() -> rows(accepted) == 3);

        db.deleteMessage(db.getMessageByServerID(101).getDeviceMessageID());
        // The deleted row leaves the list only once this broadcast arrives, taking it back to 2.
        broadcast(new Intent("com.solletia.MESSAGE_PLAYING_FINISHED"));
        waitFor(() -> rows(accepted) == 2);

        ImageView logo = accepted.getView().findViewById(R.id.customer_logo);
        assertNull(logo.getDrawable());
        // The file must already be in the files folder when the broadcast names it.
        Files.copy(Paths.get("stubs/logo.png"), new File(main.getFilesDir(), "new.png").toPath());
        broadcast(new Intent("com.solletia.IMAGE_DOWNLOADED").putExtra("ImageName", "new.png"));
        waitFor(() -> logo.getDrawable() != null);
    }

    @Test
    public void respondedBroadcastAddsOnlyWhatBelongsInTheList() throws Exception {
        startOffline();
        ExpandableMessagesFragment accepted = openAccepted();
        DbUtil db = DbUtil.getDbUtil();
        // The device id 0 is ignored on insert, so the returned id is the one the broadcast must
        // carry; timestamps 5 and 6 set the newest-first order.
        long responded = db.addMessage(new Message(0, 300, "responded", 5, 0, true, null, null));
        db.addMessage(new Message(0, 301, "not responded", 6, 0, false, null, null));

        // the device id wins over the server id
        broadcast(new Intent("com.solletia.MESSAGE_RESPONDED").putExtra("DEVICE_MESSAGE_ID", responded)
                .putExtra("SERVER_MESSAGE_ID", 301L));
        waitFor(() -> rows(accepted) == 1);
        broadcast(new Intent("com.solletia.MESSAGE_RESPONDED").putExtra("SERVER_MESSAGE_ID", 301L));
        // Neither the id of a message that was not responded to nor a broadcast without an id adds
        // a row, so the count stays at 1.
        broadcast(new Intent("com.solletia.MESSAGE_RESPONDED"));
        assertEquals(1, rows(accepted));
        assertEquals("responded", accepted.acceptedMessagesListAdapter.getGroup(0).getText());

        // the live list keeps only what is not responded to
        ExpandableMessagesFragment live = click(R.id.live_alerts_button, accepted);
        assertEquals(1, rows(live));
        broadcast(new Intent("com.solletia.MESSAGE_RESPONDED").putExtra("DEVICE_MESSAGE_ID", responded));
        broadcast(new Intent("com.solletia.MESSAGE_RESPONDED").putExtra("SERVER_MESSAGE_ID", 301L));
        // After the server-id broadcast the live list is expected to hold two rows, with the
        // later-stamped "not responded" first.
        waitFor(() -> rows(live) == 2);
        assertEquals("not responded", live.acceptedMessagesListAdapter.getGroup(0).getText());
    }

    @Test
    public void homeHidesTheListsAndDeleteRemovesAMessageWithItsFiles() throws Exception {
        File audio = new File(AppContext.getAppContext().getFilesDir(), "alert.3gp");
        File image = new File(AppContext.getAppContext().getFilesDir(), "alert.png");
        // Empty files are enough, since the test only checks that deleting the message removes
        // them.
        assertTrue(audio.createNewFile() && image.createNewFile());
        DbUtil db = DbUtil.getDbUtil();
        // Stored before the app starts, so the accepted list opens with this single row.
        long id = db.addMessage(new Message(0, 400, "with files", 1, 0, true, audio.getPath(), image.getPath()));
        startOffline();
        ExpandableMessagesFragment accepted = openAccepted();
        accepted.deleteMessage(accepted.acceptedMessagesListAdapter.getGroup(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(accepted));
        assertNull(db.getMessage(id));
        assertFalse(audio.exists() || image.exists());

        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, main.findViewById(R.id.content_frame).getVisibility());
        // Going home also stops the media player service.
        assertEquals("com.solletia.service.MediaPlayerService",
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
