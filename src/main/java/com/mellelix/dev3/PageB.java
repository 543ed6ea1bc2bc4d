/*
 * Shows chapter "B" as a tabbed page with text and audio, pictures, a place map and a panorama,
 * and each tab opens its fragment in one shared container. onCreate wires up the views, the ad
 * banner and the caption. updateTabs then hides the text, picture and map tabs that have no
 * content and opens the first one that has some. updatePanoVisibility separately shows or hides
 * the panorama tab, depending on whether its file is stored locally. Clicks and the first choice
 * both go through selectTab and showFragment, and every touch event is forwarded to registered
 * listeners before normal dispatch.
 */
package com.mellelix.dev3;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellelix.bastei.R;
import com.mellelix.dev3.layout.PlaceMapFragment;
import com.mellelix.dev3.layout.PanoramaFragment;
import com.mellelix.dev3.layout.PictureFragment;
import com.mellelix.dev3.layout.TextAudioFragment;
import com.mellelix.dev3.config.ChapterInfo;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.StateTabText;

import java.io.File;
import java.util.ArrayList;

public class PageB extends AppCompatActivity {

    private TextView titleView;
    private ImageView captionView;
    private StateTabText textTab;
    private StateTabText pictureTab;
    private StateTabText graphicTab;
    private StateTabText panoTab;
    private Bundle args;
    private ContentUpdater storage;
    private ImageView backButton;

    /**
     * One listener serves all four tabs and the hidden back image, branching on the view ID. IDs
     * without a case are ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fontTextB:
                    selectTab( textTab);
                    showFragment(TextAudioFragment.newInstance());
                    break;
                case R.id.PictureTextB:
                    selectTab(pictureTab);
                    showFragment(PictureFragment.newInstance());
                    break;
                case R.id.GraphicTextB:
                    selectTab( graphicTab);
                    showFragment(PlaceMapFragment.newInstance());
                    break;
                case R.id.PanoTextB:
                    selectTab( panoTab);
                    showFragment(PanoramaFragment.newInstance());
                    break;
                case R.id.hiddenB:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Picks the first tab, in the order text, pictures, map, that has content. showTab stays -1
     * until one is found, so a later tab never overrides an earlier one. For example, with no text
     * file but two pictures, the text tab is hidden and showTab becomes 1, which opens
     * PictureFragment. If no tab has content, nothing is shown. The panorama tab is not considered
     * here.
     */
    private void updateTabs() {

        ChapterInfo info = GuideConfig.getInstance().findButton("B");
        // With no chapter "B" in the configuration, every tab stays visible and no fragment is
        // shown.
        if (info == null) {
            return;
        }

        // hide tabs without content and open the first one that has some
        int showTab = -1;
        // The text tab counts as having content only if the chapter's text file already exists in
        // local storage.
        File file = storage.getLocalFile(info.textFile);
        if (!file.exists()) {
            textTab.setVisibility(View.GONE);
        } else {
            showTab = 0;
        }
        if (info.pictures.size() == 0) {
            pictureTab.setVisibility(View.GONE);
        } else if (showTab == -1)
            showTab = 1;

        if (info.location== null) {
            graphicTab.setVisibility(View.GONE);
        } else if (showTab == -1)
            showTab = 2;

        if (showTab >= 0) {
            switch (showTab) {
                case 0:
                    selectTab( textTab);
                    showFragment(TextAudioFragment.newInstance());
                    break;
                case 1:
                    selectTab(pictureTab);
                    showFragment(PictureFragment.newInstance());
                    break;
                case 2:
                    selectTab( graphicTab);
                    showFragment(PlaceMapFragment.newInstance());
                    break;
            }
        }
    }

    /**
     * Each fragment receives the chapter key "B" under "key" in its arguments and replaces
     * whatever is in CommonLayout. commitAllowingStateLoss lets the swap go through even after the
     * activity state has been saved, but the change is then lost if that state is restored.
     */
    public void showFragment(Fragment fragment){
        args = new Bundle();
        args.putString("key", "B");
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.CommonLayout, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Highlights only the tab passed in and clears the other three. Tabs are compared by identity.
     */
    void selectTab(StateTabText tab) {
        textTab.setState(tab == textTab);
        pictureTab.setState(tab == pictureTab);
        graphicTab.setState(tab == graphicTab);
        panoTab.setState(tab == panoTab);
    }

    /**
     * Shows the panorama tab and returns true when the chapter's panorama file exists locally.
     * Otherwise it hides the tab and returns false.
     */
    public boolean updatePanoVisibility() {
        ChapterInfo info = GuideConfig.getInstance().findButton("B");
        File file = storage.getLocalFile(info.panoFile);
        if (!file.exists()) {
            panoTab.setVisibility(View.GONE);
            return false;
        } else {
            panoTab.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * Lets other code see raw touch events. dispatchTouchEvent ignores the boolean each listener
     * returns.
     */
    public interface TouchListener {
        boolean onTouch(MotionEvent ev);
    }

    private ArrayList<TouchListener> touchListeners = new ArrayList<TouchListener>();

    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each registered listener sees the event first. Normal dispatch to the view hierarchy
        // then happens whatever they return.
        for (TouchListener listener : touchListeners) {
            listener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
   }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_b);

        titleView = (TextView)findViewById(R.id.pageB_title);
        captionView = (ImageView)findViewById(R.id.pageB_caption);
        textTab = (StateTabText) findViewById(R.id.fontTextB);
        pictureTab = (StateTabText) findViewById(R.id.PictureTextB);
        graphicTab =  (StateTabText) findViewById(R.id.GraphicTextB);
        panoTab =  (StateTabText) findViewById(R.id.PanoTextB);
        textTab.setText(getString(R.string.TEXT));
        pictureTab.setText(getString(R.string.PICTURE));
        graphicTab.setText(getString(R.string.MAP));
        panoTab.setText(getString(R.string.PANO));
        backButton = (ImageView)findViewById(R.id.hiddenB);
        // storage must exist before loadCaption and updateTabs, because both read local files
        // through it.
        storage = new ContentUpdater(this, getString(R.string.dirName));
        RelativeLayout admobLayout = (RelativeLayout)findViewById(R.id.admob_layout);
        AdView ad = new AdView(this);
        // createAdView returns null when there is no ad-unit ID or no network, and the ad area is
        // then collapsed.
        View adView = ad.createAdView();
        if (adView != null)
            admobLayout.addView(adView);
        else
            admobLayout.setVisibility(View.GONE);
        ad.loadCaption(captionView, storage);
        titleView.setText(GuideConfig.getInstance().findButton("B").title);
        // Runs after the tabs are bound and labelled, because updateTabs hides and selects those
        // views.
        updateTabs();
        backButton.setOnClickListener(clickListener);
        textTab.setOnClickListener(clickListener);
        pictureTab.setOnClickListener(clickListener);
        graphicTab.setOnClickListener(clickListener);
        panoTab.setOnClickListener(clickListener);

        // Done after updateTabs, because updateTabs never touches the panorama tab.
        updatePanoVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the current text-size setting to the title and tabs each time the page comes
        // back to the foreground.
        Option.applyTextSize(new Object[]{titleView, textTab, pictureTab, graphicTab, panoTab}, 1);
    }
}
