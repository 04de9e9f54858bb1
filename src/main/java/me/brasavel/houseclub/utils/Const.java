/*
 * Holds the server base address and builds every service address and the API address from it.
 * setServerUrl rewrites them all together, so the addresses always share one base; assigning
 * SERVER_URL alone would leave the others on the old base.
 */
package me.brasavel.houseclub.utils;

import android.net.Uri;

import me.brasavel.houseclub.api.ClubhouseAPIController;

/**
 * Settings: the release version get_settings reports and the servers' addresses. Every address
 * is made from one base, which points at the server replacement on this machine unless
 * setServerUrl is given another.
 */
public class Const {
    private static final String DEFAULT_SERVER_URL="http://127.0.0.1:8080/";

    public static int RELEASE_VERSION;
    /** Base address of the servers, ending with "/". */
    public static String SERVER_URL;

    /** Addresses on the app's own server. */
    public static class ServiceType {
        public static String CHECK_SETTINGS;
        public static String SEND_DATA_CHANNELS;
        public static String NOTIFICATION_CENTER;
        public static String ME_PUB;
        public static String FRAMER;

        static {
            // Reading SERVER_URL sets Const up first, so these are filled before any use.
            if(SERVER_URL==null)
                setServerUrl(DEFAULT_SERVER_URL);
        }
    }

    public static void setServerUrl(String base){
        SERVER_URL=base;
        ServiceType.CHECK_SETTINGS=base+"service/check_settings";
        ServiceType.SEND_DATA_CHANNELS=base+"service/send_data_channels";
        ServiceType.NOTIFICATION_CENTER=base+"service/notification_center";
        ServiceType.ME_PUB=base+"service/me_pub";
        ServiceType.FRAMER=base+"framer";
        ClubhouseAPIController.API_URL=Uri.parse(base+"api");
    }

    static {
        // Runs when Const loads, so the default base is in place before any address is read.
        setServerUrl(DEFAULT_SERVER_URL);
    }
}
