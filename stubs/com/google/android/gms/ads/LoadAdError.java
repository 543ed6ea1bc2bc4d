// Stand-in for AdMob's LoadAdError (not the real library): the error the stand-in hands to every
// ad load, since no ad is ever served.
package com.google.android.gms.ads;

public final class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
