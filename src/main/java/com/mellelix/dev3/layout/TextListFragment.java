/*
 * Shows the current spot's local HTML content in a WebView, with a title, optional audio
 * narration, a progress bar and a text zoom button. loadCurrentItem clamps the shared index,
 * creates a new MediaPlayer, loads the page, applies the saved zoom and shows the audio bar only
 * if an audio file exists. Prev and next release the old player and reset playbackSeq before
 * loading, then call autoPlay. A background thread polls the player about every 500 ms and sizes
 * the progress bar through a posted update. onPause and onResume pause and restart audio based on
 * the playing flag.
 */
package com.mellelix.dev3.layout;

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
import android.widget.TextView;
import android.widget.Toast;

import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;

import java.io.File;
import java.io.IOException;

public class TextListFragment	extends Fragment {

    private WebView webView;
    private TextView titleView;
    private ImageView homeButton, prevButton, nextButton, playButton, fontButton;
    private RelativeLayout audioBar;
    /**
     * Its width is set as a fraction of audioBar's measured width to show playback position.
     */
    private View audioPosition;

    /**
     * Assigned in configureWebView, which must run before loadCurrentItem because that method sets
     * the text zoom through it.
     */
    private WebSettings webSettings;

    private int currentIndex = 0;
    private SharedPreferences prefs = null;

    // Storage
    private ContentUpdater storage;


    private Spot currentItem;


    // Audio playback
    private MediaPlayer mediaPlayer;
    /**
     * Records that audio should be running, so onResume can restart after onPause; the player's
     * own isPlaying is false once it is paused.
     */
    private boolean playing = false;
    /**
     * Shared across instances. 0 means the current player has no data source yet; pausing or
     * finishing increments it so the next play starts without setting the source and preparing
     * again. Reset to 0 whenever the player is released.
     */
    static int playbackSeq = 0;

    /**
     * At most one polling thread is kept, because startProgressThread stops the previous one
     * first.
     */
    private Thread progressThread;


    public static TextListFragment newInstance() {
        return new TextListFragment();
    }

    public TextListFragment() {
        // Required empty public constructor
    }

    /**
     * Steps by 30 until the zoom reaches at least 190, then wraps to 100: from 100 it goes 130,
     * 160, 190, then 100. The value is saved so that loadCurrentItem reapplies it to later spots.
     */
    public void increaseTextZoom() {
        int size = webSettings.getTextZoom();
        if (size < 190)		size = size + 30;
        else				size = 100;
        webSettings.setTextZoom(size);
        AppPrefs.setWebFont(getActivity(), size);
    }

    public void autoPlay() {
        // Reads prefs, so it must only run after onCreateView has assigned them.
        if (prefs.getInt(AppPrefs.autoAudio, 0) == 1) {
            togglePlay(currentIndex);
        }
        else {
            playButton.setBackgroundResource(R.drawable.kplay);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public void togglePlay(int index) {

        // If the audio file is missing, only a toast is shown. Illegal argument or state failures
        // are caught without changing the button or the flag.
        if (!mediaPlayer.isPlaying()) {
            try {
                File file = storage.getLocalFile(currentItem.audioFile);
                if (file.exists()) {
                    // For example, the first play with playbackSeq at 0 sets the source and
                    // prepares; a pause raises it to 1, so the next play skips straight to start
                    // and resumes from the paused position.
                    if (playbackSeq == 0) {
                        mediaPlayer.setDataSource(file.getAbsolutePath());
                        mediaPlayer.setOnCompletionListener(completionListener);
                        mediaPlayer.prepare();
                    }
                    playButton.setBackgroundResource(R.drawable.kpause);
                    playButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    mediaPlayer.start();
                    playing = true;

                    startProgressThread(mediaPlayer.getDuration());
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.NO_VOICE), Toast.LENGTH_LONG).show();
                }
            }
            catch (IllegalArgumentException e) {}
            catch (IllegalStateException e) {}
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // Raised so the next play resumes the already prepared player instead of setting its
            // source again.
            playbackSeq++;
            mediaPlayer.pause();
            playing = false;
            stopProgressThread();
            playButton.setBackgroundResource(R.drawable.kplay);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            playing = false;
            // The player keeps its data source, so the next play only starts it again.
            playbackSeq++;

            // When the autoReturn preference is 1, finishing playback triggers the activity's back
            // handling instead of restoring the play icon.
            if (prefs.getInt(AppPrefs.autoReturn, 0) == 1) {
                getActivity().onBackPressed();
            }
            else {
                playButton.setBackgroundResource(R.drawable.kplay);
                playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    };

    void setAudioProgress(final float progress) {
        // Returns early while the bar is unmeasured, for example before the first layout, so early
        // calls with 0 change nothing.
        final int width = audioBar.getMeasuredWidth();
        if (width == 0) return;

        // The polling thread calls this method, so the layout change is posted to run on the
        // view's UI thread. For example, a width of 400 and progress 0.25 gives a width of 100
        // pixels.
        audioPosition.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)audioPosition.getLayoutParams();
                params.width = (int)(width * progress);
                audioPosition.setLayoutParams(params);
            }
        });
    }

    public void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAllowFileAccess(true);
        webSettings = webView.getSettings();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_text_listdata, container, false);

        storage = new ContentUpdater(getActivity(), getString(R.string.dirName));

        currentIndex = ListDataPage.itemIndex;

        //  제목부분에 표시되는 텍스트뷰 초기화
        titleView = (TextView)(getActivity().findViewById(R.id.lidata_title));

        //  버튼 초기화
        homeButton = (ImageView)(rootView.findViewById(R.id.homeback));
        prevButton = (ImageView)(rootView.findViewById(R.id.prev));
        nextButton = (ImageView)(rootView.findViewById(R.id.next));
        playButton = (ImageView)(rootView.findViewById(R.id.play));
        fontButton = (ImageView)(rootView.findViewById(R.id.fontBig));

        //  웹뷰초기화
        webView = (WebView) rootView.findViewById(R.id.web_context);

        homeButton.setBackgroundResource(R.drawable.khome);
        prevButton.setBackgroundResource(R.drawable.kprev);
        nextButton.setBackgroundResource(R.drawable.knext);
        playButton.setBackgroundResource(R.drawable.kplay);
        fontButton.setBackgroundResource(R.drawable.kfont);

        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        fontButton.setScaleType(ImageView.ScaleType.FIT_XY);

        audioBar = (RelativeLayout) rootView.findViewById(R.id.audioPosBg);
        audioPosition = rootView.findViewById(R.id.audioPos);

        // configureWebView must come before loadCurrentItem, which uses webSettings; prefs are
        // assigned after loading but before autoPlay, which reads them.
        configureWebView();

        loadCurrentItem();

        Context context = getActivity().getApplicationContext();
        prefs = context.getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);

        autoPlay();

        homeButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        fontButton.setOnClickListener(clickListener);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared counter so the next player's first play sets its data source again.
        mediaPlayer.release();
        playbackSeq = 0;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The playing flag is left true, so onResume knows to start the player again.
        if (playing) {
            mediaPlayer.pause();
            stopProgressThread();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playing) {
            mediaPlayer.start();
            startProgressThread(mediaPlayer.getDuration());
        }
    }


    void startProgressThread(final int duration) {

        // Stops any earlier poller, resets the bar to zero and makes it visible before starting a
        // new thread.
        stopProgressThread();
        setAudioProgress(0.0f);
        audioBar.setVisibility(View.VISIBLE);

        progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Interrupting during sleep throws and breaks the loop; any other exception
                    // ends polling the same way. For example, position 30000 of 120000 gives
                    // progress 0.25.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                setAudioProgress((float)(mediaPlayer.getCurrentPosition()) / (float)(mediaPlayer.getDuration()));
                            }
                            Thread.sleep(500);
                        } catch (Exception e) {
                            break;
                        }
                    }
                    return;
                }
        });

        progressThread.start();
    }


    /**
     * Interrupts the thread and drops the reference without waiting for it to end.
     */
    void stopProgressThread() {
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    /**
     * 게시물 리스트 이전 게시물 또는 다음 게시물을 보여주는 함수
     */
    public void loadCurrentItem() {
        // Zoom is reset to 100 first; the saved zoom is applied after the new page URL is loaded.
        webSettings.setTextZoom(100);

        // A new player is created for every spot. Prev and next release the previous one before
        // calling here, while the first call from onCreateView has none to release.
        mediaPlayer = new MediaPlayer();
        playing = false;

        GuideConfig config = GuideConfig.getInstance();

        // Clamps by one step, so a prev at the first spot or a next at the last shows a toast and
        // reloads the same spot.
        if (currentIndex < 0) {
            currentIndex++;
            Toast.makeText(getActivity(), getString(R.string.NO_PREV), Toast.LENGTH_SHORT).show();
        }
        else if (currentIndex >= config.visibleSpots.size()) {
            currentIndex--;
            Toast.makeText(getActivity(), getString(R.string.NO_NEXT), Toast.LENGTH_SHORT).show();
        }
        // Shared so the activity and the picture view open on the same spot.
        ListDataPage.itemIndex = currentIndex;
        currentItem = config.visibleSpots.get(currentIndex);

        ((ListDataPage)getActivity()).updateMarkButton();

        titleView.setText(currentItem.name);

        // Builds a file URL from the local file's path for the spot's content file.
        webView.loadUrl("file://" + storage.getLocalFile(currentItem.contentFile));
        webSettings.setTextZoom(AppPrefs.getWebFont(getActivity()));

        updateAudioBarVisibility();

        ListDataPage.hasPanoFile(getActivity());
    }


    private void updateAudioBarVisibility() {
        // The bar is shown only when the spot has a local audio file; otherwise it stays in the
        // layout but is hidden.
        if (storage.getLocalFile(currentItem.audioFile).exists()) {
            audioBar.setVisibility(View.VISIBLE);
            setAudioProgress(0.0f);
        }
        else
            audioBar.setVisibility(View.INVISIBLE);
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.homeback:
                    getActivity().finish();
                    break;
                case R.id.prev:
                    // The counter is reset and the player released before loadCurrentItem creates
                    // a new one, so the new player's first play sets its source and prepares it.
                    playbackSeq = 0;
                    mediaPlayer.release();

                    currentIndex--;
                    loadCurrentItem();
                    autoPlay();
                    break;
                case R.id.next:
                    playbackSeq = 0;
                    mediaPlayer.release();
                    
                    currentIndex++;
                    loadCurrentItem();
                    autoPlay();
                    break;
                case R.id.play:
                    togglePlay(currentIndex);
                    break;
                case R.id.fontBig:
                    increaseTextZoom();
                    break;
            }
        }
    };
}
