/*
 * Shows a chapter's text in a WebView alongside an optional narration track, with a progress bar,
 * link buttons and a text-size button. onCreateView uses the "key" argument to pick the chapter
 * and the audio file name, loads the chapter's text file into the WebView at the saved zoom, then
 * applies the auto-audio preference. togglePlay creates the MediaPlayer on first use and
 * afterwards alternates between start and pause. While audio plays, a background thread polls the
 * player every 500 ms and posts bar-width updates. The playing flag records whether audio should
 * be running, so onPause and onResume can pause and restart it.
 */
package com.mellelix.dev3.layout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.config.ChapterInfo;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;

import java.io.File;
import java.io.IOException;

public class TextAudioFragment extends Fragment
{
	/**
	 * Read for autoAudio in restorePlayState and for autoReturn when playback completes.
	 */
	private SharedPreferences preferences = null;

	Bundle arguments;
	
	private ImageView homeButton;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView playButton;
	private ImageView fontButton;
	
	private WebView webView;
	private WebSettings webSettings;
    private MediaPlayer mediaPlayer;
    private String audioFileName;
    /**
     * Stays true across onPause, so onResume knows to restart the audio.
     */
    private boolean playing = false;
    
    private RelativeLayout audioPosBackground;
    private View audioPosBar;
	/**
	 * At most one polling thread is referenced here. stopProgressUpdates interrupts it and clears
	 * the reference.
	 */
	private Thread progressThread;
	
	private ContentUpdater contentDirectory;
	
	ChapterInfo pageData;
	
	public static TextAudioFragment newInstance()
	{
		return new TextAudioFragment();
	}

	/**
	 * Steps the zoom by 30 while it is below 190 and otherwise wraps to 100, giving the cycle 100,
	 * 130, 160, 190, 100. Each new value is saved through AppPrefs.
	 */
	public void increaseTextZoom()
	{
		int currentTextZoom = webSettings.getTextZoom();
		if(currentTextZoom < 190) currentTextZoom += 30;
		else currentTextZoom = 100;		
		webSettings.setTextZoom(currentTextZoom);
		AppPrefs.setWebFont(getActivity(), currentTextZoom );
	}
	
	public void restorePlayState()
	{
		// A value of 1 starts playback at once; since no player exists yet, togglePlay takes its
		// creation branch.
		if(preferences.getInt(AppPrefs.autoAudio, 0) == 1)
		{
			togglePlay();
		} else {
			playButton.setBackgroundResource(R.drawable.kplay);
			playButton.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
	
	public void loadAudioInfo()
	{
		String dirName = getString(R.string.dirName);
		
		getActivity().getExternalFilesDir(dirName).toString();
		String key = arguments.get("key").toString();
		
		pageData = GuideConfig.getInstance().findButton(key);
		
		// "A" maps to button_a.mp3 and every other key to button_b.mp3. Both names are resolved
		// through contentDirectory when playing.
		if(key.equals("A"))
		{
			audioFileName = "button_a.mp3";
		} else 
		{
			audioFileName = "button_b.mp3";
		} 
	}

	void openUrl(int whichLink)
	{
		// Does nothing when the chapter has fewer links than the index or the link is empty.
		if(whichLink >= pageData.links.size() || pageData.links.get(whichLink).length() < 1)
		{
			return;
		}
		
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(pageData.links.get(whichLink));
		new AlertDialog.Builder(getActivity()).setView(webView).show();
	}
	
	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.homeback:
    		    getActivity().onBackPressed();
				break;
			case R.id.play:
				togglePlay();
				break;
			case R.id.prev:
				  openUrl(0);
				break;
			case R.id.next:
				  openUrl(1);
				break;
			case R.id.fontBig:
				increaseTextZoom();
			}

		}
	};

	void loadBackgrounds()
	{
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
	
	/**
	 * Clears the playing flag and stops polling. With auto-return set to 1 the screen is left;
	 * otherwise the play icon is reset and the player is kept for the next tap.
	 */
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer player)
		{
			playing = false;
			stopProgressUpdates();
			
			//Go back on completion when auto-return is on in the options menu
			if(preferences.getInt(AppPrefs.autoReturn, 0) == 1)
			{
				getActivity().onBackPressed();
			} else {
				playButton.setBackgroundResource(R.drawable.kplay);
				playButton.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	};
	
	public void togglePlay()
	{
		// An existing player that is paused or has completed is started again. After completion,
		// MediaPlayer restarts from the beginning.
		if (mediaPlayer != null && mediaPlayer.isPlaying() == false)
		{
			mediaPlayer.start();
			playButton.setBackgroundResource(R.drawable.kpause);
			playButton.setScaleType(ImageView.ScaleType.FIT_XY);
			mediaPlayer.start();
			playing = true;
			startProgressUpdates(mediaPlayer.getDuration());
		}
		else if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
        	mediaPlayer.pause();
        	playing = false;
        	stopProgressUpdates();
        	
 			playButton.setBackgroundResource(R.drawable.kplay);
 			playButton.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else {
			// With no player yet, one is created only if the audio file exists; otherwise a toast
			// reports that there is no voice. Each caught exception leaves mediaPlayer null, so
			// the next tap tries creation again.
			try
			{
				File file = contentDirectory.getLocalFile(audioFileName);
				if(file.exists())
				{
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(contentDirectory.getLocalFile(audioFileName).toString());
					mediaPlayer.prepare();
					mediaPlayer.setOnCompletionListener(completionListener);
					playButton.setBackgroundResource(R.drawable.kpause);
					playButton.setScaleType(ImageView.ScaleType.FIT_XY);
					mediaPlayer.start();
					playing = true;
					startProgressUpdates(mediaPlayer.getDuration());
				} else {
					Toast.makeText(getActivity(), getString(R.string.NO_VOICE), Toast.LENGTH_LONG).show();
				}
			} catch (IllegalArgumentException e1) {
				mediaPlayer = null;
			} catch (IllegalStateException e1) {
				mediaPlayer = null;
			} catch (IOException e1) {
				mediaPlayer = null;
			}
		}
	}

	void updateProgress(final float progress)
	{
		// Before layout the measured width is 0, and the update is skipped.
		final int width = audioPosBackground.getMeasuredWidth();
		if(width == 0){return;}
    	// Posting to the bar moves the layout change onto the UI thread, because the polling
    	// thread also calls this method.
    	audioPosBar.post(new Runnable(){
    		@Override
    		public void run()
    		{
    			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)audioPosBar.getLayoutParams();
    			// The bar width is the fraction times the background width, for example 0.25 of
    			// 400 px gives 100 px.
    			lp.width = (int)(width * progress);
    			audioPosBar.setLayoutParams(lp);
    		}
    	});
	}
	
	public void setupWebView()
	{
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setAllowFileAccess(true);
		webSettings = webView.getSettings();
		webView.loadUrl("file://" + contentDirectory.getLocalFile(pageData.textFile).toString());
		webSettings.setTextZoom(AppPrefs.getWebFont(getActivity() ));
	}
	
	//Updates the progress of the audio that's playing
	void startProgressUpdates(final int duration)
	{
		updateProgress(0.0f);
		audioPosBackground.setVisibility(View.VISIBLE);
		
		progressThread = new Thread(new Runnable(){
		    public void run() {
				// Loops until interrupted. An interrupt during sleep throws and breaks the loop,
				// as does any other exception.
				while (!Thread.currentThread().isInterrupted()) {
				    try {
				    	if(mediaPlayer != null && mediaPlayer.isPlaying())
				    	{
							// The fraction comes from the current position over the duration, for
							// example 30000 over 120000 gives 0.25.
							float progress = (float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
							updateProgress(progress);
				    	}
				        Thread.sleep(500);
				    } catch (Exception e) {
	    				break;
				    }
				}
		   }
		});
		progressThread.start();
	}
	
	void stopProgressUpdates() 
	{
		if(progressThread != null)
		{
			progressThread.interrupt();
			progressThread = null;
		}
	}
	
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
	   View v = inflater.inflate(R.layout.fragment_common_text, container, false);
	   arguments = getArguments();
	   
	   // Must run first, because setupWebView and loadBackgrounds read pageData.
	   loadAudioInfo();
	   
	   webView = (WebView) v.findViewById(R.id.Common_web);

	   homeButton = (ImageView)v.findViewById(R.id.homeback);
	   prevButton = (ImageView)v.findViewById(R.id.prev);
	   nextButton = (ImageView)v.findViewById(R.id.next);
	   playButton = (ImageView)v.findViewById(R.id.play);
	   fontButton = (ImageView)v.findViewById(R.id.fontBig);
		
		homeButton.setBackgroundResource(R.drawable.khome);
		prevButton.setBackgroundResource(R.mipmap.prev_no);
		nextButton.setBackgroundResource(R.mipmap.next_no);
		playButton.setBackgroundResource(R.drawable.kplay);
		fontButton.setBackgroundResource(R.drawable.kfont);
		
		homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
		nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
		playButton.setScaleType(ImageView.ScaleType.FIT_XY);
		fontButton.setScaleType(ImageView.ScaleType.FIT_XY);
		
		homeButton.setOnClickListener(buttonClickListener);
		prevButton.setOnClickListener(buttonClickListener);
		nextButton.setOnClickListener(buttonClickListener);
		playButton.setOnClickListener(buttonClickListener);
		fontButton.setOnClickListener(buttonClickListener);
		
		audioPosBackground = (RelativeLayout) v.findViewById(R.id.audioPosBg);
		audioPosBar = v.findViewById(R.id.audioPos);
		
		// Created before setupWebView, which resolves the text file through it.
		contentDirectory = new ContentUpdater(getActivity(),getString(R.string.dirName));
		
		setupWebView();
		
		preferences = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);
				
		loadBackgrounds();
		// Runs last, because togglePlay may use the play button, contentDirectory and the progress
		// views.
		restorePlayState();
		
		return v;
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
		}
	}
	
	@Override
    public void onPause() {
		
		super.onPause();
		// Pauses without clearing the playing flag, so onResume can resume the audio and the
		// polling.
		if(mediaPlayer != null && playing)
		{
			mediaPlayer.pause();
			stopProgressUpdates();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
        if(mediaPlayer != null && playing)
        {
        	mediaPlayer.start();
        	startProgressUpdates(mediaPlayer.getDuration());
        }
	}
}
