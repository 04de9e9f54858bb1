package me.brasavel.houseclub.testing;

import java.io.IOException;
import me.brasavel.houseclub.App;
import me.brasavel.houseclub.server.StandInServer;
import me.brasavel.houseclub.utils.Const;

/**
 * The app as the tests start it (robolectric.properties): a fresh server replacement on a free port of 127.0.0.1 for
 * each test, with the address setting pointed at it before App starts (so get_settings reaches it too).
 */
public class TestApp extends App {
    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            server = StandInServer.start(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Const.setServerUrl(server.baseUrl());
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        server.close();
        super.onTerminate();
    }
}
