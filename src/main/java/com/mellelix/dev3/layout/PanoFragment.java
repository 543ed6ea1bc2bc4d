/*
 * Shows the panorama of one guide page in a VR panorama view, with page navigation, stereo and
 * fullscreen switches, and optional audio. The current page is index into GuideConfig's
 * visibleSpots list, read from and written back to ListDataPage.itemIndex so the host activity and
 * other fragments stay on the same page. Control runs from the first global layout, a button, or a
 * tap on the panorama into showPage, which clamps the index and calls loadPanorama. loadPanorama
 * either loads the bitmap or switches to the text fragment when ListDataPage.hasPanoFile reports
 * no panorama. Audio state lives in the shared MediaPlayer and the playing flag, which the
 * lifecycle callbacks and display-mode changes keep in step.
 */
package com.mellelix.dev3.layout;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;

import java.io.File;
import java.io.IOException;

/**
 * Displays a 360 panorama image with Google's VR library.
 */

public class PanoFragment extends Fragment {

    /** View to display the panorama */
    private VrPanoramaView panoView;
    private RelativeLayout contextLayout;
    private TextView titleView;
    private TextView noPanoText;
    /** MediaPlayer used to play the audio of the page */
    private MediaPlayer player;
    private ImageView iconView;

    /** The current page being shown */
    private Spot currentPage;
    /** Size of the panoramic view */
    private int panoWidth, panoHeight;

    /**
     * Options file, read here only for the autoAudio flag that starts audio when stereo mode is
     * active.
     */
    private SharedPreferences prefs = null;


    private ImageView homeButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView stereoButton;
    private ImageView fullscreenButton;

    /**
     * Maps the page's panorama and audio file names to local files under the dirName external
     * directory.
     */
    private ContentUpdater fileResolver;

    /**
     * Value passed in under AppPrefs.beacon; it is only forwarded to the text fragment when a page
     * has no panorama.
     */
    private int argIndex;
    private int index = 0;
    /**
     * Set from AppPrefs.toPano and consumed by the first successful panorama load, so later pages
     * keep whatever mode the user has chosen.
     */
    private boolean startInStereo = false;
    /**
     * Whether audio should be playing; it stays true across onPause so onResume can restart the
     * paused player.
     */
    private boolean playing = false;

    public static PanoFragment newInstance() {
        return new PanoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        argIndex = bundle.getInt(AppPrefs.beacon, -1);
        startInStereo = bundle.getBoolean(AppPrefs.toPano, false);

        View view = inflater.inflate(R.layout.fragment_pano_listdata, container, false);

        String dirName = getString(R.string.dirName);

        fileResolver = new ContentUpdater(getActivity(), dirName);
        // Makes sure the external files directory exists
        getActivity().getExternalFilesDir(dirName).toString();

        // Starts on the page the host activity last selected, so switching here from another
        // fragment keeps the same page.
        index = ListDataPage.itemIndex;

        titleView = (TextView) getActivity().findViewById(R.id.lidata_title);

        contextLayout = (RelativeLayout) view.findViewById(R.id.listdata_context);
        homeButton = (ImageView) view.findViewById(R.id.homeback);
        prevButton = (ImageView) view.findViewById(R.id.prev);
        nextButton = (ImageView) view.findViewById(R.id.next);
        stereoButton = (ImageView) view.findViewById(R.id.stereo);
        fullscreenButton = (ImageView) view.findViewById(R.id.fullscreen);

        panoView = (VrPanoramaView) view.findViewById(R.id.pano_view);
        iconView = (ImageView) view.findViewById(R.id.icon_360);
        noPanoText = (TextView) view.findViewById(R.id.no_pano);

        homeButton.setBackgroundResource(R.drawable.khome);
        prevButton.setBackgroundResource(R.drawable.kprev);
        nextButton.setBackgroundResource(R.drawable.knext);
        stereoButton.setBackgroundResource(R.drawable.kcardboard);
        fullscreenButton.setBackgroundResource(R.drawable.kpano);
        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        stereoButton.setScaleType(ImageView.ScaleType.FIT_XY);
        fullscreenButton.setScaleType(ImageView.ScaleType.FIT_XY);
        homeButton.setOnClickListener(buttonListener);
        prevButton.setOnClickListener(buttonListener);
        nextButton.setOnClickListener(buttonListener);
        stereoButton.setOnClickListener(buttonListener);
        fullscreenButton.setOnClickListener(buttonListener);

        //Gets default values from preferences file
        prefs = getActivity().getApplicationContext().
                getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);

        // Obtains the view's true size
        ViewTreeObserver vto = panoView.getViewTreeObserver();
        // The first panorama is loaded here rather than in onCreateView, once layout has given the
        // view its real size; the listener removes itself so later layouts do not reload the page.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (panoView == null) {
                    return;
                }
                panoWidth = panoView.getWidth();
                panoHeight = panoView.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    panoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    panoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Loads the first panorama image
                showPage();

            }
        });

        // One player per view, reused for every page: toggleAudio resets it before each new data
        // source, and onDestroy releases it.
        player = new MediaPlayer();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        panoView.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        panoView.pauseRendering();
        // Pauses without clearing playing, so onResume knows to restart the audio.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        panoView.resumeRendering();
        if (player != null && playing) {
            player.start();
        }
    }

    /**
     * Loads the panorama image of the current page and configures it for display.
     */

    void loadPanorama() {

        if (ListDataPage.hasPanoFile(getActivity())) {

            File file = fileResolver.getLocalFile(GuideConfig.getInstance().visibleSpots.get(index).panoName);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) { // There was a problem interpreting the image
                panoView.setVisibility(View.GONE);
                noPanoText.setText(getString(R.string.PANO_ERROR));
                noPanoText.setVisibility(View.VISIBLE);
            } else {
                noPanoText.setVisibility(View.GONE);
                panoView.setVisibility(View.VISIBLE);
                // Sets some display options
                VrPanoramaView.Options options = new VrPanoramaView.Options();
                // Loads the image as a single mono panorama, not a stereo pair.
                options.inputType = VrPanoramaView.Options.TYPE_MONO;
                panoView.loadImageFromBitmap(bitmap, options);

                if (startInStereo) {
                    panoView.setDisplayMode(VrPanoramaView.DisplayMode.FULLSCREEN_STEREO);
                    startInStereo = false; // Only after the first picture
                }
                // Set after the first stereo switch, so that switch starts no audio of its own.
                panoView.setEventListener(panoListener);
                // Starts audio playback, if option was selected
                if (panoView.getDisplayMode() == VrPanoramaView.DisplayMode.FULLSCREEN_STEREO) {
                    // Audio starts on load only when the view is already in stereo mode and
                    // autoAudio is 1; a page shown in any other mode stays silent.
                    if (prefs.getInt(AppPrefs.autoAudio, 0) == 1) {
                        toggleAudio(index);
                    }
                }
                // Shows an icon for 3 seconds to show that a panoramic image is being shown
                iconView.setVisibility(View.VISIBLE);
                // Waits off the UI thread, then hides the icon on it; returns early if the
                // fragment has been detached by then, since getActivity would be null.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            if (PanoFragment.this.getActivity() == null) {
                                return;
                            }
                            PanoFragment.this.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    iconView.setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (InterruptedException ignore) { }
                    }
                }.start();
            }
        } else {    // No 360 image, shows text instead
            // Replaces this fragment with the text view of the page, forwarding argIndex.
            ListDataPage.launch(getActivity(), TextListFragment.newInstance(), argIndex, R.id.fontText);
        }
    }

    /**
     * Starts or pauses playback of the audio for the current page.
     */
    public void toggleAudio(int i) {
        // When not playing, loads the current page's audio from scratch, so a paused track
        // restarts from the beginning rather than resuming; if the file is missing nothing plays
        // and playing stays false.
        if (!player.isPlaying()) {
            try {
                File file = fileResolver.getLocalFile(currentPage.audioFile);
                if (file.exists()) {
                    player.reset();
                    player.setDataSource(file.getAbsolutePath());
                    player.prepare();
                    player.start();
                    playing = true;
                }
            } catch (IOException e) {
                // Read or prepare failures are only logged, and playing keeps its previous value.
                Log.e(getContext().getPackageName(), e.getLocalizedMessage());
            }
        } else {
            player.pause();
            playing = false;
        }
    }

    /**
     * Listener for button pressing
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.homeback:
                    getActivity().finish();
                    break;
                case R.id.prev:
                    // prev and next may step one past either end; showPage undoes the step and
                    // shows a toast. Example: at index 0, prev makes it -1, and showPage sets it
                    // back to 0 and shows NO_PREV.
                    index--;
                    showPage();
                    break;
                case R.id.next:
                    index++;
                    showPage();
                    break;
                case R.id.stereo:
                    // Entering stereo fires onDisplayModeChanged, which may start the audio.
                    panoView.setDisplayMode(VrPanoramaView.DisplayMode.FULLSCREEN_STEREO);
                    break;
                case R.id.fullscreen:
                    panoView.setDisplayMode(VrPanoramaView.DisplayMode.FULLSCREEN_MONO);
                    break;
            }
        }
    };

    /**
     * Listener for touch events.
     */
    private VrPanoramaEventListener panoListener = new VrPanoramaEventListener() {
        @Override
        public void onClick() {
            // Stops the audio, if necessary.

            if (player.isPlaying()) {
                player.stop();
                playing = false;
            }
            // Searches for the next spot with valid panoramic image
            GuideConfig gc = GuideConfig.getInstance();
            // A tap on the panorama stops the audio and advances to the next page whose panorama
            // file exists, wrapping past the end of the list.
            int oldIndex = index;
            index++;
            // Example with three pages and oldIndex 2: index becomes 3 and wraps to 0; if pages 0
            // and 1 have no file, index reaches 2 and the loop ends without showing a new page,
            // since 2 % 3 equals oldIndex.
            do {
                if (index >= gc.visibleSpots.size()) {
                    index = 0;
                }
                File file = fileResolver.getLocalFile(GuideConfig.getInstance().visibleSpots.get(index).panoName);
                if (file.exists()) {
                    showPage();
                    break;
                }
                index++;
            }
            // Stops when no other spot has a panorama
            while (index % gc.visibleSpots.size() != oldIndex);
        }

        @Override
        public void onDisplayModeChanged(int newDisplayMode) {
            // Entering stereo may start the audio under autoAudio; switching to any other mode
            // stops any playback.
            if (newDisplayMode == VrPanoramaView.DisplayMode.FULLSCREEN_STEREO) {
                if (prefs.getInt(AppPrefs.autoAudio, 0) == 1) {
                    toggleAudio(index);
                }
            }
            else {
                if (playing) {
                    player.stop();
                    playing = false;
                }
            }
        }
    };

    // Loads the page at the current index.

    public void showPage() {
        GuideConfig gc = GuideConfig.getInstance();
        // Corrects the index by only one step, which is as far as the prev and next buttons can
        // move it out of range.
        if (index < 0) {
            index++;
            Toast.makeText(getActivity(), getString(R.string.NO_PREV), Toast.LENGTH_SHORT).show();
        } else if (index >= gc.visibleSpots.size()) {
            index--;
            Toast.makeText(getActivity(), getString(R.string.NO_NEXT), Toast.LENGTH_SHORT).show();
        }
        currentPage = gc.visibleSpots.get(index);
        // Writes the index back so the host activity and other fragments open on this same page.
        ListDataPage.itemIndex = index;

        titleView.setText(currentPage.name);

        loadPanorama();
    }
}
