// Stand-in for AdMob's FullScreenContentCallback (not the real library): told when a full-screen
// ad is closed; the stand-in never shows one.
package com.google.android.gms.ads;

public class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
