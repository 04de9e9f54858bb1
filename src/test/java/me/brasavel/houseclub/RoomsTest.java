/*
 * Drives the app under Robolectric through the room flows: starting a social or private room from
 * the home dialog, joining by a card tap or a launch extra, leaving, accepting a raised hand that
 * arrives as a push message, and pinging a friend into a room. Each test signs in as user 1,
 * launches, acts on the views, then checks the server state, always reading it inside
 * synchronized(state()). The platform does not run VoiceService by itself here:
 * startedVoiceService takes the intent the app started and drives the service through the
 * controller kept in voice, which the @After method destroys. Two rooms, room-1 and room-2, exist
 * before each test, so the first room created is room-3.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.messaging.RemoteMessage;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import me.brasavel.houseclub.domain.MyFirebaseMessagingService;
import me.brasavel.houseclub.fragments.FriendsFragment;
import me.brasavel.houseclub.fragments.InChannelFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.server.State;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** JOB-09, JOB-13, JOB-14, JOB-15: starting a room, joining and leaving one, raised hands, pinging people in. */
public class RoomsTest extends AppTest {
    /**
     * Controller of the single VoiceService these tests drive; startedVoiceService creates it on
     * first use and hands later start intents to it, so one instance sees them all.
     */
    private ServiceController<VoiceService> voice;

    @After
    public void stopVoiceService() {
        // Null when a test never reached a room; otherwise the service is destroyed so it does not
        // carry over into the next test.
        if (voice != null) voice.destroy();
    }

    @Test
    public void job09_newSocialRoomWithTopicIsCreatedAndJoined() {
        signInAsAna();
        launch();
        Dialog dialog = openNewRoomDialog();
        click(dialog.findViewById(R.id.pn_social));
        // The social option alone gives only its description; the topic is appended once one is
        // typed, as the next assertion shows.
        assertEquals("Social: a room for people you follow.", text(dialog, R.id.text_click));
        typeTopic(dialog, "Coffee & code");
        assertEquals("Social: a room for people you follow. Topic: Coffee & code", text(dialog, R.id.text_click));
        click(dialog.findViewById(R.id.letsGo));

        waitForScreen(InChannelFragment.class);
        waitForText("Coffee & code");
        synchronized (state()) {
            // Only room-1 and room-2 existed, so the new room is room-3; user 1 must already be in
            // it as its creator.
            State.Room room = state().rooms.get("room-3");
            assertEquals("Coffee & code", room.topic);
            assertTrue(room.isSocialMode);
            assertFalse(room.isPrivate);
            assertEquals(1, room.creatorId);
            assertNotNull(room.person(1));
        }
        // roomData is written separately from the room, so the test waits for exactly one entry
        // before reading it.
        idleUntil("room data", () -> { synchronized (state()) { return state().roomData.size() == 1; } });
        synchronized (state()) {
            State.RoomData data = state().roomData.get(0);
            assertEquals("Coffee & code", data.topic);
            assertTrue(data.isSocialMode);
            assertEquals(1, data.fromUserId);
        }
        // Leaving through the started service proves the service was started for room-3 and not
        // some other room.
        assertVoiceServiceHolds("room-3");
    }

    @Test
    public void job09_privateRoomGoesThroughPickingPeople() {
        signInAsAna();
        launch();
        Dialog dialog = openNewRoomDialog();
        click(dialog.findViewById(R.id.pn_private));
        // Private mode turns the go button into "Choose people", which opens a friend picker
        // instead of creating the room at once.
        assertEquals("Choose people", text(dialog, R.id.letsGo));
        typeTopic(dialog, "Just us");
        click(dialog.findViewById(R.id.letsGo));

        FriendsFragment friends = waitForScreen(FriendsFragment.class);
        // Following user 3's row in the picker makes them the only invitee, hence invited equals
        // the set {3} below.
        click(row(waitForText("Carla Mendes")).findViewById(R.id.follow_btn_o));
        click(friends.getView().findViewById(R.id.letsGo));
        waitForScreen(InChannelFragment.class);
        waitForText("Just us");
        synchronized (state()) {
            State.Room room = state().rooms.get("room-3");
            assertEquals("Just us", room.topic);
            assertTrue(room.isPrivate);
            assertEquals(Collections.singleton(3), room.invited);
            assertNotNull(room.person(1));
        }
        assertVoiceServiceHolds("room-3");
    }

    @Test
    public void job09_rules_noTopicToastInBothBranchesAndSixtyCharCounter() {
        signInAsAna();
        launch();
        Dialog dialog = openNewRoomDialog();
        // Without a topic the go button only shows a toast; the second tap, now in private mode,
        // must add exactly one more toast and leave the home screen in place, so neither branch
        // creates a room.
        click(dialog.findViewById(R.id.letsGo));
        waitForToast("Add a topic first.");
        int toasts = ShadowToast.shownToastCount();
        click(dialog.findViewById(R.id.pn_private));
        click(dialog.findViewById(R.id.letsGo));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Add a topic first.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof NewHome);

        click(dialog.findViewById(R.id.new_top_0o));
        Dialog topic = ShadowDialog.getLatestDialog();
        EditText field = topic.findViewById(R.id.textTpoicNew);
        // 45 of the 60 allowed characters leaves 15.
        field.setText("a".repeat(45));
        assertEquals("15 characters left", text(topic, R.id.counterCharact));
        // Typing 70 characters is cut to 60 by the field's limit, so the counter reaches 0.
        field.setText("b".repeat(70));
        assertEquals(60, field.length());
        assertEquals("0 characters left", text(topic, R.id.counterCharact));
        synchronized (state()) {
            // Still only the two starting rooms and no room data: nothing was created.
            assertEquals(2, state().rooms.size());
            assertTrue(state().roomData.isEmpty());
        }
    }

    @Test
    public void job13_cardTapJoinsRoomAndLeaveLeavesIt() {
        signInAsAna();
        launch();
        click(row(waitForText("Building apps on a budget")));
        InChannelFragment screen = waitForScreen(InChannelFragment.class);
        assertEquals("Building apps on a budget", text(screen.getView(), R.id.topic));
        RecyclerView people = screen.getView().findViewById(R.id.channel_people);
        // The people list is filled asynchronously; wait until its adapter is bound with four rows
        // before checking the server.
        idleUntil("the room's people", () -> people.getAdapter() != null && people.getAdapter().getItemCount() == 4);
        synchronized (state()) {
            assertNotNull(state().rooms.get("room-1").person(1));
        }
        VoiceService service = startedVoiceService();
        // getInstance returns the running service while it holds a room; after leaving it is null.
        assertSame(service, VoiceService.getInstance());

        click(screen.getView().findViewById(R.id.leave));
        waitForScreen(NewHome.class);
        assertNull(VoiceService.getInstance());
        // The server update follows the screen change, so poll until user 1 is both out of room-1
        // and recorded in its left set.
        idleUntil("left on the server", () -> {
            synchronized (state()) {
                return state().rooms.get("room-1").person(1) == null && state().rooms.get("room-1").left.contains(1);
            }
        });
    }

    @Test
    public void job13_chanelExtraOpensThatRoom() {
        signInAsAna();
        // A launcher intent carrying the "chanel" extra opens that room directly instead of the
        // room list.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("chanel", "room-2"));
        InChannelFragment screen = waitForScreen(InChannelFragment.class);
        assertEquals("Summer reads", text(screen.getView(), R.id.topic));
        synchronized (state()) {
            assertNotNull(state().rooms.get("room-2").person(1));
        }
        assertSame(startedVoiceService(), VoiceService.getInstance());

        activity.onBackPressed(); // then another room: the service leaves the one it holds
        click(row(waitForText("Building apps on a budget")));
        waitForScreen(InChannelFragment.class);
        // The start intent for the second room is handed to the same controller, so the running
        // service sees it.
        startedVoiceService();
        // Passing means joining room-1 made the service leave room-2 first, so user 1 is in only
        // one room.
        idleUntil("in the new room only", () -> {
            synchronized (state()) {
                return state().rooms.get("room-2").person(1) == null && state().rooms.get("room-1").person(1) != null;
            }
        });
    }

    @Test
    public void job14_raisedHandPushIsAcceptedIntoTheAudience() {
        signInAsAna();
        launch();
        click(row(waitForText("Building apps on a budget")));
        InChannelFragment screen = waitForScreen(InChannelFragment.class);
        String photo;
        synchronized (state()) {
            // The push carries the photo URL the server holds for user 5, so the hand row matches
            // that user's record.
            photo = state().users.get(5).photoUrl;
        }
        // The "haised_notifi" data entry carries the raised hand as JSON; delivering it to the
        // messaging service adds a row to the open room's hands list.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("haised_notifi",
                        "{\"user_id\":5,\"name\":\"Elena Souza\",\"photo_url\":\"" + photo + "\"}")));
        RecyclerView hands = screen.getView().findViewById(R.id.channel_hands);
        TextView name = waitForText("Elena Souza");
        assertNotNull(findText(hands, "Elena Souza"));

        click(row(name).findViewById(R.id.accept));
        // Accepting removes the row from the adapter and the name from the whole screen.
        idleUntil("row gone", () -> hands.getAdapter().getItemCount() == 0 && findText("Elena Souza") == null);
        // Accepted means user 5 is in room-1 as a listener, not a speaker, and a kind-3
        // notification from user 1 to user 5 names room-1.
        idleUntil("audience and notification", () -> {
            synchronized (state()) {
                State.Person p = state().rooms.get("room-1").person(5);
                return p != null && !p.speaker && state().notifications.stream().anyMatch(n ->
                        n.toUserId == 5 && n.fromUserId == 1 && n.kind == 3 && "room-1".equals(n.channel));
            }
        });

        // the next hand, in the row the accepted one left, can be accepted too
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage(Collections.singletonMap("haised_notifi", "{\"user_id\":4,\"name\":\"Diego Rocha\",\"photo_url\":\"\"}")));
        // No assertion follows: the test passes if accepting in the reused row completes without
        // an exception.
        click(row(waitForText("Diego Rocha")).findViewById(R.id.accept));
    }

    @Test
    public void job15_pingRowInvitesFriendIntoRoom() {
        signInAsAna();
        launch();
        click(row(waitForText("Summer reads")));
        InChannelFragment screen = waitForScreen(InChannelFragment.class);
        RecyclerView ping = screen.getView().findViewById(R.id.channel_ping);
        // The ping list loads asynchronously, so wait for the friend's row before tapping it.
        idleUntil("ping list", () -> findText(ping, "Bruno Costa") != null);
        View row = row(findText(ping, "Bruno Costa"));
        click(row);
        // The add_texteU marker shows at once on tap, before the server has answered.
        assertEquals(View.VISIBLE, row.findViewById(R.id.add_texteU).getVisibility());
        idleUntil("invite and notification", () -> {
            synchronized (state()) {
                // The invite must reach both room-2's invited set (user 2) and a kind-1
                // notification whose message is URL-encoded, so it is decoded as UTF-8 before
                // comparing.
                return state().rooms.get("room-2").invited.contains(2) && state().notifications.stream().anyMatch(n ->
                        n.toUserId == 2 && n.fromUserId == 1 && n.kind == 1 && "room-2".equals(n.channel)
                                && "Ana Lima invited you to Summer reads".equals(
                                        URLDecoder.decode(n.message, StandardCharsets.UTF_8)));
            }
        });
    }

    private Dialog openNewRoomDialog() {
        // Waits for the home and its loaded rooms, taps new_room and returns the dialog; it must
        // be read right after the tap to be the new-room dialog.
        waitForScreen(NewHome.class);
        waitForText("Building apps on a budget"); // the home shows its content once the rooms are loaded
        click(activity.findViewById(R.id.new_room));
        return ShadowDialog.getLatestDialog();
    }

    /** The topic dialog: typed, then Done. */
    private static void typeTopic(Dialog roomDialog, String topic) {
        // The latest dialog right after this tap is the topic dialog; Done then passes the topic
        // back to the room dialog.
        click(roomDialog.findViewById(R.id.new_top_0o));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textTpoicNew)).setText(topic);
        click(dialog.findViewById(R.id.doneTopicO));
    }

    /** The VoiceService as the system creates it, or finds it running, for the intent the app started (other services come first). */
    private VoiceService startedVoiceService() {
        Intent started;
        do {
            // Started intents are consumed in order, skipping other services; running out before a
            // VoiceService intent fails the assertion.
            started = shadowOf(activity.getApplication()).getNextStartedService();
            assertNotNull("VoiceService was not started", started);
        } while (!VoiceService.class.getName().equals(started.getComponent().getClassName()));
        // startCommand(0, 1) delivers the intent with no flags and start id 1; reusing the
        // controller through withIntent keeps one instance across rooms.
        voice = (voice == null ? Robolectric.buildService(VoiceService.class, started).create() : voice.withIntent(started)).startCommand(0, 1);
        return voice.get();
    }

    /** The started VoiceService holds this room: leaving through it takes user 1 out of it on the server. */
    private void assertVoiceServiceHolds(String room) {
        // Leaving through the service and then seeing user 1 out of this room on the server shows
        // the service held this room and not another.
        VoiceService service = startedVoiceService();
        assertSame(service, VoiceService.getInstance());
        service.leaveChannel();
        idleUntil("left " + room + " on the server", () -> {
            synchronized (state()) {
                // The left set records the departure, so a room user 1 never joined does not pass.
                return state().rooms.get(room).person(1) == null && state().rooms.get(room).left.contains(1);
            }
        });
    }

    /** The list row (a RecyclerView's child) holding this view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // v is now the direct child of a RecyclerView, its row; a view outside any list makes the
        // loop reach a null parent and throw.
        return v;
    }

    private static String text(Dialog dialog, int id) {
        // Throws ClassCastException when the id is not a TextView, which fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
