package com.mellelix.dev3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.BeaconPacket;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.LocationPermissions;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Home menu. It shows the downloaded site and its buttons, and marks a spot as near from GPS
 * polling or BLE beacon sightings, both reported through handler.
 */
public class MainActivity extends AppCompatActivity {

    private ImageView homeImage;        // home image....

    private ImageView buttonA;
    private ImageView buttonB;
    private ImageView buttonC;
    private ImageView buttonD;
    private ImageView optionButton;

    private Button statusButton;

    Animation fadeAnimation;                            // animation on the near-by text....
    private ImageView nearButton;                       // button to go to nearby proposal...
    private SharedPreferences prefs = null;             // settings from other components...
    private ImageView nearbyIcon;                       // "near-by" icon that shows signal source...
    private TextView nearbyText;                        // placard text to display when site is near...
    /**
     * Zero means the next nearby display plays the sound. playNotification raises it, and the
     * polling threads reset it to 0 only when a different spot becomes nearest.
     */
    static int notifyCount;                             // counter to avoid too many rings and vibrations

    private boolean skipScanning;

    int lastNearIndex = -1;         // what site we alerted people to...
                                    //      **ensures only one alert per site

    boolean autoOpenEnabled = false;    // whether to auto-open proposal, from option setting...
    boolean vibrateEnabled = false;     // whether vibration responds to being "near", from option setting...
    boolean gpsWarningIgnored = false;  // whether we are ignoring warnings about GPS enabled
    int nearestIndex = -1;              // what site we are currently near...
                                        //      (may not cause changes to the display....)
    private MessageDialog messageDialog;               // displays if notes can't be found...
    private Dialog statusDialog;
    private NoticeDialog noticeDialog = null;

    // Manager for updating CSV notes as necessary...
    private ContentUpdater appStorage;
    private int dialogWidth;
    private int dialogHeight;
    // Text views and progress section of the status dialog...
    private TextView updateTitle;
    private TextView updateText;
    private TextView processText;
    private TextView updateMessage;

    private Context appContext;

    Date lastBackPress = new Date();    // When user last pressed "Back" button...
    private UpdateCheckTask csvTask;    // Downloads CSV and updates content
    private boolean storageAsked = false;   // storage access is requested once per activity
    private LocationPollThread locationThread;                           // Thread for polling/detecting GPS location
    BeaconExpiryThread expiryThread = null;
    /**
     * Spot index found by beacon, or -1. It is passed as the beacon extra to opened pages.
     */
    int currentIndex = -1;
    boolean bluetoothWarningIgnored = false;
    /**
     * Spot last opened from the nearby text or by auto-open. It stops the blink and auto-open from
     * repeating for the same spot.
     */
    int shownIndex = -1;
    /**
     * Keyed by spot index. It is written by scanCallback and pruned by BeaconExpiryThread, so it
     * is a concurrent map.
     */
    Map<Integer,BeaconSighting> sightings = new ConcurrentHashMap<>();

    MediaPlayer mediaPlayer;

    String dirName;

    /**
     * One beacon reading for a spot. seenAt drives the 5000 ms expiry.
     */
    class BeaconSighting {
        public BeaconSighting(Date asOf, long distance) {
            this.distance = distance;
            this.seenAt = asOf;
        }
        long distance;
        Date seenAt;
    }

    /**
     * Ids of the option and keypad buttons made in onCreate; navClickListener switches on them.
     */
    final int optionButtonId = 1;
    final int nearButtonId = 2;

    String downloadUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        if (data != null) {
            // Stays false without extras. When true, GPS polling never loops and the update task
            // is told to skip scanning.
            skipScanning = data.getBoolean(AppPrefs.manualUpdate);
        }

        mediaPlayer = MediaPlayer.create(this, R.raw.notify);
        appContext = this;
        optionButton = new ImageView(this);
        nearButton = new ImageView(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        homeImage = (ImageView) findViewById(R.id.imagehome);
        buttonA = (ImageView) findViewById(R.id.imgBtnA);
        buttonB = (ImageView) findViewById(R.id.imgBtnB);
        buttonC = (ImageView) findViewById(R.id.imgBtnC);
        buttonD = (ImageView) findViewById(R.id.imgBtnD);

        // "Near-by" icon and text...
        nearbyText = (TextView) findViewById(R.id.nearbyText);
        nearbyIcon = (ImageView) findViewById(R.id.nearbyIcon);

        dirName = getString(R.string.dirName);

        // adjust screen resolution
        int optionButtonWidth = (int) (displayMetrics.heightPixels  * .07);
        // Square button, 7% of screen height per side. On a 1920 px screen that is 134 px.
        int optionButtonHeight = (int) (displayMetrics.heightPixels  * .07);
        int nearbyButtonWidth;
        int nearbyButtonHeight;
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.homelayout);

        // Prepare "status" dialog...
        dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
        // 90% of width by 45% of height. On a 1080x1920 screen that is 972 x 864 px.
        dialogHeight = (int) (displayMetrics.heightPixels * 0.45);
        statusDialog = new Dialog(appContext);
        statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        statusDialog.setContentView(R.layout.alertdesign);
        statusDialog.setCancelable(false);      // Cannot press "Back" to cancel...
        statusDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Apply text size to the dialog contents:
            @Override
            public void onShow(DialogInterface dialog) {
                Option.applyTextSize(new Object[]{updateText, updateTitle, processText, statusButton},0);
            }
        });

        // Prepare references to text objects in dialog...
        updateText = (TextView) statusDialog.findViewById(R.id.updataText);
        updateTitle = (TextView) statusDialog.findViewById(R.id.updataTitle);
        processText = (TextView) statusDialog.findViewById(R.id.processText);
        updateMessage = (TextView) statusDialog.findViewById(R.id.updataMessage);
        statusButton = (Button) statusDialog.findViewById(R.id.statusBtn);
        statusButton.setOnClickListener(statusClickListener);

        noticeDialog = new NoticeDialog( this );
        // Handler for action taken by user...
        messageDialog = new MessageDialog(statusDialog, updateTitle, updateText, updateMessage, statusButton);

        // Fix size of dialog to expected proportions...
        statusDialog.getWindow().setLayout(dialogWidth, dialogHeight);

        // Allow network access on main thread...
        relaxStrictMode();

        // Begin to check for / retrieve content...
        startCsvDownload();
        // startCsvDownload above uses the dialog, its views and noticeDialog, so those are built
        // first. loadButtonImages below needs appStorage, so it must follow this line.
        appStorage = new ContentUpdater(appContext, dirName);
        downloadUrl = appStorage.getUpdateUrl();

        buttonA.setScaleType(ScaleType.FIT_XY);
        buttonB.setScaleType(ScaleType.FIT_XY);
        buttonC.setScaleType(ScaleType.FIT_XY);
        buttonD.setScaleType(ScaleType.FIT_XY);
        homeImage.setScaleType(ScaleType.FIT_XY);
        loadButtonImages();

        RelativeLayout.LayoutParams optionButtonParams = new RelativeLayout.LayoutParams(optionButtonWidth, optionButtonHeight);
        optionButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        optionButton.setScaleType(ScaleType.FIT_XY);
        optionButton.setBackgroundResource(R.drawable.koption);
        mainLayout.addView(optionButton, optionButtonParams);
        optionButton.setId(optionButtonId);

        // adjust screen resolution
        nearbyButtonWidth = (int) (displayMetrics.heightPixels  * .1);
        nearbyButtonHeight = (int) (displayMetrics.heightPixels  * .1);
        RelativeLayout nearLayout = (RelativeLayout) findViewById(R.id.nearlayout);

        RelativeLayout.LayoutParams nearBtnParams = new RelativeLayout.LayoutParams(nearbyButtonWidth, nearbyButtonHeight);
        nearBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nearButton.setScaleType(ScaleType.FIT_XY);
        nearLayout.addView(nearButton, nearBtnParams);
        nearButton.setId(nearButtonId);

        // Attach listeners for buttons in other components...
        optionButton.setOnClickListener(navClickListener);
        nearButton.setOnClickListener(navClickListener);
        buttonA.setOnClickListener(navClickListener);
        buttonB.setOnClickListener(navClickListener);
        buttonC.setOnClickListener(navClickListener);
        buttonD.setOnClickListener(navClickListener);

        // Display info from last-downloaded site (if any available)
        File file = appStorage.getLocalFile(getString(R.string.CSV_FILE));
        // Site info appears at start only when a CSV from an earlier download exists.
        if (file.exists()) {
            showSiteInfo();
        }

        loadPreferences();
        showNotice();

        //  Build "blink" effect for "near-by" text...
        fadeAnimation = new AlphaAnimation(0, 1);
        // Alpha goes from 0 to 1 in 500 ms and then reverses, so one full blink lasts 1000 ms. It
        // runs until clearAnimation.
        fadeAnimation.setDuration(500);
        fadeAnimation.setStartOffset(0);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Shows the update link unless the user ticked "don't show" for exactly this text. A different
     * link text shows again even if the box was ticked.
     */
    private void showNotice() {
        String notice = GuideConfig.getInstance().updateLink;
        if (notice != null && notice.length() != 0) {
            loadPreferences();
            String lastNotice = prefs.getString("NOTICE", "");
            boolean noMoreNotice = prefs.getBoolean("NO_MORE_NOTICE", false);
            if (!lastNotice.equals(notice) || !noMoreNotice) {
                noticeDialog.setNotice(notice);
                noticeDialog.show();
            }
        }
    }

    // Refresh 'preference' settings...
    void loadPreferences() {
        // The defaults are auto-open off (0) and vibration on (1).
        prefs = getApplicationContext().getSharedPreferences(
                getString(R.string.optionFileName), Context.MODE_PRIVATE);

        // See whether we'll automatically launch proposals when near them...
        //  "1" = auto-open, anything else = no
        autoOpenEnabled = (prefs.getInt(AppPrefs.autoGuide, 0) == 1);

        // See whether we'll vibrate when approaching a site...
        vibrateEnabled = (prefs.getInt(AppPrefs.autoVibrate, 1) == 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // Two presses under 3000 ms apart exit, for example at 10.0 s and 12.5 s. Otherwise the
        // timer restarts from this press. lastBackPress starts when the activity is constructed.
        Date currentTime = new Date();
        long timeSpanMs = currentTime.getTime() - lastBackPress.getTime();

        // Quit after two quick taps; just show toast otherwise...
        if (timeSpanMs < 3000) {
            super.onBackPressed();
        }
        else {
            // Set flag for next round...
            lastBackPress = currentTime;
            Toast.makeText(this, getString(R.string.ONE_MORE_EXIT), Toast.LENGTH_SHORT).show();
        }
    }


    // Request storage access if needed; otherwise start the content update task...
    public void startCsvDownload() {

        // If we don't already have permission to access external storage, then request it once;
        // the app's own external files folder is used without it too...
        if (!storageAsked && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is handled in onRequestPermissionsResult, which calls this method
            // again whether access is granted or denied.
            storageAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {
            // If no update task has been started yet, start one:
            if (csvTask == null) {
                // csvTask guards the re-entry, so at most one update task runs per activity
                // instance.
                csvTask = new UpdateCheckTask(this, dirName, messageDialog, statusDialog, processText, skipScanning, noticeDialog);
                csvTask.execute();
            }

            // Also request permission to see location data if we don't already have it...
            LocationPermissions.requestLocationPermission( this );
        }
    }

    // Permits network and disk access on the main thread...
    public void relaxStrictMode()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    public void playNotification( ) {
        try {
            // The old player is released and replaced on every ring. Any exception skips the rest,
            // including the notifyCount increment.
            mediaPlayer.release();

            mediaPlayer = MediaPlayer.create(this, R.raw.notify);
            mediaPlayer.start();
            if (vibrateEnabled) {
                Vibrator v = (Vibrator) appContext.getSystemService( VIBRATOR_SERVICE );
                v.vibrate(1000);
            }
            notifyCount++;
        }
        catch (Exception ex) {
            // Do nothing...
        }
    }

    // Button-handlers for various buttons to go to other components...
    View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The action depends on the button's current label. Cancel stops the storage update
            // and restarts, OK restarts, and Finish restores bundled resources first. Any other
            // label does nothing.
            if (statusButton.getText().equals( getString(R.string.CANCEL) )) {
                if (appStorage != null)
                    appStorage.cancel();
                statusDialog.cancel();
                loadButtonImages();

                // restart application;
                restartApp();
            }
            else if (statusButton.getText().equals( getString(R.string.OK) ))
            {
                restartApp();
            }
            else if (statusButton.getText().equals( getString(R.string.FINISH) ))
            {
                MelleLixApp.restoreBundledResources( MainActivity.this, true  );
                restartApp();
            }
        }
    };

    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.imgBtnA:
                    openPage(PageA.class, -1);
                    break;
                case R.id.imgBtnB:
                    openPage(PageB.class, -1);
                    break;
                case R.id.imgBtnC:
                    openPage(PageC.class, -1);
                    break;
                case R.id.imgBtnD:
                    openPage(PageD.class, -1);
                    break;

                case optionButtonId:
                    openPage(Option.class, -1);
                    break;

                case nearButtonId:
                    openPage(Keyboard.class, -1);
                    break;
            }
        }
    };

    // If the proposal CSV file exists, open the requested page.
    // Otherwise, show a dialog offering to download it....
    public void openPage(Class<?> nextPage, int specificSite) {
        // Pages open only after a CSV has been downloaded. Otherwise the status dialog offers the
        // download with a Cancel label.
        File file = appStorage.getLocalFile("/" + getString(R.string.CSV_FILE));
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setClass(this, nextPage);
            // The indexes are into spots; ListDataPage reads them from visibleSpots, which page C
            // may have sorted.
            GuideConfig.getInstance().resetVisibleSpots();
            intent.putExtra(AppPrefs.beacon, currentIndex);
            // A negative specificSite passes nearestIndex, which may itself be -1.
            intent.putExtra(AppPrefs.index, (specificSite < 0) ? nearestIndex : specificSite);
            // 0xcccc is the request code checked in onActivityResult.
            startActivityForResult(intent, 0xcccc);
        }
        else {
            // Build an "error" dialog to display message...
            messageDialog.setup(getString(R.string.MAIN_PAGE_ERROR),
                            getString(R.string.WILL_DOWNLOAD), downloadUrl, getString(R.string.CANCEL), View.VISIBLE);

            // Hide progress bar...
            processText.setVisibility(View.GONE);

            // Show error dialog...
            messageDialog.show();
        }
    }

    // Displays name, and possibly image, icon on the main menu...
    void showSiteInfo() {
        // With a config error, only the alert is shown and the display is left as it was.
        GuideConfig config = GuideConfig.getInstance();

        if (config.error != null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appContext);
            alertBuilder.setMessage(config.error);
            alertBuilder.setPositiveButton(getString(R.string.OK),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dlgInterface, int val) {
                            // Cancel the dialog box
                            dlgInterface.dismiss();
                        }
                    });

            alertBuilder.show();
        }
        else {

            nearbyText.setTextColor(Color.BLACK);
            nearbyText.setText(config.name);

            File file = appStorage.getLocalFile("site.png");
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                nearbyIcon.setImageBitmap(bitmap);
                nearbyIcon.setVisibility(View.VISIBLE);
            } else {
                nearbyIcon.setImageResource(appContext.getApplicationInfo().icon);
                nearbyIcon.setVisibility(View.VISIBLE);
            }

            nearButton.setBackgroundResource(R.drawable.kstart);
            RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.admob_layout);
            View adView = new AdView(this).createAdView();
            adLayout.removeAllViews();
            if (adView != null)
                adLayout.addView(adView);
            else
                adLayout.setVisibility(View.GONE);

            nearbyText.clearAnimation();

            // The near button's visibility follows the last options entry, where 1 means visible.
            // Empty options leave it unchanged.
            if (config.options.size() > 0) {
                if (config.options.get( config.options.size() - 1 ) == 1) {
                    this.nearButton.setVisibility(View.VISIBLE);
                } else
                    this.nearButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Updates the displayed site-name + associated info when we
    //  determine user physically close to that proposal...
    public void showNearbySpot(int kind, final int index) {
        // A kind of 0 shows the GPS icon and any other value the beacon icon. index must be valid
        // in config.spots.
        GuideConfig config = GuideConfig.getInstance();
        if (kind == 0) {
            nearbyIcon.setImageResource(R.mipmap.gps);
        } else {
            nearbyIcon.setImageResource(R.mipmap.ibeacon);
        }
        // We've found a site to use (for now);
        //  displays name in blue...
        nearbyIcon.setVisibility(View.VISIBLE);
        nearbyText.setText(config.spots.get(index).name);
        nearbyText.setTextColor(Color.BLUE);

        // Blink the text unless this site was already opened...
        if (shownIndex != index) {
            nearbyText.startAnimation(fadeAnimation);
        }

        // Prepare button click to do something
        nearbyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on every call, so a click opens the most recently shown
                // spot.
                shownIndex = index;
                nearbyText.clearAnimation();
                openPage(ListDataPage.class, index);
            }
        });

        // Play the notification once per newly approached site...
        if (notifyCount == 0) {
            // One ring per newly approached spot, since only the polling threads reset
            // notifyCount.
            playNotification();
        }

        // Open page if we're supposed to...
        if (autoOpenEnabled && shownIndex != index) {
            // Auto-open fires once per spot, and again only after another spot has been shown.
            shownIndex = index;
            nearbyText.clearAnimation();
            openPage(ListDataPage.class, index);
        }
    }

    // Forces main activity to stop itself and re-launch...
    public void restartApp() {
        // The config singleton is reset first so the relaunched activity reloads it.
        GuideConfig.resetInstance();
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    // Loads or reloads the navigation buttons on the main menu...
    public void loadButtonImages() {
        // A time-based signature gives each call a new cache key, so replaced image files are
        // shown instead of cached ones.
        Glide.with(appContext)
                .load(appStorage.getLocalFile("button_a.png"))
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(buttonA);
        Glide.with(appContext)
                .load(appStorage.getLocalFile("button_b.png"))
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(buttonB);
        Glide.with(appContext)
                .load(appStorage.getLocalFile("button_c.png"))
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(buttonC);
        Glide.with(appContext)
                .load(appStorage.getLocalFile("button_d.png"))
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(buttonD);
        Glide.with(appContext)
                .load(appStorage.getLocalFile("home.jpg"))
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(homeImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        // On result 0xeeee, opens ListDataPage at the first spot whose image file exists locally,
        // going straight to the picture. If no file exists, nothing opens.
        if (requestCode == 0xcccc && resultCode == 0xeeee)
        {
            // Open the list page for the first spot whose image file exists,
            //  asking it to go straight to the picture...
            GuideConfig config = GuideConfig.getInstance();
            for (int spotIndex = 0; spotIndex < config.spots.size(); spotIndex++) {
                Spot spot = config.spots.get(spotIndex);

                if (appStorage.getLocalFile( spot.panoName ).exists()) {
                    Intent gotoPano = new Intent();

                    Bundle params = new Bundle();
                    params.putInt( AppPrefs.index, spotIndex );
                    params.putBoolean( AppPrefs.toPano, true );
                    gotoPano.putExtras( params );

                    // Set the activity to be loaded when the button is pressed
                    gotoPano.setClass(this, ListDataPage.class);
                    startActivity(gotoPano);

                    return;
                }
            }
        }
    }

    /**
     * Views exist only after onCreate, which runs on first show. Until then setNotice just stores
     * the text, and onCreate applies it.
     */
    class NoticeDialog extends Dialog {

        private Button okButton;
        private TextView noticeText;
        private CheckBox dontShowCheck;
        private String noticeMessage = "";
        public NoticeDialog(AppCompatActivity activity) {
            super(activity);
        }

        public void setNotice( String notice ) {
            noticeMessage = notice;
            if (noticeText != null && notice != null) {
                noticeText.setText( notice );
            }
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_notice);
            okButton = (Button) findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores both the flag and the shown text. showNotice compares the stored text
                    // against the current link.
                    prefs.edit().putBoolean("NO_MORE_NOTICE", dontShowCheck.isChecked()).apply();
                    prefs.edit().putString("NOTICE", noticeMessage).apply();
                    noticeDialog = null;
                    dismiss();
                }
            });

            noticeText = (TextView) findViewById( R.id.notice );
            noticeText.setText( noticeMessage );
            dontShowCheck = (CheckBox) findViewById(R.id.dont_show);
            // Same width as the status dialog.
            getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Not cancelable, so the user must choose. After "ignore", it is not shown again for this
     * activity instance.
     */
    private void showBluetoothWarning( ) {
        if (bluetoothWarningIgnored)
            return;     // "once is enough"
        androidx.appcompat.app.AlertDialog.Builder bluetoothBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        bluetoothBuilder.setCancelable(false);
        bluetoothBuilder.setTitle(getString(R.string.BL_TITLE));
        bluetoothBuilder.setMessage(getString(R.string.BL_MESSAGE));
        bluetoothBuilder.setInverseBackgroundForced(true);
        // When bluetooth isn't enabled:
        //   ask the user if they'd like to enable their bluetooth...
        bluetoothBuilder.setPositiveButton(getString(R.string.GO_ENABLE_BL),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Allow them to launch just the bluetooth settings page...
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                });
        // Handle clicks from the bluetooth dialog...
        bluetoothBuilder.setNegativeButton(getString(R.string.IGNORE_BL),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Ignore bluetooth for now...
                        bluetoothWarningIgnored = true;
                        dialog.dismiss();
                    }
                });

        androidx.appcompat.app.AlertDialog alert = bluetoothBuilder.create();
        alert.show();

    }

    /**
     * Same pattern as the Bluetooth warning, using gpsWarningIgnored.
     */
    private void showGpsWarning( ) {
        if (gpsWarningIgnored)
            return;
        androidx.appcompat.app.AlertDialog.Builder gpsBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        gpsBuilder.setCancelable(false);
        gpsBuilder.setTitle(getString(R.string.GPS_TITLE));
        gpsBuilder.setMessage(getString(R.string.GPS_MESSAGE));
        gpsBuilder.setInverseBackgroundForced(true);
        // When location isn't enabled:
        //   ask the user if they'd like to enable it...
        gpsBuilder.setPositiveButton(getString(R.string.GO_ENABLE_GPS),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Allow them to launch just the location settings page...
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        // Handle clicks from the GPS dialog...
        gpsBuilder.setNegativeButton(getString(R.string.IGNORE_GPS),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Ignore GPS for now...
                        gpsWarningIgnored = true;
                        dialog.dismiss();
                    }
                });

        androidx.appcompat.app.AlertDialog alert = gpsBuilder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A storage grant restores bundled resources before the download retry. On denial only a
        // toast is shown, then the retry still happens without asking again.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                MelleLixApp.restoreBundledResources( this, false );
            }
            else {
                Toast.makeText( this, getString(R.string.WANT_STORAGE), Toast.LENGTH_SHORT ).show();
            }

            startCsvDownload();
        }
        else if (requestCode == 37528) {
            // After a granted location answer the download path runs again; a denial is not asked
            // again.
            if (grantResults.length <= 0 || grantResults[0] !=  PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, getString(R.string.WANT_LOCATION), Toast.LENGTH_SHORT).show();
            else
                startCsvDownload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // onPause stops scanning and both threads, and onResume restarts them. Nulling the fields
        // is what lets onResume and startBluetoothScan create new threads.
        if (leScanner != null)
            leScanner.stopScan(scanCallback);
        if (expiryThread != null) {
            expiryThread.interrupt();
            expiryThread = null;
        }
        // The loop also checks running, so it ends even if the interrupt arrives outside sleep.
        if (locationThread != null) {
            locationThread.running = false;   // just in case
            locationThread.interrupt();
        }
        locationThread = null;

        mediaPlayer.reset();
    }

    // Runs a separate thread to receive notice when we are near selected spots...
    public class LocationPollThread extends Thread {
        /**
         * Set true when run starts. onPause clears it and onResume reads it to decide whether to
         * start a new thread.
         */
        public boolean running = false;
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            super.run();

            running = true;

            try {
                GuideConfig config = GuideConfig.getInstance();

                // Begin polling...
                while (locationTracker.isLocationEnabled() && running && !skipScanning ) {
                    // Polls every 2000 ms. While a beacon spot is set (currentIndex != -1), GPS
                    // results are ignored, so beacons take precedence.
                    Thread.sleep(2000);

                    // Ignore changes if we've found our beacon...
                    if (currentIndex != -1)
                        continue;

                    // Update our location with respect to configured "spots"...
                    locationTracker.updateLastLocation();

                    // See whether we are near any recognized sites...
                    int nearest = -1;
                    Bundle params = new Bundle();
                    for (int i = 0; i < config.spots.size(); ++i) {
                        Spot spot = config.spots.get(i);

                        // Confirm we are "near" this site...
                        double approxKm = locationTracker.distanceKm( spot.position.longitude, spot.position.latitude );
                        // Distance is in km and the radius in metres. For example, 0.08 km gives
                        // 80 m, which is near for a radius of 100. Distances of Float.MAX_VALUE or
                        // more never count as near.
                        if (approxKm < Float.MAX_VALUE &&
                            approxKm*1000 < spot.radius)
                        {
                            // The last matching site wins...
                            params.putInt(AppPrefs.index, i);
                            // If spots 2 and 5 are both in range, 5 is reported.
                            nearest = i;
                        }
                    }

                    // Update message with nearby site(s), if anything has changed...
                    if (nearestIndex != nearest) {
                        // The handler is told only on a change. When nearest is -1 the bundle
                        // stays empty and the site info is shown again.
                        nearestIndex = nearest;

                        // Reset notification-flag if we are approaching a new site....
                        if (nearest != -1 && nearest != lastNearIndex) {
                            lastNearIndex = nearest;
                            notifyCount = 0;
                        }

                        // When display needs to be refreshed, pass a message to the handler...
                        Message message = new Message();
                        message.setData(params);
                        handler.sendMessage(message);
                    }
                }
            }
            catch(InterruptedException ex)
            {
                // Polling was stopped...
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Location updates are stopped however the loop ends, including on interrupt and
                // on an exception.
                if (locationTracker != null)
                    locationTracker.stopLocationUpdates();
            }
        }
    }

    private LocationTracker locationTracker;

    @Override
    public void onResume() {
        super.onResume();

        // Refresh settings and text size...
        loadPreferences();
        Option.applyTextSize(new Object[]{nearbyText},1);
        // Without fine location, neither the beacon scan nor GPS polling starts. Preferences and
        // text size are still refreshed.
        if (!LocationPermissions.hasFineLocation(this))
        {
            // Don't warn until they've approved "fine" location access:
            return;
        }

        // Start Bluetooth listener...
        if (GuideConfig.getInstance().beaconId != null)
            startBluetoothScan();

        // A new tracker and thread are made only when none is running. If location is off, only
        // the warning is shown and no polling starts.
        if (locationThread == null || !locationThread.running) {
            locationTracker = new LocationTracker(this);
            if (!locationTracker.isLocationEnabled()) {

                // Show GPS warning if location isn't enabled...
                showGpsWarning();
            }
            else {
                // Start "location" polling...
                locationThread = new LocationPollThread();
                locationThread.start();
            }
        }
    }

    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner leScanner;
    ScanSettings scanSettings;

    // Attempt to start bluetooth listener if any beacons are known...
    void startBluetoothScan()
    {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                // On devices where bluetooth is not available, just ignore
                // this whole concept...
                return;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            showBluetoothWarning( );
            return;
        }
        if (leScanner == null)
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // A null filter list delivers every advertisement to scanCallback.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        List<ScanFilter> filters = null;
        leScanner.startScan( filters, scanSettings, scanCallback);

        // Only one expiry thread runs. onPause interrupts and nulls it, so the next resume starts
        // a fresh one.
        if (expiryThread == null) {
            expiryThread = new BeaconExpiryThread();
            expiryThread.start();
        }
    }

    protected ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Advertisements reach this callback unfiltered, so the parse, beaconId and distance
            // checks decide what counts. A spot is recorded only when its major and minor match
            // and the distance is below its maxDistance. Several spots sharing a major and minor
            // are each recorded.
            byte[] scanRecord = result.getScanRecord().getBytes();
            BeaconPacket packet = BeaconPacket.parse(scanRecord);
            if (!packet.valid)
                return;
            GuideConfig config = GuideConfig.getInstance();
            if (!packet.beaconId.equals(config.beaconId))
                return;
            long distance = packet.calculateDistance(result.getRssi());
            if (distance < 0)
                return;

            // Check whether this beacon matches one of our spots...
            Date now = new Date();
            for ( int spotIndex = 0; spotIndex < config.spots.size(); spotIndex++) {
                Spot spot = config.spots.get(spotIndex);
                if (packet.major == spot.major &&
                        packet.minor == spot.minor) {
                    // This is a relevant sighting...
                    if (distance < spot.maxDistance)
                        sightings.put(spotIndex,new BeaconSighting(now, distance));
                }
            }
        }
    };

    /**
     * Every 2000 ms, drops sightings older than 5000 ms and reports a change of beacon spot. A
     * sighting stored at t=0 goes on the first pass after t=5000, so it can stay up to about 7 s.
     */
    public class BeaconExpiryThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    Thread.sleep(2000);
                    long nowMs = (new Date()).getTime();

                    // If we don't have a particular position, display site info without distance...
                    Bundle params = new Bundle();
                    int nearestSpot = -1;
                    long nearestDistance = Long.MAX_VALUE;

                    // Eliminate old sightings...
                    Iterator<Map.Entry<Integer,BeaconSighting>> sightIt = sightings.entrySet().iterator();
                    while (sightIt.hasNext()) {
                        Map.Entry<Integer, BeaconSighting> sight = sightIt.next();
                        if (nowMs - sight.getValue().seenAt.getTime() > 5000) {
                            sightIt.remove();
                            continue;
                        }
                        // The remaining entry with the smallest distance is chosen.
                        if (sight.getValue().distance < nearestDistance) {
                            nearestDistance = sight.getValue().distance;
                            nearestSpot = sight.getKey();
                            params.putInt(AppPrefs.beacon, nearestSpot);
                        }
                    }
                    // A message is sent only when the chosen spot changes. With no sightings left,
                    // the bundle is empty and the handler falls back to showSiteInfo.
                    if (currentIndex != nearestSpot) {
                        currentIndex = nearestSpot;

                        // Reset notification-flag if we are approaching a new site....
                        if (nearestSpot != -1 && nearestSpot != lastNearIndex) {
                            // A ring is re-armed only for a spot different from the last alerted
                            // one. Going A, nothing, A rings once; going A, B, A rings three
                            // times.
                            lastNearIndex = nearestSpot;
                            notifyCount = 0;
                        }

                        // When display needs to be refreshed, pass a message to the handler...
                        Message message = new Message();
                        message.setData(params);
                        handler.sendMessage(message);
                    }

                }
            }
            catch(InterruptedException ex) {

            }
        }
    }

    /**
     * Created with no looper argument, so the handler is bound to the thread that builds the
     * activity. Both polling threads post here, and the view updates therefore run on that thread.
     * A message with no keys means nothing is near and restores the site info.
     */
    private Handler handler = new Handler() {

        // Handles GPS- or beacon-based location updates from the polling threads
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            Bundle params = msg.getData();

            // The GPS thread sends only the index key and the beacon thread only the beacon key,
            // so the key present selects the icon kind passed to showNearbySpot.
            if (params.get( AppPrefs.index ) != null)
                showNearbySpot(0,msg.getData().getInt( AppPrefs.index ));
            else if (params.get( AppPrefs.beacon ) != null)
                showNearbySpot(1,msg.getData().getInt( AppPrefs.beacon ));
            else
                showSiteInfo();

        }

    };

}
