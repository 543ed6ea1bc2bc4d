// Stand-in for AdMob's banner AdView (not the real library): a plain, empty view (see
// BaseAdView); no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
