// Stand-in for AdMob's InterstitialAd (not the real library): load answers at once with
// onAdFailedToLoad, since no ad is ever served; so no InterstitialAd is ever handed out.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        // Fails at once in this stub; AdMob loads asynchronously and may succeed.
        callback.onAdFailedToLoad(new LoadAdError("No ad served (stand-in): " + adUnitId));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
