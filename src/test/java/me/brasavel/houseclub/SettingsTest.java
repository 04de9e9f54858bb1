/*
 * Reaches settings through home, the own profile and settings, and checks interests, the about
 * page and links, log out, and the notification bell. A picked topic is kept both in the local
 * database through DBController and in user 1's topics on the server; picked tells the picked
 * style by text color and background resource together. The log out test joins a room first and
 * drives VoiceService the same way the room tests do, so the leave can be checked. Notifications
 * are checked on screen, on the server and in the app's database.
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
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.db.DBController;
import me.brasavel.houseclub.fragments.BioFragment;
import me.brasavel.houseclub.fragments.InChannelFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.NotificationListFragment;
import me.brasavel.houseclub.fragments.OutFragment;
import me.brasavel.houseclub.fragments.ProfileFragment;
import me.brasavel.houseclub.fragments.SettingsFragment;
import me.brasavel.houseclub.fragments.SocialFragment;
import me.brasavel.houseclub.fragments.TopicsFragment;
import me.brasavel.houseclub.testing.AppTest;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** JOB-30 interests, JOB-31 settings (from the own profile) and JOB-32 notifications (from the home's bell). */
public class SettingsTest extends AppTest {
    private ServiceController<VoiceService> voice;

    @After
    public void stopVoiceService() {
        if (voice != null) voice.destroy();
    }

    @Test
    public void job30_pickedInterestIsStoredStyledSentAndCounted() {
        openSettings();
        // The counter starts at 0 with no topics stored locally.
        assertEquals("0", text(R.id.counterText));
        click(findText("Interests"));
        waitForScreen(TopicsFragment.class);
        waitForText("Arts");
        TextView startups = waitForText("Startups");
        click(startups);
        assertTrue(picked(startups));
        // Tapping Startups stores topic 12 locally at once; the server update is polled below.
        assertTrue(new DBController(activity).checkItopic(12));
        idleUntil("topic added on the server", () -> userTopicsHave(12));
        activity.onBackPressed();
        waitForScreen(SettingsFragment.class);
        // The counter reflects the stored picks, so one pick gives 1.
        assertEquals("1", text(R.id.counterText));

        synchronized (state()) {
            // Dropping token-1 makes the server refuse the session, so the topics request fails.
            state().sessions.remove("token-1");
        }
        click(findText("Interests"));                         // the topics fail: loading ends all the same
        View list = waitForScreen(TopicsFragment.class).getView().findViewById(R.id.rn);
        // The list must still be shown once loading ends, even though the request failed.
        idleUntil("loading ended", list::isShown);
    }

    @Test
    public void job30_storedTopicShowsPickedAndTapsRemoveThenAddIt() {
        DBController db = new DBController(RuntimeEnvironment.getApplication());
        // Topic 11 is stored before the screen opens, so the picked style comes from the local
        // database.
        db.insertTopic(11);
        openSettings();
        click(findText("Interests"));
        TextView programming = waitForText("Programming");
        assertTrue(picked(programming));
        // Each tap toggles the pick locally at once, while the server catches up and is polled.
        click(programming);
        assertFalse(picked(programming));
        assertFalse(db.checkItopic(11));
        idleUntil("topic removed on the server", () -> !userTopicsHave(11));
        click(programming);
        assertTrue(picked(programming));
        assertTrue(db.checkItopic(11));
        idleUntil("topic added again on the server", () -> userTopicsHave(11));
    }

    @Test
    public void job31_settingsShowAboutPagesAndLinks() {
        openSettings();
        click(findText("About"));
        // About opens a dialog showing the app version.
        assertEquals("HouseClub version 1.0.41", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString());
        click(findText("Community guidelines"));
        Dialog page = ShadowDialog.getLatestDialog();
        // The guidelines page loads in this dialog's WebView; btn_donw closes it.
        WebView web = page.findViewById(R.id.wvDesc);
        assertTrue(page.isShowing());
        assertEquals("https://www.notion.so/Community-Guidelines-461a6860abda41649e17c34dc1dd4b5f", shadowOf(web).getLastLoadedUrl());
        click(page.findViewById(R.id.btn_donw));
        assertFalse(page.isShowing());

        click(findText("Connect Twitter"));
        waitForScreen(SocialFragment.class);
        waitForText("Add your Twitter handle");
        activity.onBackPressed();
        click(waitForText("Connect Instagram"));
        waitForScreen(SocialFragment.class);
        waitForText("Add your Instagram handle");
        activity.onBackPressed();
        click(waitForText("Bio"));
        waitForScreen(BioFragment.class);
    }

    @Test
    public void job31_logOutLeavesTheRoomAndEndsTheSession() {
        signInAsAna();
        launch();
        NewHome home = waitForScreen(NewHome.class);
        click(row(waitForText("Building apps on a budget")));
        waitForScreen(InChannelFragment.class);
        Intent started;
        // Started intents are taken in order until VoiceService's; startCommand(0, 1) runs it with
        // no flags and start id 1.
        do started = shadowOf(activity.getApplication()).getNextStartedService(); // other services come first
        while (!started.getComponent().getClassName().equals(VoiceService.class.getName()));
        voice = Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1);
        assertSame(voice.get(), VoiceService.getInstance());
        synchronized (state()) {
            assertNotNull(state().rooms.get("room-1").person(1));
        }
        // Back to the home, so openSettings skips launching again since activity is already set.
        activity.onBackPressed();
        openSettings();
        click(findText("Log out"));
        waitForScreen(OutFragment.class);
        // Log out must unregister the home from EventBus, stop the service, make the server record
        // the leave, and leave nothing behind that load() could restore.
        assertFalse("the home left is off the event bus", EventBus.getDefault().isRegistered(home));
        assertNull(VoiceService.getInstance());
        idleUntil("room left on the server", () -> {
            synchronized (state()) {
                return state().rooms.get("room-1").left.contains(1);
            }
        });
        ClubhouseSession.load();
        assertFalse(ClubhouseSession.isLoggedIn());
    }

    @Test
    public void job32_bellListsNotificationsStoresThemAndClearsTheBadge() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        // The badge shows once unread notifications are known; the bell hides it at once.
        idleUntil("badge", () -> activity.findViewById(R.id.hotlist_hot) != null && activity.findViewById(R.id.hotlist_hot).isShown());
        View badge = activity.findViewById(R.id.hotlist_hot);
        click(activity.findViewById(R.id.pn_bell));
        assertFalse(badge.isShown());
        waitForScreen(NotificationListFragment.class);
        waitForText("Bruno Costa");
        waitForText("Bruno Costa invited you to Building apps on a budget");
        synchronized (state()) {
            // Opening the list marks the first notification read on the server.
            assertFalse(state().notifications.get(0).unread);
        }
        // The listed notification is kept in the "CLUB_HOUSE_" database with its channel;
        // try-with-resources closes both cursor and database.
        try (SQLiteDatabase db = activity.openOrCreateDatabase("CLUB_HOUSE_", Context.MODE_PRIVATE, null);
             Cursor stored = db.rawQuery("SELECT channel FROM notifications WHERE notification_id=1", null)) {
            assertTrue(stored.moveToFirst());
            assertEquals("room-1", stored.getString(0));
        }
    }

    /** Home → own profile → settings (the app is started here unless a test already did). */
    private void openSettings() {
        // activity is null while no test step has launched the app yet.
        if (activity == null) {
            signInAsAna();
            launch();
        }
        waitForScreen(NewHome.class);
        // The profile button appears only after the home finishes loading.
        idleUntil("profile button", () -> activity.findViewById(R.id.pn_perfil) != null);
        click(activity.findViewById(R.id.pn_perfil));
        waitForScreen(ProfileFragment.class);
        waitForText("Ana Lima"); // its links work once the profile is loaded
        click(findText("Settings"));
        waitForScreen(SettingsFragment.class);
    }

    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** A topic button in its picked style. */
    private boolean picked(TextView topic) {
        // Both the white text color and the topics drawable must match; either one alone does not
        // count as picked.
        return topic.getCurrentTextColor() == activity.getColor(R.color.text_follow_btn_white)
                && shadowOf(topic.getBackground()).getCreatedFromResId() == R.drawable.rounded_button_topics_b;
    }

    private static boolean userTopicsHave(int topicId) {
        synchronized (state()) {
            // Read under the lock that guards the server's data.
            return state().user(1).topics.contains(topicId);
        }
    }

    /** The list row holding this view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // v is now the list row, the RecyclerView's direct child.
        return v;
    }
}
