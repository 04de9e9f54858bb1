/*
 * Prepares each test's process state before the real App starts. onCreate opens a new server
 * replacement, points Const at it and resets statics that earlier tests left, and only then does
 * App.onCreate run. The server is kept in the static field that AppTest.state() reads, and
 * onTerminate closes it before App's own teardown.
 */
package me.brasavel.houseclub.testing;

import java.io.IOException;
import me.brasavel.houseclub.App;
import me.brasavel.houseclub.api.ClubhouseAPIController;
import me.brasavel.houseclub.server.StandInServer;
import me.brasavel.houseclub.utils.Const;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests start it (robolectric.properties): a fresh server replacement on a free port of 127.0.0.1 for
 * each test, with the address setting pointed at it before App starts (so get_settings reaches it too).
 */
public class TestApp extends App {
    /**
     * Replaced on every onCreate. Statics outlive the test, so this field always points at the
     * latest test's server.
     */
    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            // Port 0 lets the system pick a free port. The State's base URL is built from the port
            // actually bound, so baseUrl() carries it.
            server = StandInServer.start(0);
        } catch (IOException e) {
            // onCreate can't throw a checked exception, so a failure to bind stops the application
            // start with an unchecked one.
            throw new RuntimeException(e);
        }
        Const.setServerUrl(server.baseUrl());
        // Robolectric keeps statics between tests: what get_settings set in one is cleared for the next,
        // and the screens an earlier test registered on the event bus hear no more posts
        Const.RELEASE_VERSION = 0;
        ClubhouseAPIController.PUBNUB_PUB_KEY = ClubhouseAPIController.PUBNUB_SUB_KEY = ClubhouseAPIController.AGORA_KEY = null;
        // With this field null, EventBus.getDefault() builds a new bus on its next call.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Closes the server before App's own teardown runs.
        server.close();
        super.onTerminate();
    }
}
