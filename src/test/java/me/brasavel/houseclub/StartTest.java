/*
 * Checks that launch picks the first screen from the stored session (login when signed out, home
 * for user 1, the waitlist when session and server both say waitlisted) and that starting the app
 * fetches settings, filling RELEASE_VERSION and the API keys.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;

import me.brasavel.houseclub.api.ClubhouseAPIController;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.fragments.LoginFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.WaitlistedFragment;
import me.brasavel.houseclub.testing.AppTest;
import me.brasavel.houseclub.utils.Const;
import org.junit.Test;

/** JOB-01: the launcher opens the first screen by session; the app's start asks for the settings. */
public class StartTest extends AppTest {
    @Test
    public void job01_signedOutStartShowsLoginAndLoadsSettings() {
        launch();
        waitForScreen(LoginFragment.class);
        // The settings arrive asynchronously after launch, so poll for RELEASE_VERSION before
        // reading the keys.
        idleUntil("settings", () -> Const.RELEASE_VERSION == 42);
        assertEquals("pub-standin-key", ClubhouseAPIController.PUBNUB_PUB_KEY);
        assertEquals("voice-standin-key", ClubhouseAPIController.AGORA_KEY);
    }

    @Test
    public void job01_firstScreenFollowsTheSession() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
    }

    @Test
    public void job01_waitlistedSessionShowsWaitlist() {
        signIn(1, "token-1");
        ClubhouseSession.isWaitlisted = true;
        ClubhouseSession.write();
        // Both the stored session and the server record mark user 1 waitlisted, so the launch has
        // only the waitlist to pick.
        state().users.get(1).waitlisted = true;
        launch();
        waitForScreen(WaitlistedFragment.class);
    }
}
