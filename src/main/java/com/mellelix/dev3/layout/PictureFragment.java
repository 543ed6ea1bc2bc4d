/*
 * Shows a chapter's pictures in a swipeable pager, with a matching text page for each picture,
 * plus home, play, link and refit buttons. onCreateView wires the buttons, restores the auto-play
 * preference and binds the chapter chosen by the "key" argument. It then waits for the first
 * global layout so that setupPager can size the adapter to the pager's measured width and height.
 * Touches come in through a listener registered with the host activity and pass through a
 * GestureDetector back into this fragment, which hands down and scroll gestures to the current
 * page. Page scrolling keeps the text flipper's displayed child in step with the pager position.
 */
package com.mellelix.dev3.layout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.Option;
import com.mellelix.dev3.PageA;
import com.mellelix.dev3.PageB;
import com.mellelix.dev3.PageItem;
import com.mellelix.dev3.config.ChapterInfo;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PictureFragment extends Fragment implements GestureDetector.OnGestureListener, androidx.viewpager.widget.ViewPager.OnPageChangeListener {
	
	/**
	 * Opened from the options file in onCreateView just before restorePlayState, which reads it;
	 * any earlier call would meet null.
	 */
	private SharedPreferences preferences = null;

	String externalDir;
	
	private ImageView homeButton;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView playButton;
	private ImageView fitButton;
	/**
	 * Supplies auto-play, the flip interval and the page views that gestures are forwarded to.
	 */
	private CustomViewPager pictureViewPager;
	private ViewFlipper textFlipper;
	
	private PictureAdapter pictureAdapter;
	
	/**
	 * Holds the "key" argument, which picks the chapter and decides whether the activity is
	 * treated as PageA or PageB.
	 */
	Bundle arguments;
	GestureDetector gestureDetector;
	PageA.TouchListener touchListenerA;
	PageB.TouchListener touchListenerB;
	
	private ContentUpdater contentDirectory;
	
	/**
	 * Null when findButton has no match for the key; bindPageData then returns before registering
	 * any touch listener.
	 */
	ChapterInfo pageData;
	
    public static PictureFragment newInstance()
    {
        return new PictureFragment();
    }

    // Keeps the text flipper on the same page as the picture pager
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)                
    {
        // Flipper children line up with pager positions because setupPager adds one text view per
        // text file, in order, so the visible text follows the page the pager reports.
        textFlipper.setDisplayedChild(position);
    }
    
    @Override
    public void onPageSelected(int position){}

    //These necessary to implement the interface, but we are not 
    //interested in the state changes that they represent
	@Override
	public void onPageScrollStateChanged(int state){}
	@Override
	public boolean onDown(MotionEvent evt)
	{
		// The current page is found by the view whose tag equals the pager's current index.
		// Returning false reports the down event as unconsumed to the caller of onTouchEvent.
		PageItem photoView = (PageItem)pictureViewPager.findViewWithTag(pictureViewPager.getCurrentItem());
		if(photoView != null){photoView.handleTouchDown();}
		return false;
	}
	@Override
	public void onLongPress(MotionEvent evt){}
	@Override
	public boolean onSingleTapUp(MotionEvent evt){return false;}
	@Override
	public void onShowPress(MotionEvent evt){}
    
	public void restorePlayState()
	{
		// Only the value 1 starts auto-play. Any other value, including the default 0 when the
		// preference is unset, leaves the play button with its layout icon.
		int pictureShowOption = preferences.getInt(AppPrefs.autoPlayPicture, 0);
		if(pictureShowOption == 1)
		{
			playButton.setBackgroundResource(R.mipmap.photoplay_1);
			playButton.setScaleType(ImageView.ScaleType.FIT_XY);
			pictureViewPager.startAutoPlay();
		}
	}
	
	public void bindPageData()
	{
		// The "key" argument must be present, because toString is called on it directly.
		String key = arguments.get("key").toString();

		pageData = GuideConfig.getInstance().findButton(key);
		if(pageData == null){return;}
		
		// Only "A" registers with PageA. Every other key casts the activity to PageB, so the host
		// must match the key.
		if(key.equals("A"))
		{
			touchListenerA = new PageA.TouchListener() {
				@Override
				public boolean onTouch(MotionEvent evt) {
					return gestureDetector.onTouchEvent(evt);
				}
			};
			((PageA)getActivity()).addTouchListener(touchListenerA);
		} else {
			touchListenerB = new PageB.TouchListener() {
				@Override
				public boolean onTouch(MotionEvent evt) {
					return gestureDetector.onTouchEvent(evt);
				}
			};
			((PageB)getActivity()).addTouchListener(touchListenerB);
		}
	}
	
	public void togglePlay()
	{
		// Flips the pager's current auto-play state and swaps the play icon to match.
		if(pictureViewPager.isAutoPlaying())
		{
			playButton.setBackgroundResource(R.mipmap.photoplay_0);
			playButton.setScaleType(ImageView.ScaleType.FIT_XY);
			pictureViewPager.stopAutoPlay();
		} else {
			playButton.setBackgroundResource(R.mipmap.photoplay_1);
			playButton.setScaleType(ImageView.ScaleType.FIT_XY);
			pictureViewPager.startAutoPlay();
		}
	}
	
    View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.homeback:
				// Clears both the picture and text views before leaving the screen.
				pictureViewPager.removeAllViews();
				textFlipper.removeAllViews();
				getActivity().onBackPressed();
				break;
			case R.id.play:
				togglePlay();
				break;
			case R.id.prev:
				// Link index 0 belongs to the prev button and index 1 to the next button.
				openUrl(0);
				break;
			case R.id.next:
				openUrl(1);
				break;
			case R.id.fit:
				// Rebuilds the adapter so pictures are sized to the pager's current dimensions.
				refresh();
				break;
			}
		}
	};
	
	void openUrl(int whichLink)
	{
		
		// Does nothing when the chapter has fewer links than the index or the link is an empty
		// string.
		if(whichLink >= pageData.links.size() || pageData.links.get(whichLink).length() < 1)
		{
			return;
		}
		
		// Each tap builds a new WebView, loads the link with JavaScript and file access enabled,
		// and shows it in a dialog.
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(pageData.links.get(whichLink));
		new AlertDialog.Builder(getActivity()).setView(webView).show();
	}
    
    /**
     * Reads the text file for this index line by line and joins the lines with "\n" without a
     * trailing newline, so lines "a" and "b" become "a\nb". If the file is missing or reading
     * fails, an unstyled empty TextView is still returned, which keeps flipper indices aligned
     * with pictures.
     */
    public View buildTextView(int chapterIndex)
    {    
        TextView tView = new TextView(getActivity());
        tView.setTextColor(getResources().getColor(R.color.black));
		
		try 
		{
			File file = contentDirectory.getLocalFile(pageData.textFiles.get(chapterIndex));
			if(file.exists())
			{
				FileInputStream fIn = new FileInputStream(contentDirectory.getLocalFile(pageData.textFiles.get(chapterIndex)));
				BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
				String aDataRow = myReader.readLine();
				String aBuffer = "";
				
				while (aDataRow != null){
					aBuffer += aDataRow;
					aDataRow = myReader.readLine();
					if (aDataRow != null){aBuffer += "\n";}
				}
				myReader.close();
				
				Option.applyTextSize(new Object[]{tView}, 2);
				tView.setBackgroundResource(R.color.gray);
				tView.getBackground().setAlpha(100);
				tView.setText(aBuffer);
			}
			
		} catch (IOException e){}
		
		return tView;
    }
        
    void loadBackgrounds()
    {
		// When no images are configured, a button keeps its default prev_no or next_no background.
		String[] prevImg = pageData.getButtonImages(0);
		if(prevImg != null)
		{
			prevButton.setBackground(MelleLixApp.createStateIcon(contentDirectory,prevImg));
		}
		
		String[] nextImg = pageData.getButtonImages(1);
		if(nextImg != null)
		{
			nextButton.setBackground(MelleLixApp.createStateIcon(contentDirectory,nextImg));
		}
    }
    
    public void refresh()
    {
		pictureViewPager.removeAllViews();
		setupPager();
    }
    
    
    public void configureFlipper()
    {
    	pictureViewPager.setFlipInterval(3000L);
    }

    public void setupPager()
    {
    	
		// Detaches the old adapter before the new one is built.
		pictureViewPager.setAdapter(null);

		// The pager's width and height are zero until layout has run, which is why onCreateView
		// defers this call to a global layout listener.
		pictureAdapter = new PictureAdapter(getActivity(),pageData.pictures,contentDirectory,pictureViewPager.getWidth(),pictureViewPager.getHeight());
		
		pictureViewPager.setAdapter(pictureAdapter);
			
	    for(int i = 0; i < pageData.textFiles.size(); i++)
	    {
	       textFlipper.addView(buildTextView(i));
	    }
			
		configureFlipper();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_common_picture, container, false);
		
		arguments = getArguments();
		
		String dirName = getString(R.string.dirName);

		contentDirectory = new ContentUpdater(getActivity(),dirName);
		
		// This fragment is the gesture listener, so the detector calls back into onDown, onScroll
		// and onFling below.
		gestureDetector = new GestureDetector(this);
		
		externalDir = getActivity().getExternalFilesDir(dirName).toString();
		
		homeButton = (ImageView) v.findViewById(R.id.homeback);
		prevButton = (ImageView)v.findViewById(R.id.prev);
		nextButton = (ImageView)v.findViewById(R.id.next);
		playButton = (ImageView)v.findViewById(R.id.play);
		fitButton = (ImageView)v.findViewById(R.id.fit);
		pictureViewPager = (CustomViewPager)v.findViewById(R.id.pictureFlipper);
		// Registers this fragment for onPageScrolled, which drives the text flipper.
		pictureViewPager.addOnPageChangeListener(this);
		textFlipper = (ViewFlipper)v.findViewById(R.id.textFlipper);
		
		homeButton.setBackgroundResource(R.drawable.khome);
		prevButton.setBackgroundResource(R.mipmap.prev_no);
		nextButton.setBackgroundResource(R.mipmap.next_no);
		playButton.setBackgroundResource(R.drawable.photoplay);
		fitButton.setBackgroundResource(R.drawable.kfit);
		
		homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
		nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
		playButton.setScaleType(ImageView.ScaleType.FIT_XY);
		fitButton.setScaleType(ImageView.ScaleType.FIT_XY);
		
		homeButton.setOnClickListener(buttonListener);
		prevButton.setOnClickListener(buttonListener);
		nextButton.setOnClickListener(buttonListener);
		playButton.setOnClickListener(buttonListener);
		fitButton.setOnClickListener(buttonListener);
        
		preferences = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);

		// bindPageData must run before loadBackgrounds, because loadBackgrounds reads pageData.
		restorePlayState();
		bindPageData();
		loadBackgrounds();
		// Runs once, after the first layout pass has given the pager its real size, and then
		// builds the pager.
		pictureViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            // Remove the listener so it is only called once
	        	if(pictureViewPager == null){return;}
	        	
	        	// Newer API levels use removeOnGlobalLayoutListener; older ones only have the
	        	// deprecated removeGlobalOnLayoutListener.
	        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	        	{
	                pictureViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            } else {
	                // Calling the deprecated method on older API levels
	            	pictureViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            }
	            setupPager();
	        }
	    });
        return v;
    }
	
    @Override
    public void onDestroy() 
    {    	
    	super.onDestroy();
    	// Unregisters the listener that bindPageData added, using the same key test to pick the
    	// activity type.
    	if(arguments.get("key").equals("A"))
    	{
    		((PageA)getActivity()).removeTouchListener(touchListenerA);
    	} else {
    		((PageB)getActivity()).removeTouchListener(touchListenerB);
    	}
    }
    
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		PageItem photoView = (PageItem)pictureViewPager.findViewWithTag(pictureViewPager.getCurrentItem());
		// A fling is treated as a scroll only while the current page is zoomed (scale not 1), with
		// the velocities passed on as distances. At scale 1 it returns false, leaving the fling to
		// the pager.
		if(photoView != null && e1 != null && e2 != null && photoView.getScale() != 1)
		{
			return onScroll(e1, e2, velocityX, velocityY);
		}
		return false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        
		// Marks the current page as scrolling and refreshes it. Returns true whether or not a page
		// was found.
		PageItem photoView = (PageItem)pictureViewPager.findViewWithTag(pictureViewPager.getCurrentItem());
        if(photoView != null){photoView.setScrolling(true).refresh();}
    	       	
        return true;
    }

}
