/*
 * Robolectric tests of the home screen (NewHome) run against a server state shared in the same
 * process and reached through state(). Each test signs in and launches, then polls the main looper
 * with idleUntil until the views match what is expected. Between launches it changes state() under
 * that object's own lock to steer what the app receives next. The private helpers find the room
 * list, walk from a view up to its card, fire synthetic touches with a drawn frame after each, and
 * open header screens and come back. The expected texts rest on the seeded rooms room-1 and
 * room-2, on user 1 holding 5 invites and on the seeded users' photos.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.concurrent.Callable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import me.brasavel.houseclub.fragments.EventsFragment;
import me.brasavel.houseclub.fragments.InvitesFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.NotificationListFragment;
import me.brasavel.houseclub.fragments.ProfileFragment;
import me.brasavel.houseclub.fragments.SearchFragment;
import me.brasavel.houseclub.server.State;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** JOB-06, JOB-07, JOB-08, JOB-11, JOB-12: the home screen's room list, hiding a room, badge and panels, header. */
public class HomeTest extends AppTest {
    /**
     * The two seeded room topics. Waiting for ROOM1's text is how each test knows the first room
     * list has loaded.
     */
    private static final String ROOM1 = "Building apps on a budget", ROOM2 = "Summer reads";

    @Test
    public void job06_roomCardsShowAndPullToRefreshShowsNewRoom() {
        signInAsAna();
        launch();
        // card() climbs from the topic text to the list child, so every later lookup stays inside
        // this room's card.
        View card = card(waitForText(ROOM1));
        StringBuilder counts = new StringBuilder();
        // The counts are split across sibling TextViews under num_members' parent. Joining every
        // child's text in order gives the one line compared below, so adding or reordering a
        // sibling changes the expected string.
        ViewGroup countViews = (ViewGroup) card.findViewById(R.id.num_members).getParent();
        for (int i = 0; i < countViews.getChildCount(); i++) counts.append(((TextView) countViews.getChildAt(i)).getText());
        assertEquals("3 in the room / 1 speaking", counts.toString());
        assertEquals("Bruno Costa \ud83d\udcac\nCarla Mendes\nDiego Rocha", text(card, R.id.speakers));
        assertEquals("Carla Mendes \ud83d\udcac\nElena Souza", text(card(findText(ROOM2)), R.id.speakers));
        // pic1 and pic2 must show the photos of users 2 and 3, the first two people in room 1.
        waitForPicture(card.findViewById(R.id.pic1), 2);
        waitForPicture(card.findViewById(R.id.pic2), 3);

        // The room exists only in server state until the refresh brings it in as the third item.
        addRoomOfDiego("Night owls");
        pullToRefresh();
        // Position 2 exists only once the reload has delivered the third room. The scroll then
        // brings that card among the laid-out children, so its text can be found.
        idleUntil("third card", () -> list().getAdapter().getItemCount() == 3);
        list().scrollToPosition(2);
        assertEquals("Diego Rocha \ud83d\udcac", text(card(waitForText("Night owls")), R.id.speakers));
    }

    @Test
    public void job06_scrolledCardsOfOnePersonShowOnePicture() {
        // Added before launch, so the first load already has six cards and scrolling has to rebind
        // recycled views.
        for (int i = 1; i <= 4; i++) addRoomOfDiego("Night owls " + i);
        signInAsAna();
        launch();
        waitForText(ROOM1);
        RecyclerView list = list();
        // Twenty scrolls of 40 px rebind the cards as they pass. After each one, every visible
        // one-person card must have no tag on pic2. A recycled card that kept a second photo from
        // a two-person room fails here.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 40);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                if (text(card, R.id.topic).startsWith("Night owls")) assertNull(card.findViewById(R.id.pic2).getTag());
            }
        }
    }

    @Test
    public void job06_failedLoadShowsErrorPanelAndRetryReloads() {
        signInAsAna();
        // Removing token-1 from the server's sessions is what makes this first load fail.
        synchronized (state()) {
            state().sessions.remove("token-1");
        }
        launch();
        View pnError = home().getView().findViewById(R.id.pnError);
        idleUntil("error panel", pnError::isShown);
        // On failure the error panel takes the list's place.
        assertFalse(list().isShown());

        synchronized (state()) {
            // The session is restored before the retry tap. The retry then loads the rooms and the
            // panel hides again.
            state().sessions.put("token-1", 1);
        }
        click(pnError.findViewById(R.id.btn_fail));
        waitForText(ROOM1);
        assertFalse(pnError.isShown());
    }

    @Test
    public void job07_swipeLeftAndHideRemovesRoomAndHidesItOnServer() {
        signInAsAna();
        launch();
        waitForText(ROOM1);
        RecyclerView.Adapter<?> firstLoad = list().getAdapter();
        pullToRefresh(); // the swipe works on the list loaded last
        // The new adapter's identity shows that the reload is done. Waiting for the text alone
        // would also pass against the old list.
        idleUntil("reloaded", () -> list().getAdapter() != firstLoad);
        View card = card(waitForText(ROOM1));
        RecyclerView list = list();
        // The vertical centre of the card in list coordinates, used for every touch so the gesture
        // stays on this row.
        float y = card.getTop() + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The gesture starts 20 px inside the right edge. Five moves of 40 px follow, and the
        // finger lifts at right - 220, which makes a 200 px drag to the left. Every event shares
        // the down time and is followed by a drawn frame.
        touch(list, down, MotionEvent.ACTION_DOWN, card.getRight() - 20, y);
        for (int i = 1; i <= 5; i++) touch(list, down, MotionEvent.ACTION_MOVE, card.getRight() - 20 - 40 * i, y);
        touch(list, down, MotionEvent.ACTION_UP, card.getRight() - 220, y);
        // Twenty rounds of idling and drawing let the row settle. The assertion needs it to stay
        // shifted left, which means open on its button.
        for (int i = 0; i < 20; i++) {
            idle();
            draw(list);
        }
        assertTrue("row left open on the button", card.getTranslationX() < 0);

        // A new down time starts a separate tap 30 px inside the right edge, where the open row
        // shows its button.
        down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, card.getRight() - 30, y);
        touch(list, down, MotionEvent.ACTION_UP, card.getRight() - 30, y);
        // Room 1 must leave the list, with one item left, and later be marked hidden by user 1 on
        // the server. Room 2 must stay unhidden.
        idleUntil("room 1 gone", () -> findText(ROOM1) == null && list.getAdapter().getItemCount() == 1);
        assertNotNull(findText(ROOM2));
        idleUntil("room 1 hidden", () -> { synchronized (state()) { return state().rooms.get("room-1").hiddenBy.contains(1); } });
        synchronized (state()) {
            assertTrue(state().rooms.get("room-2").hiddenBy.isEmpty());
        }
    }

    @Test
    public void job08_badgeInvitesPanelAndSuggestionsPanel() {
        signInAsAna();
        launch();
        // pn1 is one slot that holds either the invites content (txtP) or the suggestions
        // (getPeoples). Waiting for the child view tells the two apart.
        View panel = home().getView().findViewById(R.id.pn1);
        idleUntil("invites panel", () -> panel.isShown() && panel.findViewById(R.id.txtP) != null);
        assertEquals("You have 5 invites: bring your friends!", text(panel, R.id.txtP));
        // hotlist_hot is the badge on the bell in the activity's header.
        idleUntil("bell badge", () -> activity.findViewById(R.id.hotlist_hot).isShown());
        click(panel.findViewById(R.id.close_side_m));
        assertFalse(panel.isShown());

        // No invites left and nobody followed: the suggestions panel, its avatars leading to profiles.
        synchronized (state()) {
            // With zero invites and nobody followed, the same slot shows suggestions on the next
            // launch.
            state().users.get(1).invitesLeft = 0;
            state().users.get(1).following.clear();
        }
        launch();
        View suggestions = suggestionsPanel();
        ImageView first = suggestions.findViewById(R.id.photo1);
        // photo1 shows user 2 and pic2 shows user 6. Tapping the first avatar must open user 2's
        // profile.
        waitForPicture(first, 2);
        waitForPicture(suggestions.findViewById(R.id.pic2), 6);
        click(first);
        assertEquals(2, waitForScreen(ProfileFragment.class).getArguments().getInt("id"));
        waitForText("@bruno");
        activity.onBackPressed();
        click(suggestionsPanel().findViewById(R.id.close_side_m));
        assertFalse(home().getView().findViewById(R.id.pn1).isShown());
    }

    /**
     * The invites panel needs invites, unread notifications and more invites than the count stored before: the count
     * shown, or the latest one while nothing was unread.
     */
    @Test
    public void invitesPanelNeedsInvitesUnreadAndAGrownCount() {
        signInAsAna();
        synchronized (state()) {
            state().users.get(1).following.clear();
            // First launch: no invites, so suggestions. The seeded unread notification still shows
            // the badge.
            state().users.get(1).invitesLeft = 0;
        }
        launch();
        suggestionsPanel();                                   // no invites
        assertTrue(activity.findViewById(R.id.hotlist_hot).isShown());

        synchronized (state()) {
            state().users.get(1).invitesLeft = 1;
            // One invite but nothing unread gives suggestions and no badge. The count 1 is stored.
            state().notifications.get(0).unread = false;
        }
        launch();
        suggestionsPanel();                                   // nothing unread; the count 1 is stored
        assertFalse(activity.findViewById(R.id.hotlist_hot).isShown());

        synchronized (state()) {
            // Unread again, but 1 is not more than the stored 1, so still suggestions.
            state().notifications.get(0).unread = true;
        }
        launch();
        suggestionsPanel();                                   // unread, but no more invites than stored

        synchronized (state()) {
            // With 2 invites, more than the stored 1, and something unread, the invites panel
            // shows the count 2.
            state().users.get(1).invitesLeft = 2;
        }
        launch();
        View panel = home().getView().findViewById(R.id.pn1);
        idleUntil("invites panel", () -> panel.isShown() && panel.findViewById(R.id.txtP) != null);
        assertEquals("You have 2 invites: bring your friends!", text(panel, R.id.txtP));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the shown count 2 is stored
        launch();
        // Same count 2 as stored, so it has not grown: suggestions.
        suggestionsPanel();
        synchronized (state()) {
            state().users.get(1).invitesLeft = 5;
            // 5 invites with nothing unread gives suggestions, and 5 replaces the stored 2.
            state().notifications.get(0).unread = false;
        }
        launch();
        suggestionsPanel();                                   // nothing unread; 5 replaces the stored count
        synchronized (state()) {
            state().users.get(1).invitesLeft = 4;
            // 4 invites with unread: suggestions, because 4 is below the stored 5. This only holds
            // if the previous launch stored 5 even though it showed no panel.
            state().notifications.get(0).unread = true;
        }
        launch();
        suggestionsPanel();
    }

    @Test
    public void job11_warningDialogShowsOnFirstStartOnly() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        // The latest dialog once home has appeared is the first-start warning. Its title and
        // button text are checked exactly.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Before you start", shadowOf(warning).getTitle().toString());
        assertEquals("I understand", warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(warning.isShowing());

        // On the second launch the rooms are awaited first, so any warning would already exist.
        // The latest dialog must still be the same instance, which means no new one was built.
        launch();
        waitForScreen(NewHome.class);
        waitForText(ROOM1);
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void job12_headerButtonsAndMenuOpenTheirScreens() {
        signInAsAna();
        launch();
        View panel = home().getView().findViewById(R.id.pn1);
        // Waiting for the panel lets the home finish its startup loads before any header button is
        // used.
        idleUntil("invites panel", panel::isShown);
        // Each call pairs a button id with a check that its screen has loaded real content.
        openFromHome(R.id.btn_search, SearchFragment.class, () -> ((RecyclerView) activity.findViewById(R.id.rn)).getAdapter() != null);
        openFromHome(R.id.btn_calendar, EventsFragment.class, () -> findText("Morning chat") != null);
        openFromHome(R.id.btn_invites, InvitesFragment.class, () -> findText("You have 5 invites") != null);
        openFromHome(R.id.pn_bell, NotificationListFragment.class, () -> findText("Bruno Costa") != null);
        // The profile button opens the signed-in user's own profile, id 1. openFromHome leaves it
        // open so its arguments can be read.
        assertEquals(1, openFromHome(R.id.pn_perfil, ProfileFragment.class, () -> findText("@ana") != null).getArguments().getInt("id"));
    }

    // ---- helpers ----

    private NewHome home() {
        return waitForScreen(NewHome.class);
    }

    private RecyclerView list() {
        // The id rn is also used by other screens' lists, so it is looked up under the home
        // fragment's view.
        return home().getView().findViewById(R.id.rn);
    }

    /**
     * Waits for the home screen's rooms, taps a header button or menu action, waits until the screen has loaded, then
     * goes back (not from a profile).
     */
    private <T extends Fragment> T openFromHome(int id, Class<T> screen, Callable<Boolean> loaded) {
        // Each call starts from a settled home: the fragment shown and the first room loaded.
        home();
        waitForText(ROOM1);
        // The header and menu views can appear after the rooms, so the id is polled before the
        // click.
        idleUntil("header and menu", () -> activity.findViewById(id) != null);
        click(activity.findViewById(id));
        T shown = waitForScreen(screen);
        idleUntil(screen.getSimpleName() + " loaded", loaded);
        // Moves the main looper's clock on by 1.1 s, so anything the screen posted with a delay
        // runs before leaving.
        idle(1100);
        // The profile stays open for the caller. Every other screen goes back to home for the next
        // call.
        if (id != R.id.pn_perfil) activity.onBackPressed();
        return shown;
    }

    private View suggestionsPanel() {
        View panel = home().getView().findViewById(R.id.pn1);
        // The getPeoples child tells suggestions apart from the invites content in the shared pn1
        // slot.
        idleUntil("suggestions panel", () -> panel.isShown() && panel.findViewById(R.id.getPeoples) != null);
        return panel;
    }

    private void pullToRefresh() {
        SwipeRefreshLayout pull = home().getView().findViewById(R.id.parent);
        // Reads SwipeRefreshLayout's private listener field and calls it directly. This starts the
        // app's refresh without faking the pull gesture, and it depends on the field name inside
        // the androidx class.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(pull, "mListener");
        listener.onRefresh();
        idle();
    }

    /** A new room on the server with Diego Rocha (user 4) alone in it, speaking. */
    private static void addRoomOfDiego(String topic) {
        synchronized (state()) {
            State.Room room = new State.Room();
            // The post-increment hands out the state's next room number and moves the counter on.
            room.number = state().nextRoom++;
            // The key follows the "room-N" pattern of the seeded keys that tests read back, such
            // as room-1.
            room.id = "room-" + room.number;
            room.topic = topic;
            room.creatorId = 4;
            State.Person host = new State.Person();
            host.userId = 4;
            host.speaker = true;
            room.people.add(host);
            state().rooms.put(room.id, room);
        }
    }

    /** The room card (RecyclerView child) holding this view. */
    private static View card(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Precondition: v must lie inside a RecyclerView. Otherwise the climb reaches a parent
        // that is not a View and the cast fails.
        return v;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits until the view shows the loaded photo of this seeded user. */
    private void waitForPicture(ImageView view, int userId) {
        String url;
        synchronized (state()) {
            // The URL is read once under the state lock. The check below then compares without
            // holding it.
            url = state().users.get(userId).photoUrl;
        }
        // Both conditions are required: the tag can hold the URL before the bitmap has arrived.
        idleUntil("photo of user " + userId, () -> url.equals(view.getTag()) && view.getDrawable() instanceof BitmapDrawable);
    }

    private static void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** One touch on the list, then a frame drawn (the swipe controller decides its button while drawing). */
    private static void touch(RecyclerView list, long downTime, int action, float x, float y) {
        // All events of one gesture share downTime, while the event time is now. The event is
        // recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        // 16 ms, about one frame, then a draw, so the swipe handling sees each step.
        idle(16);
        draw(list);
    }

    private static void draw(View v) {
        // Draws into an off-screen bitmap the size of the view. The view must be laid out, since
        // createBitmap rejects a width or height of zero.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
