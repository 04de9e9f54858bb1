// Stand-in for Google Play services ads' InterstitialAd (com.google.android.gms.ads.InterstitialAd). Not
// served by the package registries here; the app only declares fields of this type, so this is a plain,
// empty stand-in.
package com.google.android.gms.ads;

public class InterstitialAd {
}
