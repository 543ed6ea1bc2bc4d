/*
 * Builds a banner ad view for a page's ad area and fills a page's caption image from downloaded
 * content. createAdView reads the active network and the second ad-unit ID from the shared
 * GuideConfig, then returns either a loading banner or null. Callers hide their ad layout when
 * they get null. loadCaption hands the locally stored caption picture to Glide for the given
 * ImageView.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;

public class AdView extends View {

    private Context context;

    public AdView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns null when the configured ad-unit ID is empty or no network is active, so callers
     * must check the result before adding it to a layout.
     */
    public View createAdView() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        context.getExternalFilesDir(context.getString(R.string.dirName)).toString();
        String adUnitId = GuideConfig.getInstance().admobIds.get(1);
        com.google.android.gms.ads.BaseAdView adView = new com.google.android.gms.ads.AdView(context);
        if (adUnitId.equals("") || networkInfo == null) {
            return null;
        } else {
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            return adView;
        }
    }

    public void loadCaption(ImageView caption, ContentUpdater storage) {

        Glide.with(context)
                .load(storage.getLocalFile("caption.jpg"))
                .into(caption);
        // FIT_XY stretches the caption to fill the view's bounds and ignores its aspect ratio.
        caption.setScaleType(ImageView.ScaleType.FIT_XY);
    }

}
