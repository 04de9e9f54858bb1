/*
 * Robolectric tests of searching people and clubs, the club page's follow button and the friends
 * picker in its three modes. Each test seeds or changes the shared server state under its lock,
 * drives the screens with clicks and setText, and waits for the list's rows to equal an exact
 * expected list. Following is checked twice: on the button's text and colour, and on the club's
 * followers on the server. The friends screen is reached from the home's friends button, from a
 * new private room and from a new event's hosts field, and its title and panels are checked in
 * each mode.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import me.brasavel.houseclub.fragments.ClubFragment;
import me.brasavel.houseclub.fragments.FriendsFragment;
import me.brasavel.houseclub.fragments.InChannelFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.ProfileFragment;
import me.brasavel.houseclub.fragments.SearchFragment;
import me.brasavel.houseclub.server.State;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** JOB-16 search, JOB-17 club page, JOB-23 friends. */
public class PeopleTest extends AppTest {

    @Test
    public void job16_searchListsPeopleAndClubsByTabSimCountryAndTypedText() {
        synchronized (state()) {
            // These texts give the people and club searches something to match.
            state().users.get(5).bio = "Travels with Alex.";
            state().users.get(6).bio = "Runs every morning in Brazil.";
            state().clubs.get(2).description = "Readers from Brazil.";
        }
        // The SIM country is set before the search opens, so the Clubs tab lists only club 2,
        // whose description names Brazil.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("br");
        SearchFragment search = openSearch();
        waitForRows(R.id.name, "Elena Souza");                    // the people list asked for at open
        click(search.getView().findViewById(R.id.Clubs));
        waitForRows(R.id.speakers, "Book Circle");                // the SIM country's name, Brazil
        click(search.getView().findViewById(R.id.Peoples));
        waitForRows(R.id.name, "Felipe Alves");
        ((EditText) search.getView().findViewById(R.id.first_name_input)).setText("bruno");
        waitForRows(R.id.name, "Bruno Costa");
        click(row(findText("Bruno Costa")));
        // A person row opens the profile with id 2.
        assertEquals(2, waitForScreen(ProfileFragment.class).getArguments().getInt("id"));
        waitForText("@bruno");

        // Back returns to the search with the People tab selected. Clubs is clicked again before
        // searching clubs.
        activity.onBackPressed();
        search = waitForScreen(SearchFragment.class);
        click(search.getView().findViewById(R.id.Clubs));
        waitForRows(R.id.speakers, "Book Circle");
        ((EditText) search.getView().findViewById(R.id.first_name_input)).setText("night");
        waitForRows(R.id.speakers, "Night Coders");
        click(row(findText("Night Coders")));
        // Night Coders is club 1, the id the club page receives.
        assertEquals(1, waitForScreen(ClubFragment.class).getArguments().getInt("id"));

        activity.onBackPressed(); // the People tab is shown selected again, and typing searches people
        search = waitForScreen(SearchFragment.class);
        ((EditText) search.getView().findViewById(R.id.first_name_input)).setText("bruno");
        waitForRows(R.id.name, "Bruno Costa");
    }

    @Test
    public void job17_clubPageShowsTheClubAndFollowsThenUnfollowsIt() {
        openSearch();
        Button follow = openClub("Night Coders");
        View page = screen().getView();
        // Club 1's seeded values. The topics text is trimmed because the shown string has spaces
        // around it.
        assertEquals("2 members", text(page, R.id.members));
        assertEquals("Programming . Startups", text(page, R.id.topics).trim());
        assertEquals("People who ship after dark.", text(page, R.id.bio));
        String url;
        synchronized (state()) {
            url = state().clubs.get(1).photoUrl;
        }
        ImageView photo = page.findViewById(R.id.photo);
        // Both the tag URL and a loaded bitmap are required.
        idleUntil("club photo", () -> url.equals(photo.getTag()) && photo.getDrawable() instanceof BitmapDrawable);

        assertEquals("Follow", follow.getText().toString());
        // The colour is kept to check that unfollowing restores it.
        int followColor = follow.getCurrentTextColor();
        click(follow);
        idleUntil("following", () -> follow.getText().toString().equals("Following"));
        synchronized (state()) {
            assertTrue(state().clubs.get(1).followers.contains(1));
        }
        // Unfollowing asks for confirmation first, and the positive button confirms.
        click(follow);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop following Night Coders?", shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        idleUntil("not following", () -> follow.getText().toString().equals("Follow"));
        assertEquals(followColor, follow.getCurrentTextColor());
        synchronized (state()) {
            assertFalse(state().clubs.get(1).followers.contains(1));
        }
    }

    /** The follow button: the state at open, "No" to the confirmation, a closed club, a refused follow. */
    @Test
    public void clubFollowButtonFollowsTheServersState() {
        synchronized (state()) {
            // User 1 already follows club 1 before the page opens, so the button must start as
            // Following.
            state().clubs.get(1).followers.add(1);
        }
        openSearch();
        Button follow = openClub("Night Coders");
        assertEquals("Following", follow.getText().toString());
        click(follow);
        // "No" keeps the button and the server unchanged, as the check at the end confirms.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Following", follow.getText().toString());

        activity.onBackPressed();
        // The closed club's page hides its follow button.
        assertFalse(openClub("Founders Only").isShown());

        activity.onBackPressed();
        follow = openClub("Book Circle");
        assertEquals("Follow", follow.getText().toString());
        synchronized (state()) {
            // Turned off after the page has loaded, so the button still offers Follow but the
            // server refuses it. A toast shows and the text stays the same.
            state().clubs.get(2).followAllowed = false;
        }
        click(follow);
        waitForToast("This club can't be followed");
        assertEquals("Follow", follow.getText().toString());
        synchronized (state()) {
            assertTrue(state().clubs.get(1).followers.contains(1));
            assertFalse(state().clubs.get(2).followers.contains(1));
        }
    }

    @Test
    public void job23_onlineFriendsAddRoomOpensPrivateRoomWithThem() {
        signInAsAna();
        synchronized (state()) {
            // A last-active time of now marks user 2 as online. Only that row offers addRoom, and
            // the friends button's mode shows no online text and no letsGo.
            state().users.get(2).lastActive = System.currentTimeMillis();
        }
        launch();
        waitForScreen(NewHome.class);
        waitForText("Building apps on a budget");
        click(activity.findViewById(R.id.friends_k));
        FriendsFragment friends = waitForScreen(FriendsFragment.class);
        assertEquals("Friends online", title());
        assertFalse(friends.getView().findViewById(R.id.textOnline).isShown());
        assertFalse(friends.getView().findViewById(R.id.letsGo).isShown());
        View bruno = row(waitForText("Bruno Costa")), carla = row(waitForText("Carla Mendes"));
        // The online row shows "on".
        assertEquals("on", text(bruno, R.id.online_e));
        assertFalse(carla.findViewById(R.id.addRoom).isShown());
        assertFalse(bruno.findViewById(R.id.follow_btn_o).isShown());

        // Expects room-3, the first id after the seeded room-1 and room-2. It must be private,
        // created by user 1 and invite only user 2.
        click(bruno.findViewById(R.id.addRoom));
        assertEquals("room-3", waitForScreen(InChannelFragment.class).getArguments().getString("channel"));
        synchronized (state()) {
            State.Room room = state().rooms.get("room-3");
            assertTrue(room.isPrivate);
            assertEquals(1, room.creatorId);
            assertEquals(Collections.singleton(2), room.invited);
        }
        // The notification arrives after the room opens, so this polls. The newest entry must be
        // kind 4, from user 1 to user 2, for room-3.
        idleUntil("notification to Bruno", () -> {
            synchronized (state()) {
                State.Notification n = state().notifications.get(state().notifications.size() - 1);
                return n.toUserId == 2 && n.fromUserId == 1 && n.kind == 4 && "room-3".equals(n.channel);
            }
        });
    }

    /** Modes 33 (people for a private room) and 44 (hosts for an event): titles, panels, pick and unpick. */
    @Test
    public void job23_pickingPeopleForARoomAndHostsForAnEvent() {
        signInAsAna();
        synchronized (state()) {
            state().users.get(2).lastActive = System.currentTimeMillis();
        }
        launch();
        waitForScreen(NewHome.class);
        waitForText("Building apps on a budget");
        // A new private room: the topic is typed in its own dialog, and letsGo leads to the
        // picker.
        click(activity.findViewById(R.id.new_room));
        Dialog newRoom = ShadowDialog.getLatestDialog();
        click(newRoom.findViewById(R.id.pn_private));
        click(newRoom.findViewById(R.id.new_top_0o));
        Dialog topic = ShadowDialog.getLatestDialog();
        ((EditText) topic.findViewById(R.id.textTpoicNew)).setText("Just us");
        click(topic.findViewById(R.id.doneTopicO));
        click(newRoom.findViewById(R.id.letsGo));

        FriendsFragment friends = waitForScreen(FriendsFragment.class);
        assertEquals("Choose people", title());
        assertTrue(friends.getView().findViewById(R.id.textOnline).isShown());
        View bruno = row(waitForText("Bruno Costa")), carla = row(waitForText("Carla Mendes"));
        assertFalse(bruno.findViewById(R.id.addRoom).isShown());
        // follow_btn_o picks a person and follow_btn_i unpicks. The second person is picked and
        // then unpicked, so only user 2 is invited.
        click(bruno.findViewById(R.id.follow_btn_o));
        click(carla.findViewById(R.id.follow_btn_o));
        click(carla.findViewById(R.id.follow_btn_i));
        assertTrue(carla.findViewById(R.id.follow_btn_o).isShown());
        click(friends.getView().findViewById(R.id.letsGo));
        waitForScreen(InChannelFragment.class);
        synchronized (state()) {
            assertEquals("Just us", state().rooms.get("room-3").topic);
            assertEquals(Collections.singleton(2), state().rooms.get("room-3").invited);
        }

        // Relaunched to reach the events screen from a fresh home.
        launch();
        waitForScreen(NewHome.class);
        click(activity.findViewById(R.id.btn_calendar));
        waitForText("Summer reads live");
        // Every poll clicks again. The latest dialog is checked for a cancel view.
        idleUntil("the new-event warning", () -> {   // the add button answers once the profile is in
            click(activity.findViewById(R.id.friends_k));
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown.isShowing() && shown.findViewById(R.id.cancel) != null;
        });
        // Cancel on the warning leads on to the new-event dialog.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        Dialog newEvent = ShadowDialog.getLatestDialog();
        // The Hostss field opens the picker in host mode, with no online text and no letsGo.
        click(newEvent.findViewById(R.id.Hostss));
        friends = waitForScreen(FriendsFragment.class);
        assertEquals("Choose hosts", title());
        assertFalse(friends.getView().findViewById(R.id.textOnline).isShown());
        assertFalse(friends.getView().findViewById(R.id.letsGo).isShown());
        assertFalse(row(waitForText("Bruno Costa")).findViewById(R.id.addRoom).isShown());
        click(row(waitForText("Diego Rocha")).findViewById(R.id.follow_btn_o));
        // Each picked host is added to the Hostss field followed by " , ".
        assertEquals("Diego Rocha , ", text(newEvent.findViewById(R.id.Hostss)));
    }

    // ---- helpers ----

    private SearchFragment openSearch() {
        // Signs in and launches only when no activity exists yet, otherwise it reuses the one
        // already shown.
        if (activity == null) {
            signInAsAna();
            launch();
        }
        waitForScreen(NewHome.class);
        click(activity.findViewById(R.id.btn_search));
        return waitForScreen(SearchFragment.class);
    }

    /** From the search screen: the Clubs tab, the name typed, then its row; returns the page's follow button once loaded. */
    private Button openClub(String name) {
        View search = waitForScreen(SearchFragment.class).getView();
        click(search.findViewById(R.id.Clubs));
        // The name is typed only after the tab's first club rows are shown.
        idleUntil("club rows", () -> !rows(R.id.speakers).isEmpty());
        ((EditText) search.findViewById(R.id.first_name_input)).setText(name);
        waitForRows(R.id.speakers, name);
        // The search is limited to the list because the input also holds the typed name and could
        // match first.
        click(row(findText(search.findViewById(R.id.rn), name)));
        View page = waitForScreen(ClubFragment.class).getView();
        // The page is returned only once it shows this club's name.
        idleUntil("club " + name, () -> name.equals(text(page, R.id.name)));
        return page.findViewById(R.id.follow_btn);
    }

    private void waitForRows(int textId, String... expected) {
        // The comparison is by order and size, so one extra, missing or reordered row keeps it
        // waiting.
        idleUntil("rows " + Arrays.toString(expected), () -> rows(textId).equals(Arrays.asList(expected)));
    }

    /** The texts (view textId) of the rows the screen's list shows. */
    private List<String> rows(int textId) {
        RecyclerView list = screen().getView().findViewById(R.id.rn);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            // Rows without the given view are skipped.
            if (t != null) shown.add(t.getText().toString());
        }
        return shown;
    }

    private String title() {
        return activity.getActionBar().getTitle().toString();
    }

    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View v) {
        // v must be a TextView, or the cast fails.
        return ((TextView) v).getText().toString();
    }
}
