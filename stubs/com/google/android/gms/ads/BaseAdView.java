// Stand-in for AdMob's BaseAdView (not the real library): a plain, empty View that keeps its ad
// size and ad unit id; loadAd shows nothing, since no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class BaseAdView extends View {

    private AdSize adSize;
    private String adUnitId;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** For tests: the ad unit id the banner was given. */
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Does nothing in this stub, unlike AdMob, which requests an ad and then shows it.
     */
    public void loadAd(AdRequest request) {
    }

    /** As the real banner without an ad: the size of its ad size (BANNER is 320 x 50 dp). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int shown = adSize == null ? 0 : 1;
        setMeasuredDimension((int) (320 * density) * shown, (int) (50 * density) * shown);
    }
}
