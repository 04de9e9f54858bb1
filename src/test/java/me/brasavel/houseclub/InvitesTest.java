/*
 * Robolectric tests of the invites screen, opened from the home's invites button: inviting a typed
 * phone number and picking from the device's contacts. The phone tests set user 1's invite count
 * in the shared server state, then check the toasts, the count shown and the server's recorded
 * phones. The contacts test installs DeviceContacts as the contacts provider and plays the
 * permission request through the shadow activity. It then checks the listing, the text filter, the
 * drawn tile and the view intent started when a row is accepted.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import me.brasavel.houseclub.fragments.InvitesFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** JOB-28 invites by phone number and JOB-29 contacts, on InvitesFragment opened from the home's invites button. */
public class InvitesTest extends AppTest {
    /**
     * A UK mobile number in international form. The picker must select GB from its +44 prefix.
     */
    private static final String UK_PHONE = "+447400123456";

    @Test
    public void job28_phoneInviteLowersTheCount() {
        synchronized (state()) {
            // Set before the screen opens, so its first load shows 2.
            state().user(1).invitesLeft = 2;
        }
        openInvites();
        waitForText("You have 2 invites");
        type(R.id.invite_phone_num, UK_PHONE);
        CountryCodePicker picker = screen().getView().findViewById(R.id.country_code_picker);
        // The full number alone sets the picker to GB, and the picker's own views show +44.
        assertEquals("GB", picker.getSelectedCountryNameCode());
        assertNotNull(findText(picker, "+44"));
        click(screen().getView().findViewById(R.id.invite_button));
        waitForToast("success");
        // One successful invite lowers both the shown count and the server's count from 2 to 1,
        // with the singular wording.
        waitForText("You have 1 invite");
        synchronized (state()) {
            assertTrue(state().invitedPhones.contains(UK_PHONE));
            assertEquals(1, state().user(1).invitesLeft);
        }
    }

    @Test
    public void job28_shortNumbersAreIgnoredAndARefusedInviteFails() {
        openInvites();
        waitForText("You have 5 invites");
        // Four digits must send nothing. The single toast counted below proves that this click
        // made none.
        type(R.id.invite_phone_num, "1234");
        click(screen().getView().findViewById(R.id.invite_button));
        synchronized (state()) {
            state().user(1).invitesLeft = 0; // spent elsewhere meanwhile: the server refuses the next invite
        }
        type(R.id.invite_phone_num, UK_PHONE);
        click(screen().getView().findViewById(R.id.invite_button));
        waitForToast("failed");
        assertEquals("the 4-digit number was not sent", 1, ShadowToast.shownToastCount());
        // After the refusal the screen shows zero.
        waitForText("You have no invites left.");
        synchronized (state()) {
            assertEquals(1, state().invitedPhones.size());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the letter tiles are looked at as drawn
    public void job29_grantedContactsAreListedFilteredAndInvitedOnWhatsApp() {
        // Registers DeviceContacts under the contacts authority, so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        InvitesFragment invites = openInvites();
        click(waitForText("Allow"));
        answerContactsRequest(PackageManager.PERMISSION_DENIED); // denied once: the next tap asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        click(waitForText("Allow"));
        // The shadow app grants the permission before the granted answer is delivered, so a later
        // permission check agrees with it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        answerContactsRequest(PackageManager.PERMISSION_GRANTED);
        waitForText("Maria Silva");
        waitForText("John Park");
        assertNull(findText("Allow"));
        // The contact without a number is not listed, and the Allow prompt is gone.
        assertNull(findText("No Number"));
        RecyclerView rows = invites.getView().findViewById(R.id.rn);
        // The first row's photo is drawn into a 40×40 bitmap. Pixel (2, 2), near the corner, must
        // be the grey colour resource.
        Bitmap tile = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        rows.getChildAt(0).findViewById(R.id.photo).draw(new Canvas(tile));
        assertEquals(activity.getColor(R.color.grey), tile.getPixel(2, 2));

        // "mar" keeps the first contact and drops the second. idle lets the filter apply.
        type(R.id.first_name_input, "mar");
        idle();
        assertNull(findText("John Park"));
        // Clearing the started activities makes the next one the intent fired by accept.
        shadowOf(activity).clearNextStartedActivities();
        click(rows.getChildAt(0).findViewById(R.id.accept));
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // The number "+44 7400 123456" loses its plus and spaces to become 447400123456. The text
        // begins with "Hi", then the name, and the spaces are encoded as +.
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("https://api.whatsapp.com/send?phone=447400123456&text=Hi+Maria+Silva"));
        idleUntil("row removed", () -> findText("Maria Silva") == null);

        activity.onBackPressed(); // opened again, each contact is listed once
        waitForScreen(NewHome.class);
        click(activity.findViewById(R.id.btn_invites));
        waitForScreen(InvitesFragment.class);
        waitForText("John Park");
        rows = screen().getView().findViewById(R.id.rn);
        // Six is the seven contacts minus the one without a number. The contact invited before is
        // back at the top, listed once.
        assertEquals(6, rows.getAdapter().getItemCount());

        click(rows.getChildAt(0).findViewById(R.id.accept)); // each row scrolled into the one it left can be invited
        idleUntil("row removed", () -> findText("Maria Silva") == null);
        // After the top row is removed, ten scrolls of 40 px rebind rows. Every visible row must
        // still show its accept button.
        for (int step = 0; step < 10; step++) {
            rows.scrollBy(0, 40);
            idle();
            for (int i = 0; i < rows.getChildCount(); i++) assertTrue(rows.getChildAt(i).findViewById(R.id.accept).isShown());
        }
    }

    private InvitesFragment openInvites() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        idleUntil("invites button", () -> activity.findViewById(R.id.btn_invites) != null);
        click(activity.findViewById(R.id.btn_invites));
        // Signs in, launches and returns the invites screen opened through the home's button.
        return waitForScreen(InvitesFragment.class);
    }

    /** The system's answer to the screen's own request, delivered to the screen as Android delivers it. */
    private void answerContactsRequest(int result) {
        // Takes the permission request the screen started through the activity and checks it
        // carries the screen's request code.
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InvitesFragment.REQUEST_READ_CONTACTS, ask.requestCode);
        // The names and results extras are the ones the platform puts in a permission result. With
        // them, the screen's callback gets this answer for READ_CONTACTS.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // Runs the callback and whatever it posted.
        idle();
    }

    private void type(int id, String text) {
        ((EditText) screen().getView().findViewById(id)).setText(text);
    }

    /** The system's contacts provider with seven people, one of them without a number. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Rows of contact id, name and phone. A null phone means the contact has no number.
         */
        private static final String[][] PEOPLE = {{"7", "Maria Silva", "+44 7400 123456"}, {"8", "John Park", "+1 415 555 0123"},
                {"9", "No Number", null}, {"10", "Ines Duarte", "+1 415 555 0124"}, {"11", "Kenji Sato", "+1 415 555 0125"},
                {"12", "Olga Petrova", "+1 415 555 0126"}, {"13", "Tom Hale", "+1 415 555 0127"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Two query shapes. The phone table returns the number of the contact whose id is
            // args[0]. Any other URI returns every contact, with HAS_PHONE_NUMBER set to 0 or 1.
            // Selection and order are ignored, and phone queries must pass args.
            boolean phones = uri.equals(Phone.CONTENT_URI);
            MatrixCursor c = new MatrixCursor(phones ? new String[]{Phone.CONTACT_ID, Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] p : PEOPLE) {
                if (!phones) c.addRow(new Object[]{p[0], p[1], p[2] == null ? 0 : 1});
                else if (p[0].equals(args[0])) c.addRow(new Object[]{p[0], p[2]});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider load.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported. This, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
