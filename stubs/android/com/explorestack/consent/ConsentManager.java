// Stand-in for the Explorestack consent library's ConsentManager (com.explorestack.consent.ConsentManager).
// Not served by the package registries here, so this is a plain stand-in: no consent is ever requested,
// so getConsent() answers null, as the library does before consent was asked for.
package com.explorestack.consent;

import android.content.Context;

public class ConsentManager {

    private static ConsentManager instance;

    private ConsentManager() {
    }

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    public Consent getConsent() {
        return null;
    }
}
