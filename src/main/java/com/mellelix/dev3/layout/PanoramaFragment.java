/*
 * Shows a 360-degree panorama for the place named by the "key" argument, with home, link, stereo
 * and fullscreen buttons, and plays a sound clip in stereo mode when the auto-audio preference is
 * non-zero. onCreateView wires the views, looks up the place through GuideConfig and styles the
 * link buttons. It then waits for the first global layout before decoding the panorama file and
 * loading it into the VrPanoramaView. Entering stereo display mode starts sound through initSound
 * and togglePlayback, and any other mode stops and releases the player. The player and the playing
 * flag are shared by the panorama listener, togglePlayback and the lifecycle methods, which pause
 * and resume both rendering and playback.
 */
package com.mellelix.dev3.layout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.config.ChapterInfo;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;

import java.io.File;
import java.io.IOException;

public class PanoramaFragment extends Fragment {
	/**
	 * Resolves content file names to local files; it is created in onCreateView, so every method
	 * that reads files needs onCreateView to have run.
	 */
	private ContentUpdater storage;

	private VrPanoramaView panoView;

	Bundle arguments;
	String dirPath;
	ChapterInfo place;

	private ImageView homeButton, prevButton, nextButton,  stereoButton, fullscreenButton, icon360View;
	private MediaPlayer player;
	private String soundFile;
	private SharedPreferences 	prefs = null;
	/**
	 * True while sound should be running; onPause leaves it set so onResume can restart a paused
	 * player.
	 */
	private boolean		playing = false;
	
	/**
	 * Returns without sound when the autoAudio preference is 0, which is also the default when it
	 * is unset. Key "A" selects button_a.mp3 and every other key selects button_b.mp3;
	 * togglePlayback then starts, pauses or creates the player depending on its state.
	 */
	private void initSound(){
		int autoPlay = prefs.getInt(AppPrefs.autoAudio, 0);
		if ( autoPlay == 0)
			return;

		String key = arguments.get("key").toString();
		place = GuideConfig.getInstance().findButton(key);
		if (key.equals("A")){
			soundFile =  "button_a.mp3"; 
		}
		else 
			soundFile =  "button_b.mp3";
		
		togglePlayback();
	}
		
	public static PanoramaFragment newInstance () {
		return new PanoramaFragment();
	}

	public PanoramaFragment() {
		// Empty constructor required for fragment subclasses
	}

	public void loadPlace() {
		// look up the place for the button key
		String key = arguments.get("key").toString();
		place = GuideConfig.getInstance().findButton(key);
	}
	
	/**
	 * Side 0 belongs to prev and side 1 to next. Nothing happens when the place has too few links
	 * (for example, side 1 with one link) or the link is empty; otherwise the URL opens in a
	 * WebView inside a dialog with JavaScript and file access enabled.
	 */
	void openLink(int side) {
		if (side < place.links.size() 
			&& place.links.get(side).length() > 0) {
			WebView wv = new WebView(getActivity());
			 wv.getSettings().setJavaScriptEnabled(true);
			 wv.getSettings().setAllowFileAccess(true);
			 wv.loadUrl(place.links.get(side));
			 new AlertDialog.Builder(getActivity()).setView(wv).show();
		}
	}

	/**
	 * Index 0 styles prev and index 1 styles next; a null icon set keeps the prev_no/next_no
	 * defaults set in onCreateView.
	 */
	void loadButtonImages() {
		String[] icons;
		if ((icons = place.getButtonImages(0)) != null){
				 prevButton.setBackground(
						 MelleLixApp.createStateIcon(storage, icons));
		}
		if ((icons = place.getButtonImages(1)) != null){
			 nextButton.setBackground(
					 MelleLixApp.createStateIcon(storage, icons));
		}
	}
	
	// Actually load the panorama image into the view
	void showPanorama() {
		// Looks the place up again from the key instead of reading the place field.
		String key = arguments.get("key").toString();
		ChapterInfo shownPlace = GuideConfig.getInstance().findButton(key);
		File f = 
				storage.getLocalFile(shownPlace.panoFile);
		// When the file is missing or cannot be decoded, no image is loaded and no event listener
		// is attached, so panorama clicks and mode changes are not handled.
		if (f.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (bm != null) {
				 VrPanoramaView.Options options = new VrPanoramaView.Options();
				 options.inputType = VrPanoramaView.Options.TYPE_MONO;
				 panoView.loadImageFromBitmap(bm, options);			
				 panoView.setEventListener(panoListener);
				 icon360View.setVisibility(View.VISIBLE);
				 // hide the 360 icon again after three seconds
				 new Thread() {
					 public void run() {
						 try {
							 Thread.sleep(3000);
							 if ( PanoramaFragment.this.getActivity() != null)
								 PanoramaFragment.this.getActivity().runOnUiThread(
										 new Runnable() {
											 public void run() {
												 icon360View.setVisibility(View.INVISIBLE);
											 }
									 });
							 
						 } catch (InterruptedException e) {
								// do nothing
						 }
					 }
				 }.start();
				 
			}
		}
	}
	
	View.OnClickListener buttonListener = 
			new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.homeback: // home button
				getActivity().onBackPressed();
				break;
			case R.id.prev:
				openLink(0);
				break;
			case R.id.next:
				openLink(1);
				break;						
			case R.id.stereo:
				// onDisplayModeChanged treats this mode as stereo and uses it to start sound.
				panoView.setDisplayMode(VrPanoramaView.DisplayMode.FULLSCREEN_STEREO);
				break;
			case R.id.fullscreen:
				panoView.setDisplayMode(VrPanoramaView.DisplayMode.FULLSCREEN_MONO);
				break;			
			}			
		}
	};
	
	/**
	 * A tap on the panorama stops any sound, detaches the listener, shuts the view down and
	 * finishes the activity with result code 0xeeee.
	 */
	private VrPanoramaEventListener panoListener = new VrPanoramaEventListener() {
		@Override		
		public void onClick(){
			if (playing) {
				player.stop();
				playing = false;
			}
			panoView.setEventListener(null);
			panoView.pauseRendering();
			panoView.shutdown();
			getActivity().setResult(0xeeee);
			getActivity().finish();
		}
		
		@Override
		public void onDisplayModeChanged(int mode) {
			if (mode == VrPanoramaView.DisplayMode.FULLSCREEN_STEREO)
				initSound();
			else if (playing) {
				player.stop();
				// A stopped player does not start again: togglePlayback makes a new one.
				player.release();
				player = null;
				playing = false;
			}

		}
		
	};
	
	/**
	 * Handles three states: an existing player that is not playing is started, a playing one is
	 * paused, and a null player is created from soundFile. Creation returns early, leaving player
	 * null and playing false, when the local sound file does not exist; prepare runs synchronously
	 * before start.
	 */
	public void togglePlayback () {
		if (player != null && !player.isPlaying()) {
			player.start();
			playing = true;
		} else if (player != null && player.isPlaying()) {
			player.pause();
			playing = false;
		} else  // the player doesn't exist yet
			try {
				if (!storage.getLocalFile(soundFile).exists())
					return;
				player = new MediaPlayer();
				player.setDataSource(
						storage.getLocalFile(soundFile).toString());
				player.prepare();
				player.start();
				playing = true;
			} catch (java.io.IOException ex) {
				// The package name serves as the log tag.
				Log.e( getActivity().getPackageName(), 
						ex.getLocalizedMessage());

			}                           

	}
	
	// Loads the panorama once the view has been laid out.
	void onLayoutReady() {
	      // Runs once, from the global layout listener registered in onCreateView.
	      showPanorama();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_common_pano, container, false);

		// The arguments must hold a "key" entry; loadPlace and showPanorama both read it.
		arguments = getArguments();
		
        String dirName = getString(R.string.dirName);
		storage = new ContentUpdater(getActivity(), dirName);
		dirPath = getActivity().getExternalFilesDir(dirName).toString();
		panoView = (VrPanoramaView) rootView.findViewById(R.id.pano_view);
	
		homeButton = (ImageView) rootView.findViewById(R.id.homeback);
		prevButton = (ImageView) rootView.findViewById(R.id.prev);		
		nextButton = (ImageView) rootView.findViewById(R.id.next);		
		stereoButton = (ImageView) rootView.findViewById(R.id.stereo);
		fullscreenButton = (ImageView) rootView.findViewById(R.id.fullscreen);		
		icon360View = (ImageView) rootView.findViewById(R.id.icon_360);

		homeButton.setBackgroundResource(R.drawable.khome);
		prevButton.setBackgroundResource(R.mipmap.prev_no);	
		nextButton.setBackgroundResource(R.mipmap.next_no);	
		stereoButton.setBackgroundResource(R.drawable.kcardboard);	
		fullscreenButton.setBackgroundResource(R.drawable.kpano);	

		homeButton.setScaleType(ScaleType.FIT_XY);			
		prevButton.setScaleType(ScaleType.FIT_XY);			
		nextButton.setScaleType(ScaleType.FIT_XY);			
		stereoButton.setScaleType(ScaleType.FIT_XY);			
		fullscreenButton.setScaleType(ScaleType.FIT_XY);			

		homeButton.setOnClickListener(buttonListener);
		prevButton.setOnClickListener(buttonListener);
		nextButton.setOnClickListener(buttonListener);
		stereoButton.setOnClickListener(buttonListener);
		fullscreenButton.setOnClickListener(buttonListener);		
        
		// prefs must be set here before stereo mode can call initSound.
		prefs = getActivity().getApplicationContext().getSharedPreferences(
				getString(R.string.optionFileName), Context.MODE_PRIVATE);

		// loadPlace must come first because loadButtonImages reads the place field.
		loadPlace();		
		loadButtonImages();
		
        // The listener removes itself on its first call so showPanorama runs only once. From Jelly
        // Bean on, removeOnGlobalLayoutListener is used; older versions use the deprecated
        // removeGlobalOnLayoutListener.
        panoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @SuppressWarnings("deprecation")
          @Override
          public void onGlobalLayout() {
            if (panoView == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              panoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
              panoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            onLayoutReady();
          }
        });               
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		panoView.pauseRendering();
		panoView.shutdown();
		if (player != null)
			player.release();
	}
	
	/**
	 * The player is paused but playing stays true, so onResume starts it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
			panoView.pauseRendering();
			if (player != null && player.isPlaying())
				player.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		panoView.resumeRendering();
		if (player != null && playing)
			player.start();

	}

}
