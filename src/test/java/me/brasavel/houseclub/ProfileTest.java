/*
 * Checks the profile page and its edit screens in the running app: the own profile's fields and
 * club list, the arguments each edit screen receives, the missing edit links on another user's
 * profile, and the name, bio and social-handle forms, whose results are read back from the fake
 * server's user 1. Most tests start from openOwnProfile, which signs in, launches and taps the
 * menu photo. openFromProfile relies on Back returning to that profile between taps, and
 * nameFields and instagramFrom open their screens directly through Nav.go and end on the home
 * screen.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import me.brasavel.appkit.Nav;
import me.brasavel.houseclub.fragments.BioFragment;
import me.brasavel.houseclub.fragments.ClubFragment;
import me.brasavel.houseclub.fragments.EditNameFragment;
import me.brasavel.houseclub.fragments.EditPhotoFragment;
import me.brasavel.houseclub.fragments.FriendsFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.ProfileFragment;
import me.brasavel.houseclub.fragments.SettingsFragment;
import me.brasavel.houseclub.fragments.SocialFragment;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** JOB-18 profile page, JOB-19 edit name, JOB-21 edit bio, JOB-22 Twitter / Instagram. */
public class ProfileTest extends AppTest {
    /**
     * Must match user 1's seeded bio; the profile page and the bio form are both compared against
     * it.
     */
    private static final String BIO = "Builds apps and hosts the morning chat.";

    @Test
    public void job18_ownProfileShowsUserAndClubsAndLinksToItsEditScreens() {
        View page = openOwnProfile().getView();
        assertEquals("Ana Lima", text(page, R.id.name));
        assertEquals(BIO, text(page, R.id.bio));
        // The expected photo URL comes from the server's user 1, so the page is checked against
        // whatever the seed holds.
        String url;
        synchronized (state()) {
            url = state().users.get(1).photoUrl;
        }
        ImageView photo = page.findViewById(R.id.photo);
        // The view's tag must equal the URL and its drawable must be a BitmapDrawable; together
        // they show the right picture was loaded into it.
        idleUntil("photo", () -> url.equals(photo.getTag()) && photo.getDrawable() instanceof BitmapDrawable);
        RecyclerView clubs = page.findViewById(R.id.profile_clubs);
        idleUntil("club row", () -> clubs.getChildCount() == 1);
        click(clubs.getChildAt(0));
        // The single club row opens ClubFragment with id 1 in its arguments.
        assertEquals(1, waitForScreen(ClubFragment.class).getArguments().getInt("id"));
        waitForText("Night Coders");
        // Back returns to the profile, which each openFromProfile call below starts from.
        activity.onBackPressed();

        // Each call taps one view, keeps the opened screen's arguments and presses Back, so the
        // four checks run one after another from the same profile.
        assertEquals("Ana Lima", openFromProfile(R.id.name, EditNameFragment.class).getString("username"));
        assertEquals(url, openFromProfile(R.id.photo, EditPhotoFragment.class).getString("url"));
        assertEquals(BIO, openFromProfile(R.id.bio, BioFragment.class).getString("bio"));
        assertEquals(1, openFromProfile(R.id.profile_settings, SettingsFragment.class).getInt("id"));
    }

    @Test
    public void job18_someoneElsesProfileHasNoEditLinks() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        waitForText("Building apps on a budget");
        click(activity.findViewById(R.id.friends_k));
        waitForScreen(FriendsFragment.class);
        // row climbs to the list item so the tap lands on that item's photo view.
        click(row(waitForText("Bruno Costa")).findViewById(R.id.photo));
        ProfileFragment profile = waitForScreen(ProfileFragment.class);
        waitForText("@bruno");
        View page = profile.getView();
        assertEquals("Startup founder, coffee first.", text(page, R.id.bio));
        idleUntil("club rows", () -> ((RecyclerView) page.findViewById(R.id.profile_clubs)).getChildCount() == 2);
        // On another user's profile the settings link is not shown.
        assertFalse(page.findViewById(R.id.profile_settings).isShown());
        click(page.findViewById(R.id.name));
        click(page.findViewById(R.id.photo));
        click(page.findViewById(R.id.bio));
        // Tapping name, photo and bio must leave the same ProfileFragment on screen: none of them
        // opens an edit screen here.
        assertSame(profile, screen());
    }

    @Test
    public void job19_editNameSendsFirstAndRestToServer() {
        openOwnProfile();
        click(screen().getView().findViewById(R.id.name));
        View edit = waitForScreen(EditNameFragment.class).getView();
        assertEquals("Ana", text(edit, R.id.first_name_input));
        assertEquals("Lima", text(edit, R.id.last_name_input));
        ((EditText) edit.findViewById(R.id.last_name_input)).setText("Maria Lima");
        click(edit.findViewById(R.id.next));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Change your name to Ana Maria Lima? You can only do this once.", text(confirm.findViewById(R.id.name_message)));
        // Confirming in the dialog sends the joined name and returns home.
        click(confirm.findViewById(R.id.doneTopicO));
        waitForScreen(NewHome.class);
        synchronized (state()) {
            assertEquals("Ana Maria Lima", state().users.get(1).name);
        }
    }

    /** The first word goes to the first field, the rest to the second; one word fills only the first. */
    @Test
    public void editNameSplitsFirstWordFromTheRest() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        // nameFields returns first|last: a single word leaves the last field empty, and everything
        // after the first space goes to the last field.
        assertEquals("Ana|", nameFields("Ana"));
        assertEquals("Ana|Lima", nameFields("Ana Lima"));
        assertEquals("Ana|Maria Lima", nameFields("Ana Maria Lima"));
    }

    @Test
    public void job21_editBioSendsItToServer() {
        openOwnProfile();
        click(screen().getView().findViewById(R.id.bio));
        EditText bio = waitForScreen(BioFragment.class).getView().findViewById(R.id.bio_input);
        assertEquals(BIO, bio.getText().toString());
        // Leading and trailing spaces are typed so that the server is shown to receive the trimmed
        // bio.
        bio.setText(" Hosts the evening chat now. ");
        click(screen().getView().findViewById(R.id.bio_save));
        waitForScreen(NewHome.class);
        synchronized (state()) {
            assertEquals("Hosts the evening chat now.", state().users.get(1).bio);
        }
        activity.onBackPressed(); // the stack was cleared: Back leaves the app instead of reopening the form
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job22_twitterUrlFromSettingsSendsItsHandle() {
        openOwnProfile();
        click(screen().getView().findViewById(R.id.profile_settings));
        click(waitForScreen(SettingsFragment.class).getView().findViewById(R.id.connectTwitter));
        View social = waitForScreen(SocialFragment.class).getView();
        assertEquals("Add your Twitter handle", text(social, R.id.titleN));
        ((EditText) social.findViewById(R.id.bio)).setText("https://twitter.com/ana_dev");
        click(social.findViewById(R.id.next));
        waitForScreen(NewHome.class);
        synchronized (state()) {
            assertEquals("ana_dev", state().users.get(1).twitter);
            // Only the twitter field changes; instagram stays null for user 1.
            assertNull(state().users.get(1).instagram);
        }
    }

    /** A typed URL (with "http", "https" or "www") gives its last path segment; other text is trimmed. */
    @Test
    public void socialHandleIsTheUrlsLastSegmentOrTheTrimmedText() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        // A trailing slash is ignored, giving the last non-empty segment.
        assertEquals("ana.pics", instagramFrom("https://www.instagram.com/ana.pics/"));
        // Without a scheme, a leading www still marks the text as a URL.
        assertEquals("ana_w", instagramFrom("www.instagram.com/ana_w"));
        // Plain text is only trimmed.
        assertEquals("ana.plain", instagramFrom("  ana.plain "));
        assertEquals("", instagramFrom("https://www.instagram.com")); // a site address alone has no handle
        synchronized (state()) {
            // The instagram edits above must leave twitter at its seeded value.
            assertEquals("ana_builds", state().users.get(1).twitter);
        }
    }

    // ---- helpers ----

    /** Home → the menu's profile photo → the own profile, loaded. */
    private ProfileFragment openOwnProfile() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        idleUntil("profile button", () -> activity.findViewById(R.id.pn_perfil) != null);
        click(activity.findViewById(R.id.pn_perfil));
        ProfileFragment profile = waitForScreen(ProfileFragment.class);
        // Waiting for the handle text means the profile's data has loaded, not just its layout.
        waitForText("@ana");
        return profile;
    }

    /** Taps a view of the own profile; the arguments of the screen it opens (then back). */
    private Bundle openFromProfile(int id, Class<? extends Fragment> screen) {
        waitForScreen(ProfileFragment.class);
        waitForText("@ana");
        click(screen().getView().findViewById(id));
        // The arguments are read before Back removes that screen.
        Bundle args = waitForScreen(screen).getArguments();
        activity.onBackPressed();
        return args;
    }

    /** EditNameFragment opened as the profile opens it; its two fields. */
    private String nameFields(String name) {
        Bundle args = new Bundle();
        args.putInt("id", 1);
        args.putString("username", name);
        // Opens the form with the same id and username keys the profile passes, without going
        // through the profile for each name.
        Nav.go(activity, EditNameFragment.class, args);
        View edit = waitForScreen(EditNameFragment.class).getView();
        return text(edit, R.id.first_name_input) + "|" + text(edit, R.id.last_name_input);
    }

    /** SocialFragment as Settings' Instagram link opens it; the handle the server then holds. */
    private String instagramFrom(String typed) {
        Bundle args = new Bundle();
        args.putInt("id", 1);
        args.putString("message", "");
        // cod 2 selects the Instagram form, as the title check below confirms; message is empty.
        args.putInt("cod", 2);
        Nav.go(activity, SocialFragment.class, args);
        View social = waitForScreen(SocialFragment.class).getView();
        assertEquals("Add your Instagram handle", text(social, R.id.titleN));
        ((EditText) social.findViewById(R.id.bio)).setText(typed);
        click(social.findViewById(R.id.next));
        // Each submit returns home, so the helper can be called several times in a row.
        waitForScreen(NewHome.class);
        synchronized (state()) {
            return state().users.get(1).instagram;
        }
    }

    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View v) {
        // The view must be a TextView; EditText fields pass as well.
        return ((TextView) v).getText().toString();
    }
}
