/*
 * Shows chapter "D" as a page of reference lists: one tab per entry in GuideConfig's references,
 * with a list below holding the items of the selected reference. selectedIndex holds the chosen
 * reference, and refreshList rebuilds the adapter from it. Tapping a list item, or one of up to
 * four image buttons, opens its URL in a WebView inside a dialog. The buttons take their images
 * and links from the fourth entry of GuideConfig's buttons list.
 */
package com.mellelix.dev3;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.ChapterInfo;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.PageReference;
import com.mellelix.dev3.util.StateTabText;

import java.util.ArrayList;
import java.util.List;

public class PageD extends AppCompatActivity {

    private TextView titleView;
    private ImageView captionView;
    private ImageView backButton;
    private ContentUpdater storage;
    private ListView listView;
    private ListAdapter adapter;
    private LinearLayout tabContainer;
    private List<StateTabText> tabs;
    /**
     * Position, in GuideConfig's references list, of the reference whose items are listed. It
     * starts at the first one.
     */
    private int selectedIndex = 0;

    ImageView button2;
    ImageView button3;
    ImageView button4;
    ImageView button5;
    Context context;

    /**
     * Each tab's tag holds its reference's index as an Integer. The clicked tab's tag decides
     * which tab is highlighted and becomes selectedIndex before the list is rebuilt.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (StateTabText tab : tabs)
                tab.setState(((Integer)tab.getTag()).intValue() == ((Integer) v.getTag()).intValue());
            selectedIndex = (Integer) v.getTag();
            refreshList();
        }
    };

    /**
     * Builds a new adapter on every call. selectedIndex is used as a list position, so a
     * reference's index must equal its place in references for its tab to show its own items.
     */
    private void refreshList() {
        adapter = new ReferenceListAdapter(this, GuideConfig.getInstance().references.get(selectedIndex).items, storage);
        listView.setAdapter(adapter);
    }

    /**
     * Looks up the URL by selectedIndex and row position, the same pair refreshList used to build
     * the adapter, so the tapped row maps to the item it shows.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WebView webView= new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            // With file access on, the WebView can load local file URLs as well as web pages.
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(GuideConfig.getInstance().references.get(selectedIndex).items.get(position).url);
            // The WebView is the dialog's whole content, and each tap builds a new view and
            // dialog.
            new AlertDialog.Builder(context).setView(webView).show();
        }
    };

    /**
     * btn2 to btn5 map to link positions 0 to 3. The hidden back image shares this listener.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn2:
                    openLink(0);
                    break;

                case R.id.btn3:
                    openLink(1);
                    break;

                case R.id.btn4:
                    openLink(2);
                    break;

                case R.id.btn5:
                    openLink(3);
                    break;

                case R.id.hiddenD:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Does nothing when the chapter has fewer than n+1 links or link n is empty. For example, with
     * two links, btn4 (n=2) does nothing.
     */
    void openLink(int n) {
        ChapterInfo buttons = GuideConfig.getInstance().buttons.get(3);
        if (n < buttons.links.size()) {
            String link = buttons.links.get(n);
            if (link.length() > 0) {
                WebView webView = new WebView(PageD.this);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.loadUrl(link);
                new AlertDialog.Builder(PageD.this).setView(webView).show();
            }
        }
    }

    /**
     * A button whose images are null keeps the placeholder background set in onCreate and gets no
     * click listener, so it does not respond to taps.
     */
    void setupButtons() {

        ChapterInfo buttons = GuideConfig.getInstance().buttons.get(3);

        String [] buttonImages = buttons.getButtonImages(0);
        if (buttonImages != null) {
            button2.setBackground(MelleLixApp.createStateIcon(storage, buttonImages));
            button2.setOnClickListener(buttonClickListener);
        }
        buttonImages = buttons.getButtonImages(1);
        if (buttonImages != null) {
            button3.setBackground(MelleLixApp.createStateIcon(storage, buttonImages));
            button3.setOnClickListener(buttonClickListener);
        }
        buttonImages = buttons.getButtonImages(2);
        if (buttonImages != null) {
            button4.setBackground(MelleLixApp.createStateIcon(storage, buttonImages));
            button4.setOnClickListener(buttonClickListener);
        }
        buttonImages = buttons.getButtonImages(3);
        if (buttonImages != null) {
            button5.setBackground(MelleLixApp.createStateIcon(storage, buttonImages));
            button5.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_d);

        storage = new ContentUpdater(this, getString(R.string.dirName));

        context = this;
        titleView = (TextView)findViewById(R.id.pageD_title);
        captionView = (ImageView)findViewById(R.id.pageD_caption);
        listView = (ListView)findViewById(R.id.pageD_list);
        backButton = (ImageView)findViewById(R.id.hiddenD);
        tabContainer = (LinearLayout) findViewById(R.id.tabs);

        LinearLayout.LayoutParams tabParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        tabParams.weight = 1;
        tabParams.setMargins(0, 0, 0, 0);

        tabs = new ArrayList<>();
        // Each tab shares tabParams with zero width and weight 1, so the tabs split the row
        // evenly. The tab whose index equals selectedIndex starts highlighted.
        for (PageReference ref : GuideConfig.getInstance().references) {
            StateTabText tab = new StateTabText(this);
            tab.setText(ref.title);
            tab.setTag(ref.index);
            tab.setState(ref.index == selectedIndex);
            tab.setTabOnClickListener(tabClickListener);
            tab.setLayoutParams(tabParams);
            tabContainer.addView(tab);
            tabs.add(tab);
        }

        // The tabs are made in code, so text size is applied to them here once rather than in
        // onResume.
        Option.applyTextSize(tabs.toArray(), 1);

        RelativeLayout admobLayout = (RelativeLayout)findViewById(R.id.admob_layout);
        AdView ad = new AdView(this);
        View adView = ad.createAdView();
        if (adView != null)
            admobLayout.addView(adView);
        else
            admobLayout.setVisibility(View.GONE);

        ad.loadCaption(captionView, storage);
        listView.setOnItemClickListener(itemClickListener);
        backButton.setOnClickListener(buttonClickListener);
        titleView.setText(GuideConfig.getInstance().findButton("D").title);

        // The buttons must be found before setupButtons, which replaces the placeholder background
        // set below wherever images exist.
        button2 = findViewById(R.id.btn2);
        button3 = findViewById(R.id.btn3);
        button4 = findViewById(R.id.btn4);
        button5 = findViewById(R.id.btn5);

        button2.setBackgroundResource(R.mipmap.prev_no);
        button3.setBackgroundResource(R.mipmap.prev_no);
        button4.setBackgroundResource(R.mipmap.prev_no);
        button5.setBackgroundResource(R.mipmap.prev_no);

        button2.setScaleType(ImageView.ScaleType.FIT_XY);
        button3.setScaleType(ImageView.ScaleType.FIT_XY);
        button4.setScaleType(ImageView.ScaleType.FIT_XY);
        button5.setScaleType(ImageView.ScaleType.FIT_XY);

        setupButtons();

        // Finishes the activity directly, unlike the hidden back image, which goes through
        // onBackPressed.
        findViewById(R.id.homeback).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                finish();

            }
        });

        // Fills the list for the first selected reference after the tabs and listeners are set up.
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        Option.applyTextSize(new Object[]{titleView}, 1);
    }
}
