/*
 * Shows chapter "A" from GuideConfig as a tabbed page whose text-with-audio, picture, map and
 * panorama fragments are swapped into CommonLayout. On creation it hides the tabs whose content is
 * missing and opens the first one that remains, in text, picture, map order. The pano tab appears
 * only when the chapter's pano file exists locally. Tab clicks and the back button share one
 * listener, and touch events also reach registered TouchListeners before normal dispatch.
 */
package com.mellelix.dev3;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.ChapterInfo;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.layout.PanoramaFragment;
import com.mellelix.dev3.layout.PictureFragment;
import com.mellelix.dev3.layout.PlaceMapFragment;
import com.mellelix.dev3.layout.TextAudioFragment;
import com.mellelix.dev3.util.StateTabText;

import java.io.File;
import java.util.ArrayList;

public class PageA extends androidx.appcompat.app.AppCompatActivity implements OnClickListener {
	private ImageView captionImage,backButton;
	private TextView titleText;
	private StateTabText fontTab, pictureTab, graphicTab, panoTab;
	private Bundle args;

	private ContentUpdater dirHelper;
	
	OnClickListener tabClickListener =new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {			
			case R.id.fontTextA:
				activateTab(fontTab);
				showFragment(TextAudioFragment.newInstance());
				break;
			case R.id.PictureTextA:
				activateTab(pictureTab);
				showFragment(PictureFragment.newInstance());
				break;
			case R.id.GraphicTextA:
				activateTab(graphicTab);
				showFragment(PlaceMapFragment.newInstance());
				break;
			case R.id.PanoTextA:
				activateTab(panoTab);
				showFragment(PanoramaFragment.newInstance());
				break;
			case R.id.hiddenA:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Hides the tabs without content and opens the first available one. Example: with no text
	 * file, some pictures and a location, firstTabId goes from -1 to 1 and stays there, so the
	 * picture tab opens.
	 */
	private void loadInitialTab() {
		GuideConfig appData = GuideConfig.getInstance();
		ChapterInfo chap = appData.findButton("A");
		// Without chapter "A" all tabs stay visible and no fragment is shown.
		if( chap == null) return;
		File textFile = dirHelper.getLocalFile(chap.textFile);
		int firstTabId = -1;
		
		if (!textFile.exists()) {
			fontTab.setVisibility(View.GONE);
			firstTabId  = -1;
		}else
			firstTabId  = 0;

		// firstTabId changes only while it is still negative, so an earlier available tab always
		// wins.
		if (chap.pictures.size() == 0) {
			pictureTab.setVisibility(View.GONE);
		}else if(firstTabId < 0) firstTabId = 1;
		
		if ( chap.location == null) {
			graphicTab.setVisibility(View.GONE);
		}else if(firstTabId < 0) firstTabId = 2;
		// With no text, pictures or location, firstTabId stays -1, no case matches and the
		// container stays empty; the pano tab is never picked here.
		switch (firstTabId) {
		case 0:// text
			activateTab(fontTab);
			showFragment(TextAudioFragment.newInstance());
			break;
		case 1:// picture
			activateTab(pictureTab);
			showFragment(PictureFragment.newInstance());
			break;
		case 2:// map
			activateTab(graphicTab);
			showFragment(PlaceMapFragment.newInstance());
			break;
		}
	}
	/**
	 * Every fragment receives key "A", naming the chapter it shows; the arguments are set before
	 * the commit runs the transaction.
	 */
	public void showFragment(Fragment fragment){
		args =  new Bundle();
		args.putString("key", "A");
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.CommonLayout,fragment);
		fragment.setArguments(args);
		transaction.commitAllowingStateLoss();
	}
	/**
	 * Compares references, so a tab other than these four clears all of them.
	 */
	void activateTab(StateTabText tab) {
		fontTab.setState(tab==fontTab);
		pictureTab.setState(tab==pictureTab);
		graphicTab.setState(tab==graphicTab);
		panoTab.setState(tab==panoTab);
	}
	public boolean hasPanoFile() {
		// The pano file name is resolved through dirHelper, so this must run after onCreate has
		// created it.
		boolean isExisting = dirHelper.getLocalFile(GuideConfig.getInstance().findButton("A").panoFile).exists();
		panoTab.setVisibility(isExisting?View.VISIBLE:View.GONE);
		return isExisting;
	}

	public interface TouchListener {
		boolean onTouch(MotionEvent ev);
    }
    private ArrayList<TouchListener> touchListeners = new ArrayList<TouchListener>();
    public void addTouchListener(TouchListener listener){
    	touchListeners.add(listener);
    }
    public void removeTouchListener(TouchListener listener){
    	touchListeners.remove(listener);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Listeners see each event in registration order, their return values are ignored, and the
    	// event is always dispatched normally afterwards.
    	for(TouchListener l : touchListeners){
    		l.onTouch(ev);
    	}
      return super.dispatchTouchEvent(ev);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_a);
        
        captionImage = (ImageView) findViewById(R.id.pageA_caption);
        titleText = (TextView) findViewById(R.id.pageA_title);
		fontTab = (StateTabText) findViewById(R.id.fontTextA);
		pictureTab = (StateTabText) findViewById(R.id.PictureTextA);
		graphicTab = (StateTabText) findViewById(R.id.GraphicTextA);
		panoTab = (StateTabText) findViewById(R.id.PanoTextA);
		fontTab.setText(getString(R.string.TEXT));
		pictureTab.setText(getString(R.string.PICTURE));
		graphicTab.setText(getString(R.string.MAP));
		panoTab.setText(getString(R.string.PANO));
		
		backButton = (ImageView) findViewById(R.id.hiddenA);
		dirHelper = new ContentUpdater(this, getString(R.string.dirName));
		RelativeLayout admobLayout = (RelativeLayout) findViewById(R.id.admob_layout);
		AdView admobView = new AdView(this);
		
		View ad = admobView.createAdView();
		if(ad!=null)admobLayout.addView(ad);
		else admobLayout.setVisibility(View.GONE);
		admobView.loadCaption(captionImage, dirHelper);
		titleText.setText(GuideConfig.getInstance().findButton("A").title);
		
		// Runs after dirHelper is created, since it resolves the text file through it.
		loadInitialTab();
		
		backButton.setOnClickListener(tabClickListener);
		fontTab.setTabOnClickListener(tabClickListener);
		pictureTab.setTabOnClickListener(tabClickListener);
		graphicTab.setTabOnClickListener(tabClickListener);
		panoTab.setTabOnClickListener(tabClickListener);
		// Runs after loadInitialTab, so pano tab visibility is set separately from the initial tab
		// choice.
		hasPanoFile();
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Mode 1 gives the title and tabs the largest size, plus the stored font step.
		Option.applyTextSize(new Object[]{titleText,fontTab, pictureTab, graphicTab, panoTab}, 1);
		
	}

	@Override
	public void onClick(View view) {
		
	}
}
