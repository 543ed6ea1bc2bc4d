/*
 * Shows chapter "C" as a tabbed page with a list, a map, a location view and an AR view, and each
 * one opens as a fragment in a single container. onCreate reads beacon and GPS indices from the
 * launching intent, and showFragment passes both into every fragment it creates. The configuration
 * decides which tabs are hidden: the map and AR tabs when GPS is not required, the location tab
 * when no beacon ID is set, and the AR tab again when location services are off. The list fragment
 * is shown first.
 */
package com.mellelix.dev3;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellelix.bastei.R;
import com.mellelix.dev3.layout.ArFragment;
import com.mellelix.dev3.layout.MapPageCFragment;
import com.mellelix.dev3.layout.PageMapFragment;
import com.mellelix.dev3.layout.PageListFragment;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.StateTabText;

public class PageC extends AppCompatActivity {

    private TextView titleView;
    private ImageView captionView;
    private StateTabText menuTab;
    private StateTabText graphicTab;
    private StateTabText mapTab;
    private StateTabText arTab;
    private ContentUpdater storage;
    private ImageView backButton;
    /**
     * Both default to -1 when the launching intent has no such extra, and that -1 is passed on to
     * the fragments unchanged.
     */
    private int beaconIndex = -1;
    private int gpsIndex = -1;

    /**
     * Each tab case highlights its own tab before replacing the fragment. The hidden back image
     * leaves the page.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pageC_menu:
                    selectTab(R.id.pageC_menu);
                    showFragment(PageListFragment.newInstance());
                    break;
                case R.id.pageC_graphic:
                    selectTab(R.id.pageC_graphic);
                    showFragment(PageMapFragment.newInstance());
                    break;
                case R.id.pageC_map:
                    selectTab(R.id.pageC_map);
                    showFragment(MapPageCFragment.newInstance());
                    break;
                case R.id.pageC_ar:
                    selectTab(R.id.pageC_ar);
                    showFragment(ArFragment.newInstance());
                    break;
                case R.id.hiddenC:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Each new fragment gets fresh arguments holding the current beacon and GPS indices, then
     * replaces whatever is in pageC_context. commitAllowingStateLoss lets the swap go ahead even
     * after the state has been saved.
     */
    public void showFragment(Fragment fragment){
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putInt(AppPrefs.beacon, beaconIndex);
        args.putInt(AppPrefs.gps, gpsIndex);
        fragment.setArguments(args);
        fragmentTransaction.replace(R.id.pageC_context, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Highlights only the tab whose ID matches. Any other ID clears all four.
     */
    void selectTab(int id) {
        menuTab.setState(id == R.id.pageC_menu);
        graphicTab.setState(id == R.id.pageC_graphic);
        mapTab.setState(id == R.id.pageC_map);
        arTab.setState(id == R.id.pageC_ar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_c);

        storage = new ContentUpdater(this, getString(R.string.dirName));

        // Read before any fragment is shown, because showFragment copies these fields into the
        // fragment arguments.
        beaconIndex = getIntent().getIntExtra(AppPrefs.beacon, -1);
        gpsIndex = getIntent().getIntExtra(AppPrefs.gps, -1);

        titleView = (TextView)findViewById(R.id.pageC_title);
        captionView = (ImageView)findViewById(R.id.pageC_caption);
        menuTab = (StateTabText)findViewById(R.id.pageC_menu);
        graphicTab = (StateTabText)findViewById(R.id.pageC_graphic);
        mapTab = (StateTabText)findViewById(R.id.pageC_map);
        arTab = (StateTabText)findViewById(R.id.pageC_ar);
        menuTab.setText(getString(R.string.LIST));
        graphicTab.setText(getString(R.string.MAP));
        mapTab.setText(getString(R.string.LOCATION));
        arTab.setText(getString(R.string.AR));
        // The checks below only ever hide tabs, so the AR tab stays visible only when GPS is
        // required and location is enabled.
        if (!GuideConfig.getInstance().gpsRequired) {
            graphicTab.setVisibility(View.GONE);
            arTab.setVisibility(View.GONE);
        }
        if (GuideConfig.getInstance().beaconId==null)
            mapTab.setVisibility(View.GONE);

        if (!new LocationTracker(this).isLocationEnabled())
            arTab.setVisibility(View.GONE);

        backButton = (ImageView)findViewById(R.id.hiddenC);
        getExternalFilesDir(getString(R.string.dirName)).toString();
        RelativeLayout admobLayout = (RelativeLayout)findViewById(R.id.admob_layout);
        AdView ad = new AdView(this);
        View adView = ad.createAdView();
        if (adView != null)
            admobLayout.addView(adView);
        else
            admobLayout.setVisibility(View.GONE);
        ad.loadCaption(captionView, storage);
        titleView.setText(GuideConfig.getInstance().findButton("C").title);
        backButton.setOnClickListener(clickListener);
        graphicTab.setOnClickListener(clickListener);
        menuTab.setOnClickListener(clickListener);
        mapTab.setOnClickListener(clickListener);
        arTab.setOnClickListener(clickListener);

        // Opens the list fragment directly without calling selectTab, so this call highlights no
        // tab.
        showFragment(PageListFragment.newInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        Option.applyTextSize(new Object[]{menuTab, graphicTab, mapTab, titleView, arTab}, 1);
    }
}
