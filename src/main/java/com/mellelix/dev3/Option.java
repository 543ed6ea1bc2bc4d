/*
 * Settings screen that stores five check boxes as 1 or 0 ints, a font size step that cycles
 * through fontSizeSteps, an about page in a WebView dialog, and a restart that relaunches the app
 * with a manual update flag. A checkbox's default and visibility can come from GuideConfig.options
 * through an index kept in the view's tag. The static applyTextSize reads the same stored step so
 * other screens size their text to match. When at least three ad ids are configured, an
 * interstitial is loaded and shown on pause unless a restart is pending.
 */
package com.mellelix.dev3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.StateTabText;

public class Option extends androidx.appcompat.app.AppCompatActivity{
	private ImageView captionImage, backButton;
	private CheckBox firstCheckBox,secondCheckBox,thirdCheckBox
	,fourthCheckBox,fifthCheckBox;
	private ContentUpdater dirHelper;
	private TextView optionTitle,updateText,aboutText,fontText;
	private ImageButton updateButton;

	private SharedPreferences prefs = null;
	/**
	 * The stored font index picks one step, which is multiplied by 3 sp: index 0 adds nothing, and
	 * indices 1 to 4 add -6, -3, +3 and +6 sp.
	 */
	public static int fontSizeSteps[] = new int[]{0,-2,-1,1,2};
	/**
	 * Split from FONT_SIZE_TEXT on '/' and indexed by the stored font index, so it needs at least
	 * as many entries as fontSizeSteps.
	 */
	String fontSizeLabels[];
	private GuideConfig appData;
	
	

	/**
	 * This also fires when restoreCheckState changes a box with setChecked, which writes the
	 * restored state back under the same key.
	 */
	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch(buttonView.getId()) {
			case R.id.checkBox:
				saveCheckState(AppPrefs.autoGuide, firstCheckBox);
				break;
			case R.id.checkBox2:
				saveCheckState(AppPrefs.autoAudio, secondCheckBox);
				break;
			case R.id.checkBox3:
				saveCheckState(AppPrefs.autoReturn, thirdCheckBox);
				break;
			case R.id.checkBox4:
				saveCheckState(AppPrefs.autoPlayPicture, fourthCheckBox);
				break;
			case R.id.checkBox5:
				saveCheckState(AppPrefs.autoVibrate, fifthCheckBox);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Stores an int rather than a boolean; readers compare the value with 1.
	 */
	private void saveCheckState(String key,CheckBox checkBox){
		if (checkBox.isChecked()) {
			prefs.edit().putInt(key, 1).apply();
		} else {
			prefs.edit().putInt(key, 0).apply();
		}
	}
	private InterstitialAd interstitialAd;
	/**
	 * Set by restartApp before the launch intent starts, so the onPause that follows does not show
	 * the interstitial.
	 */
	private boolean restartRequested;
	private void showInterstitial(){
		// interstitialAd stays null until loading succeeds and is nulled again on dismissal, so
		// nothing shows in those periods.
		if(!restartRequested && interstitialAd != null) {
			interstitialAd.show(Option.this);	
		}
	}
	/**
	 * The option value from GuideConfig serves as the default when nothing is stored; a value of 2
	 * hides the box and returns, leaving its checked state untouched.
	 */
	private void restoreCheckState(String key,CheckBox checkBox){
		int defVal = -1;
		try{
			if(checkBox.getTag()!= null){//tagging option number					
				int optionIndex = Integer.parseInt( checkBox.getTag().toString() );
				// When the index is out of range or the tag is not a number, defVal stays -1,
				// either because this block is skipped or through the empty catch, and the default
				// becomes 0.
				if(appData.options.size()>=optionIndex){
					defVal = appData.options.get(optionIndex);
					switch(defVal){
					case 2://never turn on
						checkBox.setVisibility(View.GONE);
						return;
					default:
						checkBox.setVisibility(View.VISIBLE);
						checkBox.setEnabled(true);
						break;
					}
				}
			}
		}catch(Exception e){
		}
		
		// Examples: an option value of 1 with nothing stored checks the box; a value of 3 gives 3,
		// which is not 1, so the box stays unchecked; a stored 0 always overrides the default.
		if (prefs.getInt(key, defVal<0?0:defVal) == 1) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		// The first box is enabled only when GPS is required or a beacon id exists. This runs
		// after the option block, so it overrides the setEnabled(true) there.
		if(checkBox == firstCheckBox){
			boolean enabled = true;
			if(!appData.gpsRequired){
				if(appData.beaconId==null)
					enabled = false;
			}
			firstCheckBox.setEnabled(enabled);
		}
	}
	
	public void restartApp(){
		Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		// The manualUpdate extra lets the relaunched entry activity tell this restart apart from a
		// normal launch.
		Bundle extra = new Bundle();
		extra.putBoolean(AppPrefs.manualUpdate, true);
		intent.putExtras(extra);
		// CLEAR_TOP drops the activities above an existing instance of the launch activity, this
		// screen included.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		restartRequested = true;
		startActivity(intent);
		
	}
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.about:
				// The about page is a WebView with JavaScript and file access on, loading
				// appData.url inside a plain dialog.
				WebView myWebView = new WebView(Option.this);
				myWebView.getSettings().setJavaScriptEnabled(true);
				myWebView.getSettings().setAllowFileAccess(true);
				myWebView.loadUrl(appData.url);
				new AlertDialog.Builder(Option.this).setView(myWebView).show();
				break;
			case R.id.font:
				int index;
				// Advances the stored index by one and wraps at fontSizeSteps.length, so repeated
				// taps give 0, 1, 2, 3, 4, then 0 again.
				index = prefs.getInt(AppPrefs.fontSize, 0)+1;
				if(index>=fontSizeSteps.length) index = 0;
				prefs.edit().putInt(AppPrefs.fontSize, index).apply();
				prefs.edit().commit();
				updateFontLabel();
				break;

			case R.id.hiddenOption:
				onBackPressed();
				break;

			case R.id.updateBtn:
				restartApp();
				break;

			default:
				break;
			}

		}
	};

	public static void applyTextSize(Object[] views,int mode){
		//small normal large
		Context ctx = MelleLixApp.getAppContext();
		// A new Button's default text size is in pixels; dividing it by scaledDensity converts it
		// to sp, the unit setTextSize is given below.
		float defTextSize = (new Button(ctx)).getTextSize();
		defTextSize /= ctx.getResources().getDisplayMetrics().scaledDensity;
		SharedPreferences prefs = ctx.getSharedPreferences(
				ctx.getString(R.string.optionFileName), Context.MODE_PRIVATE);
		
		
		// Mode 0 and any unlisted mode add 6 sp, mode 1 adds 9 and mode 2 adds 3. Example: with a
		// 14 sp default, mode 1 and stored index 1 (step -2) give 14 + 9 - 6 = 17 sp.
		float textSize = defTextSize + 6F ; 
		switch(mode){
		case 1://big
			textSize = defTextSize + 9F ;
			break;
		case 2:
			textSize = defTextSize + 3F ;
			break;
		}
		// The stored index must be a valid position in fontSizeSteps; the font click keeps it
		// there by wrapping.
		int fontSizeId = prefs.getInt(AppPrefs.fontSize, 0);
		textSize += fontSizeSteps[fontSizeId]*3;
		
		// Elements that are neither type, null included, are skipped.
		for(Object view:views){
			if(view instanceof TextView){
				TextView textView = (TextView)view;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}else if(view instanceof StateTabText){
				StateTabText tabText = (StateTabText)view;
				tabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		}
	}
	void updateFontLabel(){
		int index = prefs.getInt(AppPrefs.fontSize, 0);
		String label = getString(R.string.FONT_ADJUST)+" : "+fontSizeLabels[index];
		fontText.setText(label);
		
		// The sizes are reapplied here, so the screen shows the new step right after a tap.
		refreshTextSizes();
	}
	void refreshTextSizes(){
		applyTextSize(new Object[]{
				firstCheckBox,secondCheckBox,thirdCheckBox,
				fourthCheckBox,fifthCheckBox,
				updateText,aboutText,fontText}, 0);
		
			// The title uses mode 1, so it stays larger than the body text at every step.
			applyTextSize(new Object[]{optionTitle}, 1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        setContentView(R.layout.activity_option);
        appData = GuideConfig.getInstance();
        restartRequested = false;
        // the interstitial ad unit id is the third entry
        if(appData.admobIds.size()>2){
			final String admobId = appData.admobIds.get(2);
			// Dismissing the ad finishes this screen, so the ad shown on pause leads straight out
			// of the settings.
			final FullScreenContentCallback fullscreenCallback = new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					interstitialAd = null;
					finish();
				}
			};
			AdRequest adRequest = new AdRequest.Builder().build();
	
	        InterstitialAd.load(this, admobId, adRequest,
	        		new InterstitialAdLoadCallback() {
	            @Override
	        	public void onAdFailedToLoad(LoadAdError loadAdError) {
	        		// Handle the error
	        		 Log.d(getPackageName(), loadAdError.toString());
	        	}
	        	@Override
	        	public void onAdLoaded(InterstitialAd interstitialAd) {
	        		// The ad is kept only after a successful load; onAdFailedToLoad just logs,
	        		// leaving the field null.
	        		Option.this.interstitialAd = interstitialAd;
	        		interstitialAd.setFullScreenContentCallback(fullscreenCallback);
	        	}
	        });
		}
        dirHelper = new ContentUpdater(this, getString(R.string.dirName));
        firstCheckBox = (CheckBox) findViewById(R.id.checkBox);
		secondCheckBox = (CheckBox) findViewById(R.id.checkBox2);
		thirdCheckBox = (CheckBox) findViewById(R.id.checkBox3);
		fourthCheckBox = (CheckBox) findViewById(R.id.checkBox4);
		fifthCheckBox = (CheckBox) findViewById(R.id.checkBox5);

		optionTitle = (TextView) findViewById(R.id.option_title);
		captionImage = (ImageView) findViewById(R.id.option_caption);
		backButton = (ImageView) findViewById(R.id.hiddenOption);
		updateButton = (ImageButton) findViewById(R.id.updateBtn);
		
		updateText = (TextView) findViewById(R.id.updateText);
		aboutText = (TextView) findViewById(R.id.about);
		fontText = (TextView) findViewById(R.id.font);
		backButton.setOnClickListener(clickListener);
		updateButton.setOnClickListener(clickListener);
		firstCheckBox.setOnCheckedChangeListener(checkChangeListener);
		secondCheckBox.setOnCheckedChangeListener(checkChangeListener);
		thirdCheckBox.setOnCheckedChangeListener(checkChangeListener);
		fourthCheckBox.setOnCheckedChangeListener(checkChangeListener);
		fifthCheckBox.setOnCheckedChangeListener(checkChangeListener);
		aboutText.setOnClickListener(clickListener);
		fontText.setOnClickListener(clickListener);
		
		
		RelativeLayout admobLayout = (RelativeLayout) findViewById(R.id.admob_layout);
		AdView admobView = new AdView(this);

		View ad = admobView.createAdView();
		if(ad!=null)admobLayout.addView(ad);
		else admobLayout.setVisibility(View.GONE);
		admobView.loadCaption(captionImage, dirHelper);
		
		
		updateText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				restartApp();
			}
		});
		
		// Must be assigned before restoreCheckState, since setChecked there can call
		// saveCheckState through the listeners that are already attached.
		prefs = getApplicationContext().getSharedPreferences(
				getString(R.string.optionFileName), Context.MODE_PRIVATE);
		restoreCheckState(AppPrefs.autoGuide, firstCheckBox);
		restoreCheckState(AppPrefs.autoAudio, secondCheckBox);
		restoreCheckState(AppPrefs.autoReturn, thirdCheckBox);
		restoreCheckState(AppPrefs.autoPlayPicture, fourthCheckBox);
		restoreCheckState(AppPrefs.autoVibrate, fifthCheckBox);
		
		// Must run before updateFontLabel, which indexes into these labels.
		fontSizeLabels = getString(R.string.FONT_SIZE_TEXT).split("/");
		updateFontLabel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, including when the about dialog's activity stays in front, but show
		// is skipped once a restart has been requested.
		showInterstitial();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies sizes on return, so a step changed on another screen is reflected here.
		refreshTextSizes();
	}

}
