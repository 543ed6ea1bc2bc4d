/*
 * Shows one spot from GuideConfig's visibleSpots as a tabbed detail screen. Each tab click swaps a
 * fragment into the lidata_context container and highlights the matching StateTabText, while a
 * mark button toggles the spot's code in a set saved to shared preferences. The spot is picked by
 * the static itemIndex, which onCreate reads from the intent together with a beacon position, a
 * return-to-PageC flag and a start-on-pano flag. Because itemIndex and currentItem are static, the
 * static helpers can be driven with only a Context, which must be this activity. Touch events also
 * reach registered TouchListeners before normal dispatch.
 */
package com.mellelix.dev3;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.layout.ListDataMapFragment;
import com.mellelix.dev3.layout.MapListDataFragment;
import com.mellelix.dev3.layout.PanoFragment;
import com.mellelix.dev3.layout.PictureListFragment;
import com.mellelix.dev3.layout.TextListFragment;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.StateTabText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ListDataPage extends androidx.appcompat.app.AppCompatActivity {
	private ImageView captionImage, backButton;
	private TextView titleText;
	private StateTabText fontTab, pictureTab, graphicTab, mapTab, panoTab;
	private ImageButton markButton;
	private Bundle extras;
	
	/**
	 * Static so the static helpers read the same spot index; onCreate sets it from the intent, and
	 * it keeps its value across instances of this activity.
	 */
	public static int itemIndex;
	/**
	 * Cached from visibleSpots at itemIndex and refreshed only by onCreate and updateMarkButton,
	 * so it can lag behind itemIndex until one of them runs.
	 */
	private static Spot currentItem; 
	/**
	 * Beacon position from the intent, -1 when absent; passed to every fragment and to PageC when
	 * going back.
	 */
	private int itemPos = -1;
	/**
	 * When true, back opens PageC instead of the default behavior; onBackPressed clears it before
	 * acting, so it works once.
	 */
	private boolean openPageC = false; 
	/**
	 * Consumed by the next showFragment call, which resets it, so only the fragment shown at
	 * creation receives toPano true.
	 */
	private boolean startOnPano = false;
	private ContentUpdater dirHelper;
	private SharedPreferences prefs = null;
	/**
	 * Replaced in onCreate by a copy of the stored set, so toggles edit this activity's own set,
	 * which is then written back whole.
	 */
	private Set<String> marks = new HashSet<String>();
	
	private boolean marked = false;

	View.OnClickListener tabClickListener =new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {			
			case R.id.fontText:
				selectTab(ListDataPage.this,R.id.fontText);
				showFragment(TextListFragment.newInstance());
				break;
			case R.id.PictureText:
				selectTab(ListDataPage.this,R.id.PictureText);
				showFragment(PictureListFragment.newInstance());
				break;
			case R.id.GraphicText:
				selectTab(ListDataPage.this,R.id.GraphicText);
				showFragment(ListDataMapFragment.newInstance());
				break;
			// The flag is flipped, the set edited and saved with apply, which writes
			// asynchronously; updateMarkButton then re-derives marked from the set, so the icon
			// matches what was saved.
			case R.id.mark:
				marked = !marked;
				if(marked){
					marks.add(currentItem.code);
				}else{
					marks.remove(currentItem.code);
				}
				prefs.edit().putStringSet(AppPrefs.pageCMarks, marks).apply();
				updateMarkButton();
				break;
			case R.id.MapText:
				selectTab(ListDataPage.this,R.id.MapText);
				showFragment(MapListDataFragment.newInstance());
				break;
			case R.id.PanoText:
				selectTab(ListDataPage.this,R.id.PanoText);
				showFragment(PanoFragment.newInstance());
				break;
			case R.id.hiddenlidata:
				onBackPressed();
				break;
			default:
				break;
			}		
		}
	};
	/**
	 * Works with any Context that is an Activity whose layout holds lidata_context and the five
	 * tabs. Only the beacon is passed, so the fragment gets no toPano argument.
	 * commitAllowingStateLoss lets it run after state is saved, and in that case the change can be
	 * lost on restore.
	 */
	public static void launch(Context ctx,Fragment fragment, int beacon, int tabid){
		Bundle extras = new Bundle();
		extras.putInt(AppPrefs.beacon, beacon);
		FragmentManager fm = ((Activity) ctx).getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		fragment.setArguments(extras);
		transaction.replace(R.id.lidata_context,fragment);
		transaction.commitAllowingStateLoss();
		selectTab(ctx,tabid);
	}
	/**
	 * Re-reads currentItem (and the mark icon) from itemIndex, the spot ctx shows now. It also
	 * shows or hides the pano tab as a side effect.
	 */
	public static boolean hasPanoFile(Context ctx){
		((ListDataPage) ctx).updateMarkButton();
		// The pano name comes from currentItem, which updateMarkButton has just refreshed from
		// itemIndex. It is resolved under the dirName content directory.
		String path = ctx.getString(R.string.dirName);
		ContentUpdater dirHelper = new ContentUpdater(ctx, path);
		File panoFile = dirHelper.getLocalFile(currentItem.panoName);
		boolean isExisting = panoFile.exists();
		StateTabText panoTab = (StateTabText) ((Activity)ctx).findViewById(R.id.PanoText);
		// GONE removes the tab from the layout, so it cannot be tapped when no pano file exists.
		if(isExisting)
			panoTab.setVisibility(View.VISIBLE);
		else
			panoTab.setVisibility(View.GONE);
		return isExisting;
	}

	/**
	 * Only the tab whose id equals resid is selected and the other four are cleared; an id
	 * matching none, such as R.id.mark, clears all five. Every tab view must exist in ctx's
	 * layout, whether visible or not.
	 */
	public static void selectTab(Context ctx,int resid) {
		Activity activity = (Activity)ctx;
		StateTabText tab;
		tab = (StateTabText) activity.findViewById(R.id.fontText);
		tab.setState(R.id.fontText == resid);
		tab = (StateTabText) activity.findViewById(R.id.PictureText);
		tab.setState(R.id.PictureText == resid);
		tab = (StateTabText) activity.findViewById(R.id.GraphicText);
		tab.setState(R.id.GraphicText == resid);
		tab = (StateTabText) activity.findViewById(R.id.MapText);
		tab.setState(R.id.MapText == resid);
		tab = (StateTabText) activity.findViewById(R.id.PanoText);
		tab.setState(R.id.PanoText == resid);
	}
	public void showFragment(Fragment fragment){
		Bundle extras = new Bundle();
		// Each fragment gets a fresh Bundle holding the beacon position and the pending toPano
		// flag.
		extras.putInt(AppPrefs.beacon, itemPos);
		extras.putBoolean(AppPrefs.toPano, startOnPano);
		startOnPano = false;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		fragment.setArguments(extras);
		transaction.replace(R.id.lidata_context,fragment);
		transaction.commitAllowingStateLoss();
	}
	/**
	 * Reads the static itemIndex again, so after itemIndex changes this moves currentItem to the
	 * new spot. markButton must already be bound, so this works only after onCreate has found it.
	 */
	public void updateMarkButton(){
		currentItem = GuideConfig.getInstance().visibleSpots.get(itemIndex);
		marked = marks.contains(currentItem.code);
		
		if(marked){
			markButton.setImageResource(R.mipmap.mark_1);
		}else{
			markButton.setImageResource(R.mipmap.mark_0);
		}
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
    	// Every listener sees every event in registration order, and return values are ignored, so
    	// the event always goes through normal dispatch afterwards. Listeners must not add or
    	// remove listeners inside onTouch, because the list is iterated directly.
    	for(TouchListener l : touchListeners){
    		l.onTouch(ev);
    	}
      return super.dispatchTouchEvent(ev);
    }
	@Override
	public void onBackPressed() {
		if(openPageC){
			openPageC = false;
			Intent intent = new Intent();
			intent.setClass(ListDataPage.this, PageC.class);
			// PageC receives both the beacon position and the spot index, so it can restore the
			// same place.
			intent.putExtra(AppPrefs.beacon, itemPos);
			intent.putExtra(AppPrefs.index, itemIndex);
			startActivity(intent);
			ListDataPage.this.finish();
		}else{
			super.onBackPressed();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listdatapage);

        extras = getIntent().getExtras();
        if (extras != null) {
        	// A missing index falls back to 0, the first visible spot.
        	itemIndex = extras.getInt(AppPrefs.index, 0);
            itemPos = extras.getInt(AppPrefs.beacon, -1);
            openPageC = extras.getBoolean(AppPrefs.subPage, false);
            startOnPano = extras.getBoolean(AppPrefs.toPano, false);
        }
        // Set before any view work, because updateMarkButton and the title both depend on it.
        currentItem = GuideConfig.getInstance().visibleSpots.get(itemIndex);
        dirHelper = new ContentUpdater(this, getString(R.string.dirName));
        
        titleText = (TextView) findViewById(R.id.lidata_title);
        markButton = (ImageButton) findViewById(R.id.mark);
		fontTab = (StateTabText) findViewById(R.id.fontText);
		pictureTab = (StateTabText) findViewById(R.id.PictureText);
		graphicTab = (StateTabText) findViewById(R.id.GraphicText);
		mapTab = (StateTabText) findViewById(R.id.MapText);
		// The graphic tab is hidden unless GPS is required, and the map tab is hidden when no
		// beacon id is configured.
		if(!GuideConfig.getInstance().gpsRequired)
			graphicTab.setVisibility(View.GONE);
		if(GuideConfig.getInstance().beaconId==null)
			mapTab.setVisibility(View.GONE);
		panoTab = (StateTabText) findViewById(R.id.PanoText);
		fontTab.setText(getString(R.string.TEXT));
		pictureTab.setText(getString(R.string.PICTURE));
		graphicTab.setText(getString(R.string.MAP));
		mapTab.setText(getString(R.string.LOCATION));
		panoTab.setText(getString(R.string.PANO));
		
		captionImage = (ImageView) findViewById(R.id.caption);
		backButton = (ImageView) findViewById(R.id.hiddenlidata);
		RelativeLayout admobLayout = (RelativeLayout) findViewById(R.id.admob_layout);
		AdView admobView = new AdView(this);
		
		View ad = admobView.createAdView();
		if(ad!=null)admobLayout.addView(ad);
		else admobLayout.setVisibility(View.GONE);
		admobView.loadCaption(captionImage, dirHelper);
		
		
		
		titleText.setText(currentItem.name);
		
		prefs = getApplicationContext().getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);
		// Missing preferences give an empty set, so no spot starts marked.
		marks = new HashSet<String>( prefs.getStringSet(AppPrefs.pageCMarks,new HashSet<String>()) );
		updateMarkButton();
		
		backButton.setOnClickListener(tabClickListener);
		fontTab.setOnClickListener(tabClickListener);
		pictureTab.setOnClickListener(tabClickListener);
		graphicTab.setOnClickListener(tabClickListener);
		mapTab.setOnClickListener(tabClickListener);
		panoTab.setOnClickListener(tabClickListener);
		markButton.setOnClickListener(tabClickListener);
		
		// The text tab is highlighted first; in the pano branch selectTab then clears it, so only
		// the pano tab stays selected.
		fontTab.setState(true);
		if(startOnPano){
			selectTab(this,R.id.PanoText);
			showFragment(PanoFragment.newInstance());
		}else{
			showFragment(TextListFragment.newInstance());
		}
	}
	@Override
	public void onResume(){
		super.onResume();
        // Mode 1 is the largest size, which applyTextSize applies to the tabs and the title.
        Option.applyTextSize(new Object[]{fontTab, pictureTab, graphicTab, mapTab, panoTab,titleText}, 1);
	}

}
