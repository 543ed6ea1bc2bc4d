// Stand-in for AdMob's AdSize (not the real library): names the banner size only.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Carries no size in this stub, unlike AdMob's BANNER, which is 320 x 50 dp.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
