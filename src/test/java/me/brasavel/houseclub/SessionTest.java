/*
 * Exercises sign-in, registration, the waitlist and the update notice against the test server's
 * state. askForCode types a phone number and reads back the code the server stored in
 * pendingCodes, which enterCode then types; the account on the server then picks the screen: home
 * for an active user, the waitlist for an unknown number, registration for an invited one. The
 * session lives both in ClubhouseSession's static fields and in the "session" shared preferences,
 * and the tests check both. fillRegister and refused drive the register form and its name
 * confirmation dialog.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.fragments.EditPhotoFragment;
import me.brasavel.houseclub.fragments.LoginFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.RegisterFragment;
import me.brasavel.houseclub.fragments.UpdateActivity;
import me.brasavel.houseclub.fragments.WaitlistedFragment;
import me.brasavel.houseclub.server.State;
import me.brasavel.houseclub.testing.AppTest;
import me.brasavel.houseclub.utils.Const;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** JOB-02 to JOB-05: sign in, registration, the waitlist and the update notice. */
public class SessionTest extends AppTest {
    /**
     * User 1's number; the test asserts user id "1" after signing in with it.
     */
    private static final String ANA_PHONE = "+15550000001";
    /**
     * A number no account has, so signing in creates a waitlisted one.
     */
    private static final String NEW_PHONE = "+15550000077";
    /**
     * A number the server treats as invited, leading to registration.
     */
    private static final String INVITED_PHONE = "+15550000099";

    @Test
    public void job02_signInWithTextedCodeWritesSessionAndOpensHome() {
        launch();
        enterCode(askForCode(ANA_PHONE));
        waitForScreen(NewHome.class);
        // The static session and the stored preferences must agree on user id and token.
        assertEquals("1", ClubhouseSession.userID);
        assertFalse(ClubhouseSession.isWaitlisted);
        SharedPreferences session = sessionPrefs();
        assertEquals("1", session.getString("user_id", null));
        assertEquals(ClubhouseSession.userToken, session.getString("user_token", null));
        synchronized (state()) {
            // The server maps the new token to user 1 and removes the used code, so it cannot be
            // entered again.
            assertEquals(Integer.valueOf(1), state().sessions.get(ClubhouseSession.userToken));
            assertFalse(state().pendingCodes.containsKey(ANA_PHONE));
        }
    }

    @Test
    public void signInWrongCodeStaysAndAccountStateChoosesTheScreen() {
        launch();
        askForCode(ANA_PHONE);
        // A code that does not match the texted one keeps the login screen, shows a toast and
        // writes no session.
        enterCode("99999");
        waitForToast("That code is not right");
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(ClubhouseSession.isLoggedIn());

        // A number nobody invited: a new waitlisted account.
        enterCode(askForCode(NEW_PHONE));
        waitForScreen(WaitlistedFragment.class);
        assertTrue(ClubhouseSession.isWaitlisted);
        synchronized (state()) {
            State.User u = state().userByPhone(NEW_PHONE);
            assertEquals(String.valueOf(u.id), ClubhouseSession.userID);
            assertTrue(u.waitlisted);
        }

        // JOB-04: log out clears the session.
        click(screen().getView().findViewById(R.id.log_out));
        waitForScreen(LoginFragment.class);
        assertFalse(ClubhouseSession.isLoggedIn());
        // Log out removes both stored keys, not only the in-memory session.
        assertNull(sessionPrefs().getString("user_token", null));
        assertNull(sessionPrefs().getString("user_id", null));

        // An invited number skips the waitlist and goes on to registration.
        enterCode(askForCode(INVITED_PHONE));
        waitForScreen(RegisterFragment.class);
        assertFalse(ClubhouseSession.isWaitlisted);
        synchronized (state()) {
            assertFalse(state().userByPhone(INVITED_PHONE).waitlisted);
        }
    }

    @Test
    public void job03_registerSavesNameAndUsernameThenOpensPhoto() {
        openRegister();
        Dialog confirm = fillRegister("Maria", "Silva", "maria_s");
        // The dialog repeats the typed first and last name.
        assertEquals("Is Maria Silva your real name? You can change it only once.",
                ((TextView) confirm.findViewById(R.id.name_message)).getText().toString());
        click(confirm.findViewById(R.id.doneTopicO));
        EditPhotoFragment photo = waitForScreen(EditPhotoFragment.class);
        synchronized (state()) {
            State.User u = state().userByPhone(INVITED_PHONE);
            assertEquals("Maria Silva", u.name);
            assertEquals("maria_s", u.username);
            // The photo screen receives the new user's id as its "id" argument.
            assertEquals(u.id, photo.getArguments().getInt("id"));
        }
        // The username is also saved in the activity's own preferences, and registering clears the
        // waitlist flag.
        assertEquals("maria_s", activity.getPreferences(Context.MODE_PRIVATE).getString("userName", null));
        assertFalse(sessionPrefs().getBoolean("is_waitlisted", true));
    }

    @Test
    public void registerFieldRulesAndToasts() {
        openRegister();
        String sixteen = "abcdefghijklmnop";
        // One-character names and usernames all give the same required-fields toast.
        refused("A", "Silva", "maria_s", R.string.all_fields_are_required);
        refused("Maria", "S", "maria_s", R.string.all_fields_are_required);
        refused("Maria", "Silva", "m", R.string.all_fields_are_required);
        // 16 plus one character is 17, one over the username limit, which has its own toast.
        refused("Maria", "Silva", sixteen + "q", R.string.username_limit);
        // Cancel only closes the dialog.
        ShadowToast.reset();
        Dialog confirm = fillRegister("Maria", "Silva", "maria_s");
        click(confirm.findViewById(R.id.cancel));
        assertFalse(confirm.isShowing());
        assertNull(ShadowToast.getLatestToast());
        // No progress dialog means Cancel sent no request.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        synchronized (state()) {
            // The name on the server is still unset.
            assertNull(state().userByPhone(INVITED_PHONE).name);
        }

        // Two-character names and a 16-character username are accepted.
        click(fillRegister("Jo", "Li", sixteen).findViewById(R.id.doneTopicO));
        waitForScreen(EditPhotoFragment.class);
        synchronized (state()) {
            assertEquals("Jo Li", state().userByPhone(INVITED_PHONE).name);
            assertEquals(sixteen, state().userByPhone(INVITED_PHONE).username);
        }
    }

    @Test
    public void job04_waitlistWelcomesThenLetsInToHome() {
        synchronized (state()) {
            // User 1 is made waitlisted on the server before launch, so the normal sign-in lands
            // on the waitlist.
            state().user(1).waitlisted = true;
        }
        launch();
        enterCode(askForCode(ANA_PHONE));
        waitForScreen(WaitlistedFragment.class);
        waitForText("Welcome, @ana! You are on the waitlist. We will let you in soon.");
        assertTrue(sessionPrefs().getBoolean("is_waitlisted", false));

        synchronized (state()) {
            state().user(1).waitlisted = false;
        }
        // Relaunching after the server lets user 1 in goes home and rewrites the stored flag to
        // false.
        launch();
        waitForScreen(NewHome.class);
        assertFalse(sessionPrefs().getBoolean("is_waitlisted", true));
    }

    @Test
    public void waitlistLetsAnOnboardingAccountInToRegister() {
        synchronized (state()) {
            // User 7 has a phone and a session token but no name, an account still onboarding.
            State.User u = new State.User();
            u.id = 7;
            u.phone = NEW_PHONE;
            state().users.put(7, u);
            state().sessions.put("token-7", 7);
        }
        signIn(7, "token-7");
        // The stored session claims waitlisted, but launch asks the server, which lets the account
        // in to registration and clears the flag.
        ClubhouseSession.isWaitlisted = true;
        ClubhouseSession.write();
        launch();
        waitForScreen(RegisterFragment.class);
        assertFalse(sessionPrefs().getBoolean("is_waitlisted", true));
    }

    @Test
    public void job05_newReleaseOpensUpdateNoticeOncePerVersion() {
        signInAsAna();
        // Launch waits for the settings fetch to set RELEASE_VERSION to 42, so the home has the
        // release to compare against.
        idleUntil("settings", () -> Const.RELEASE_VERSION == 42);
        launch();
        waitForScreen(NewHome.class);
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());

        // The notice is built from the exact intent the home started, so it shows the version that
        // intent carries.
        Activity notice = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        assertEquals("A new version 42 is available.",
                ((TextView) notice.findViewById(R.id.update_text)).getText().toString());
        click(notice.findViewById(R.id.update_ok));
        assertTrue(notice.isFinishing());
        // The seen version is stored under "UpdateActivity_" in "App_CBHN"; on the next launch the
        // stored 42 matches and no notice starts.
        assertEquals(42, RuntimeEnvironment.getApplication()
                .getSharedPreferences("App_CBHN", Context.MODE_PRIVATE).getInt("UpdateActivity_", 0));

        launch();
        waitForScreen(NewHome.class);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static SharedPreferences sessionPrefs() {
        // The preferences file the session is written to and read from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** On the login screen: types the phone, asks for a code and returns the code the server "texted". */
    private String askForCode(String phone) {
        View v = waitForScreen(LoginFragment.class).getView();
        ((EditText) v.findViewById(R.id.phone_input)).setText(phone);
        click(v.findViewById(R.id.send_code));
        // Sending a code shows a dialog while the request runs; it closing marks the reply, after
        // which the sign-in button must be shown.
        idleUntil("code sent", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(v.findViewById(R.id.sign_in).isShown());
        synchronized (state()) {
            // Null if the server stored no code for this number.
            return state().pendingCodes.get(phone);
        }
    }

    private void enterCode(String code) {
        View v = screen().getView();
        ((EditText) v.findViewById(R.id.code_input)).setText(code);
        click(v.findViewById(R.id.sign_in));
    }

    private void openRegister() {
        launch();
        enterCode(askForCode(INVITED_PHONE));
        waitForScreen(RegisterFragment.class);
    }

    /** Types the three fields, taps Next and returns the name confirmation dialog. */
    private Dialog fillRegister(String first, String last, String username) {
        View v = screen().getView();
        ((EditText) v.findViewById(R.id.first_name_input)).setText(first);
        ((EditText) v.findViewById(R.id.last_name_input)).setText(last);
        ((EditText) v.findViewById(R.id.username_input)).setText(username);
        // Next opens the name confirmation dialog; the request is sent only from its Done button.
        click(v.findViewById(R.id.next));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        return confirm;
    }

    /** Confirms the fields and expects the toast, no request (no progress) and no change on the server. */
    private void refused(String first, String last, String username, int toast) {
        ShadowToast.reset();
        click(fillRegister(first, last, username).findViewById(R.id.doneTopicO));
        // Each refusal must show exactly this string, send no request and keep the register
        // screen.
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(screen() instanceof RegisterFragment);
    }
}
