/*
 * Runs the start-up steps once per process, before any activity is created.
 */
package me.brasavel.houseclub;

import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.get_settings;
import me.brasavel.houseclub.domain.ApplicationLoader;

/**
 * The manifest's application. ApplicationLoader sets applicationContext first; then the stored
 * session is loaded, the settings (keys, release version) are asked for and the push service is
 * started.
 */
public class App extends ApplicationLoader {

    @Override
    public void onCreate() {
        // Must come first: ClubhouseSession.load reads its preferences through
        // ApplicationLoader.applicationContext.
        super.onCreate();
        ClubhouseSession.load();
        postInitApplication(this);
        get_settings.onRun();
        startPushService();
    }
}
