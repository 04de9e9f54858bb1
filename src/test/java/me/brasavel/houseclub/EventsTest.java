/*
 * UI tests for the events screen, run as the signed-in Ana against the fake server. They open the
 * list and switch it with the title menu, fill and publish the new-event dialog with its checks, a
 * host and a reminder, and open an event to join its room. Helpers find views the tests cannot
 * reach by id: findDialog and dialogWith search the shown dialogs newest first, listed reads the
 * list adapter's items, and upArrow finds the toolbar's back button. The server's state() is
 * always read under its own lock.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import me.brasavel.houseclub.api.model.Events;
import me.brasavel.houseclub.api.model.adpt_events;
import me.brasavel.houseclub.db.DatabaseHelper;
import me.brasavel.houseclub.fragments.EventsFragment;
import me.brasavel.houseclub.fragments.FriendsFragment;
import me.brasavel.houseclub.fragments.InChannelFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.model.Alarm;
import me.brasavel.houseclub.server.State;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** JOB-24 to JOB-26: the events list, a new event with its reminder, and an event's room. */
public class EventsTest extends AppTest {

    /**
     * Goes home, taps the calendar button and waits until "Summer reads live" shows, so the list
     * has loaded from the server before any test reads it.
     */
    private void openEvents() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        click(activity.findViewById(R.id.btn_calendar));
        waitForScreen(EventsFragment.class);
        waitForText("Summer reads live");
    }

    /** The newest shown dialog that holds a view with this id. */
    private static Dialog dialogWith(int id) {
        // Polls until such a dialog shows, then looks it up again to return it.
        idleUntil("a dialog with " + id, () -> findDialog(id) != null);
        return findDialog(id);
    }

    private static Dialog findDialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end so the newest dialog wins. Dialogs stay in the shown list after
        // closing, so isShowing() filters out closed ones.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    /**
     * The title opens a menu dialog, found by its menu_my row. Choosing a row must copy that row's
     * text into the title.
     */
    private void chooseMenu(int item) {
        TextView title = activity.findViewById(R.id.tw__composer_profile_divider);
        click(title);
        TextView row = dialogWith(R.id.menu_my).findViewById(item);
        click(row);
        assertEquals("the title names the list chosen", row.getText().toString(), title.getText().toString());
    }

    /** The row's preview dialog, then its "Add to calendar" link. */
    private void openEvent(String name) {
        ((RecyclerView) screen().getView().findViewById(R.id.rn)).scrollToPosition(listed().indexOf(name));
        // The text sits inside the row, so the click goes to its parent. The scroll above brings
        // the row into view first.
        click((View) waitForText(name).getParent());
        click(dialogWith(R.id.EventsEdit).findViewById(R.id.EventsEdit));
    }

    /** The new-event dialog, after the public-events warning. */
    private Dialog newEventDialog() {
        // the add button answers once the profile (Me) has arrived
        idleUntil("warning", () -> {
            // Clicks the add button again on each poll until the warning holding "cancel" shows,
            // then stops clicking.
            if (findDialog(R.id.cancel) == null) click(activity.findViewById(R.id.friends_k));
            return findDialog(R.id.cancel) != null;
        });
        // Here "cancel" leads on to the new-event dialog, which holds Publish, rather than back
        // out.
        click(findDialog(R.id.cancel).findViewById(R.id.cancel));
        return dialogWith(R.id.Publish);
    }

    private static int eventCount() {
        synchronized (state()) {
            return state().events.size();
        }
    }

    @Test
    public void job24_eventsListAndTitleMenu() {
        openEvents();
        long start;
        synchronized (state()) {
            // Event id 3 is the one listed as "Summer reads live".
            start = state().events.get(3).timeStart;
        }
        View row = (View) findText("Summer reads live").getParent();
        // The row's date is the start time in the pattern "EEE, MMM d h:mm a" for the default
        // locale.
        assertEquals(new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault()).format(new Date(start)),
                ((TextView) row.findViewById(R.id.data)).getText().toString());
        String hosts = ((TextView) row.findViewById(R.id.users)).getText().toString();
        assertTrue(hosts, hosts.contains("Carla Mendes") && hosts.contains("Elena Souza"));
        assertEquals(Arrays.asList("Morning chat", "Summer reads live", "Startup questions"), listed());

        // "My events" keeps only Ana's own event.
        chooseMenu(R.id.menu_my);
        idleUntil("my events", () -> listed().size() == 1);
        assertEquals(Arrays.asList("Morning chat"), listed());

        chooseMenu(R.id.menu_ForYou);
        idleUntil("events for you", () -> listed().size() == 3);
        assertNotNull(findText("Summer reads live"));

        // With the server's events cleared, choosing "For you" again must show the empty text.
        // That shows the list is fetched again on each choice.
        synchronized (state()) {
            state().events.clear();
        }
        chooseMenu(R.id.menu_ForYou);
        waitForText("No upcoming events.");
        assertNull(findText("Summer reads live"));
    }

    /** The names of the events in the list. */
    private List<String> listed() {
        // Reads the adapter's items rather than the visible rows, so events scrolled out of view
        // count too.
        RecyclerView list = screen().getView().findViewById(R.id.rn);
        List<String> names = new ArrayList<>();
        for (Events e : ((adpt_events) list.getAdapter()).getItems()) names.add(e.name);
        return names;
    }

    /**
     * Traces the checks on Publish. An empty name or "Book" (4 characters) gives alert 1, while
     * "Books" (5) moves on to alert 2, since no time is set yet. With a time set, the 7-character
     * description "7 chars" gives alert 3. Nothing is published: the dialog stays and the server
     * still has 3 events.
     */
    @Test
    public void job25_newEventRules() {
        openEvents();
        Dialog d = newEventDialog();
        View publish = d.findViewById(R.id.Publish);
        click(publish);
        waitForToast(activity.getString(R.string.textMyEventsMyAlert1));
        ((EditText) d.findViewById(R.id.EventsName)).setText("Book");
        click(publish);
        waitForToast(activity.getString(R.string.textMyEventsMyAlert1));
        ((EditText) d.findViewById(R.id.EventsName)).setText("Books");
        click(publish);
        waitForToast(activity.getString(R.string.textMyEventsMyAlert2));
        // picking a time fills both the date and the time labels
        click(d.findViewById(R.id.ValueTime));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's result reach the dialog's labels before the next step.
        idle();
        ((EditText) d.findViewById(R.id.textTpoicNew)).setText("7 chars");
        click(publish);
        waitForToast(activity.getString(R.string.textMyEventsMyAlert3));
        assertTrue(d.isShowing());
        assertEquals(3, eventCount());
    }

    /**
     * A draft closed with Back must not come back. The event is published with a date 3 days ahead
     * at 19:30 and Bruno Costa as host. The server, the stored reminder, the scheduled alarm, the
     * preview and the copied link must all agree. A second event must then start with no extra
     * hosts.
     */
    @Test
    public void job25_publishEventWithHostStoresReminderAndShowsPreview() {
        openEvents();
        Dialog draft = newEventDialog(); // a draft left on an earlier visit stays closed
        ((EditText) draft.findViewById(R.id.EventsName)).setText("First visit draft");
        draft.onBackPressed(); // closed with Back
        // Leaves the events screen and comes back, so the new dialog is opened on a fresh visit.
        activity.onBackPressed();
        waitForScreen(NewHome.class);
        click(activity.findViewById(R.id.btn_calendar));
        waitForScreen(EventsFragment.class);
        Dialog d = newEventDialog();
        ((EditText) d.findViewById(R.id.EventsName)).setText("Books & café night");
        ((EditText) d.findViewById(R.id.textTpoicNew)).setText("Talking about summer books");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        click(d.findViewById(R.id.Today));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(d.findViewById(R.id.ValueTime));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The time label shows 24-hour time, here "19:30".
        assertEquals("19:30", ((TextView) d.findViewById(R.id.ValueTime)).getText().toString());

        click(d.findViewById(R.id.Hostss));
        waitForScreen(FriendsFragment.class);
        // Two levels up from the name is the row holding the follow button, which adds that person
        // as a host.
        click(((View) waitForText("Bruno Costa").getParent().getParent()).findViewById(R.id.follow_btn_o));
        click(upArrow());
        waitForScreen(EventsFragment.class);
        assertTrue(d.isShowing());
        // Each chosen host is shown followed by " , ".
        assertEquals("Bruno Costa , ", ((TextView) d.findViewById(R.id.Hostss)).getText().toString());
        assertFalse(draft.isShowing());

        click(d.findViewById(R.id.Publish));
        Dialog preview = dialogWith(R.id.copyLink);
        State.Event ev;
        synchronized (state()) {
            // The published event gets id 4, with Ana (id 1) as owner and the hosts listed as Ana
            // first, then Bruno (2).
            ev = state().events.get(4);
            assertEquals("Books & café night", ev.name);
            assertEquals("Talking about summer books", ev.description);
            assertEquals(1, ev.ownerId);
            assertEquals(Arrays.asList(1, 2), ev.hosts);
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(ev.timeStart);
        // Only the day of year, hour and minute are compared, against the picked values: 3 days
        // ahead, 19 and 30.
        assertEquals(Arrays.asList(day.get(Calendar.DAY_OF_YEAR), 19, 30),
                Arrays.asList(start.get(Calendar.DAY_OF_YEAR), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));

        // One reminder row is stored for event 4, labelled with the event's name. The
        // AlarmManager's next alarm must fire at that same day, 19 and 30.
        List<Alarm> alarms = DatabaseHelper.getInstance(activity).getAlarms();
        assertEquals(1, alarms.size());
        assertEquals(4, alarms.get(0).getEvent_id());
        assertEquals("Books & café night", alarms.get(0).getLabel());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.getTriggerAtMs());
        assertEquals(Arrays.asList(day.get(Calendar.DAY_OF_YEAR), 19, 30),
                Arrays.asList(at.get(Calendar.DAY_OF_YEAR), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));

        assertEquals("Books & café night", ((TextView) preview.findViewById(R.id.Description)).getText().toString());
        // Copy link puts the event's url on the clipboard as a URI and closes the preview.
        click(preview.findViewById(R.id.copyLink));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ev.url, clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertFalse(preview.isShowing());

        // the next event starts with no hosts
        d = newEventDialog();
        ((EditText) d.findViewById(R.id.EventsName)).setText("Second night");
        ((EditText) d.findViewById(R.id.textTpoicNew)).setText("Nobody else hosts this one");
        // Accepts the picker's preset time, and no date is picked.
        click(d.findViewById(R.id.ValueTime));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(d.findViewById(R.id.Publish));
        idleUntil("second event", () -> eventCount() == 5);
        synchronized (state()) {
            // Event 5 is hosted only by Ana, so the host chosen for event 4 did not carry over.
            assertEquals(Arrays.asList(1), state().events.get(5).hosts);
        }
    }

    /** The toolbar's back arrow of the screen shown now. */
    private View upArrow() {
        // Takes the screen root's first child as the toolbar and returns its first ImageButton.
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen().getView()).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) return bar.getChildAt(i);
        }
        throw new AssertionError("no back arrow");
    }

    /**
     * Opening "Summer reads live" asks to join its room, showing the room topic "Summer reads" as
     * the message. Accepting puts Ana (id 1) in room-2. Going back must show the earlier list
     * again without adding a second header.
     */
    @Test
    public void job26_openEventJoinsItsRoom() {
        openEvents();
        openEvent("Summer reads live");
        String join = activity.getString(R.string.join_this_room);
        idleUntil("the join prompt", () -> join.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Summer reads", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(InChannelFragment.class);
        synchronized (state()) {
            assertNotNull(state().rooms.get("room-2").person(1));
        }

        click(upArrow()); // Back shows the list loaded before, under one header
        waitForScreen(EventsFragment.class);
        assertEquals(Arrays.asList("Morning chat", "Summer reads live", "Startup questions"), listed());
        // The header's parent must still hold exactly two children.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.tw__composer_profile_divider).getParent()).getChildCount());
    }

    @Test
    public void job26_eventsWithoutARoomAndOutsideLinksGiveToasts() {
        synchronized (state()) {
            // Event 3 gets a url pointing at another site.
            state().events.get(3).url = "https://pubhouse.club/event/3";
            state().events.get(2).url = null; // an event without a link is looked up as any other
        }
        openEvents();
        openEvent("Summer reads live");
        waitForToast(activity.getString(R.string.event_not_started));

        synchronized (state()) {
            // Moves Morning chat's start 2 hours (7200000 ms) earlier, so it is treated as
            // expired.
            state().events.get(1).timeStart -= 2 * 3600_000L;
        }
        openEvent("Morning chat");
        waitForToast(activity.getString(R.string.event_expired));

        // Event 2, which has no url, still gives the "not started" toast.
        openEvent("Startup questions");
        waitForToast(activity.getString(R.string.event_not_started));
    }
}
