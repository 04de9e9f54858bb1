// Stand-in for the Appodeal ads SDK (com.appodeal.ads.Appodeal). The SDK is not served by the package
// registries here, so this is a plain stand-in with only the members the app calls: it shows no ads.
package com.appodeal.ads;

import android.app.Activity;

import com.explorestack.consent.Consent;

public final class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;

    private Appodeal() {
    }

    public static void setBannerViewId(int viewId) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, Consent consent) {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void disableWriteExternalStoragePermissionCheck() {
    }

    /** Shows nothing; false means no ad was shown. */
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
