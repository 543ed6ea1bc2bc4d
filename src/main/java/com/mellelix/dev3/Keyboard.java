/*
 * Runs a keypad screen where the user types a spot number and then sees that spot's title,
 * pictures and voice guide, read from files kept by a ContentUpdater. Digit and backspace keys
 * edit the text field, and OK looks the number up among the GuideConfig spots. showSpot then loads
 * the first picture, starts a five-second Timer that cycles through further pictures, and plays
 * the audio through a MediaPlayer while a background thread draws a progress bar. The fields
 * currentSpotIndex, currentImageIndex, mediaPlayer, progressThread and spotTimer are shared by
 * these paths and by the lifecycle callbacks: onPause pauses the audio and cancels the timer, and
 * onDestroy releases the player. An interstitial ad loaded in onCreate is shown on pause or
 * resume, and closing it finishes the activity.
 */
package com.mellelix.dev3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.mellelix.bastei.R;
import com.mellelix.dev3.layout.KeyboardMenuDialog;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.MenuListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Keyboard extends AppCompatActivity {

    /**
     * Window in milliseconds for the second back press: a press at 0 ms and then one at 800 ms
     * exits, while one at 1500 ms only restarts the window and shows the toast again.
     */
    private final long exitIntervalMs = 1000L;
    /**
     * Time of the last back press that did not exit; null until the first press.
     */
    private Date lastBackPressedTime = null;
    /**
     * Holds a loaded interstitial until it is shown and dismissed; it is null before loading
     * finishes, after a failed load, or after dismissal.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    /**
     * Position in GuideConfig.spots of the spot on screen, or -1 when no spot is shown; the page
     * key and the image task both read it.
     */
    int currentSpotIndex = -1;
    /**
     * Index into the current spot's picture list; showSpot resets it to 0 and SpotImageTask
     * advances it.
     */
    int currentImageIndex = 0;
    ContentUpdater storage;

    private MediaPlayer mediaPlayer;
    private Thread progressThread;
    ImageView spotImage;
    private TextView inputText, spotTitle;
    private ImageView button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    private ImageView backspaceButton, okButton, pageButton, playButton, captionDivider, powerButton, menuButton;
    private RelativeLayout audioPosBg;
    private View audioPosition;
    /**
     * Created only for spots that have pictures, replaced on each new spot, and cancelled in
     * onPause.
     */
    private Timer spotTimer; // 展示用タイマ

    /**
     * One listener serves every key and view wired in onCreate. Menu, power and the spot image are
     * checked first, and the rest go through the switch on view id. Each digit key appends its
     * digit to the current text, so pressing 1, 0 and 7 yields "107".
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String input = inputText.getText().toString();
            int id = v.getId();
            if (id == R.id.menu) {
                showSpotPicker();
            } else if (id == R.id.power) {
                // Power behaves exactly like the back key, so it also needs two presses within the
                // exit window.
                onBackPressed();
            } else if (id == R.id.spotImg) {
                // Tapping the picture toggles playback just as the play key does.
                togglePlayback();
            } else {
                switch (id) {
                    case R.id.ibtn0:
                        inputText.setText(input + "0");
                        break;
                    case R.id.ibtn1:
                        inputText.setText(input + "1");
                        break;
                    case R.id.ibtn2:
                        inputText.setText(input + "2");
                        break;
                    case R.id.ibtn3:
                        inputText.setText(input + "3");
                        break;
                    case R.id.ibtn4:
                        inputText.setText(input + "4");
                        break;
                    case R.id.ibtn5:
                        inputText.setText(input + "5");
                        break;
                    case R.id.ibtn6:
                        inputText.setText(input + "6");
                        break;
                    case R.id.ibtn7:
                        inputText.setText(input + "7");
                        break;
                    case R.id.ibtn8:
                        inputText.setText(input + "8");
                        break;
                    case R.id.ibtn9:
                        inputText.setText(input + "9");
                        break;
                    case R.id.ibtnBs:
                        // 末尾の1文字を削除する
                        if (input.length() > 0) {
                            inputText.setText(input.substring(0, input.length() - 1));
                        }
                        break;
                    case R.id.ibtnOk: {
                        // 未入力なら0番として扱う
                        String num = input.equals("") ? "0" : input;
                        try {
                            // Leading zeros vanish in parsing, so typing "07" selects the spot
                            // whose code parses to 7.
                            openSpotByNumber(Integer.parseInt(num));
                        } catch (NumberFormatException e) {
                            // A number too long for an int matches no spot.
                            openSpotByNumber(-1);
                        }
                        break;
                    }
                    case R.id.ibtnPage:
                        // The list page opens only when a spot is shown, because its index is
                        // passed on.
                        if (currentSpotIndex >= 0) {
                            openListPage(currentSpotIndex);
                        }
                        break;
                    case R.id.ibtnPlay:
                        togglePlayback();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {

        final Date curTime = new Date();
        // Exits only when the previous press lies within exitIntervalMs; a first press, or a
        // slower second one, records the time and shows the hint instead.
        if (lastBackPressedTime != null && (curTime.getTime() - lastBackPressedTime.getTime()) <= exitIntervalMs) {
            // Finishing here leads to onPause, which shows any loaded interstitial; dismissing
            // that ad calls finish through the ad callback.
            super.onBackPressed();
        } else {
            lastBackPressedTime = new Date();
            Toast.makeText(this, getString(R.string.MORE_TO_EXIT_GUIDE), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);

        // load ad
        GuideConfig cfg = GuideConfig.getInstance();
        // リモコン画面用に固有のAdmobユニットIDを割り当てる
        if (cfg.admobIds.size() > 2) {
            // The third configured ad unit belongs to this screen, and the size check above guards
            // this index; with two or fewer ids no interstitial is loaded.
            String admobId = GuideConfig.getInstance().admobIds.get(2);
            // 全画面広告を閉じた後にFinishする
            com.google.android.gms.ads.FullScreenContentCallback fullScreenContentCallback = new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    interstitialAd = null;
                    // Dismissal closes this screen whenever the ad was shown, whether it was shown
                    // from onPause or from onResume.
                    finish();
                }
            };
            com.google.android.gms.ads.interstitial.InterstitialAd.load(this, admobId, new com.google.android.gms.ads.AdRequest.Builder().build(),
                    new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                            // ここにinterstitialAdを保存する
                            Keyboard.this.interstitialAd = interstitialAd;
                            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                        }

                        @Override
                        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        }
                    }
            );
        }

        //レイアウトのインスタンスを生成
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);
        getExternalFilesDir(getString(R.string.dirName)).toString();
        RelativeLayout admobLayout = (RelativeLayout) findViewById(R.id.admob_layout);
        // Resolves file names against the directory named by R.string.dirName; every image and
        // audio lookup below goes through it.
        storage = new ContentUpdater(this, getString(R.string.dirName));
        inputText = (TextView) findViewById(R.id.inputText);
        button1 = (ImageView) findViewById(R.id.ibtn1);
        button2 = (ImageView) findViewById(R.id.ibtn2);
        button3 = (ImageView) findViewById(R.id.ibtn3);
        backspaceButton = (ImageView) findViewById(R.id.ibtnBs);
        button4 = (ImageView) findViewById(R.id.ibtn4);
        button5 = (ImageView) findViewById(R.id.ibtn5);
        button6 = (ImageView) findViewById(R.id.ibtn6);
        pageButton = (ImageView) findViewById(R.id.ibtnPage);
        button7 = (ImageView) findViewById(R.id.ibtn7);
        button8 = (ImageView) findViewById(R.id.ibtn8);
        button9 = (ImageView) findViewById(R.id.ibtn9);
        playButton = (ImageView) findViewById(R.id.ibtnPlay);
        button0 = (ImageView) findViewById(R.id.ibtn0);
        okButton = (ImageView) findViewById(R.id.ibtnOk);
        captionDivider = (ImageView) findViewById(R.id.caption_div2);
        powerButton = (ImageView) findViewById(R.id.power);
        spotImage = findViewById(R.id.spotImg);
        spotTitle = findViewById(R.id.textView9);
        audioPosBg = findViewById(R.id.audioPosBg);
        audioPosition = findViewById(R.id.audioPos);
        menuButton = findViewById(R.id.menu);
        // The home image is the default picture until a spot is chosen.
        Glide.with(this).load(storage.getLocalFile("home.jpg")).into(spotImage);
        // 広告表示
        AdView adView = new AdView(this);
        View adBanner = adView.createAdView();
        // createAdView may return null, and in that case the banner container is hidden instead of
        // being left empty.
        if (adBanner != null) {
            admobLayout.addView(adBanner);
        } else {
            admobLayout.setVisibility(View.GONE);
        }
        //キャプション画像貼り付け
        captionDivider.setImageResource(R.mipmap.caption1);
        button0.setOnClickListener(clickListener);
        button1.setOnClickListener(clickListener);
        button2.setOnClickListener(clickListener);
        button3.setOnClickListener(clickListener);
        button4.setOnClickListener(clickListener);
        button5.setOnClickListener(clickListener);
        button6.setOnClickListener(clickListener);
        button7.setOnClickListener(clickListener);
        button8.setOnClickListener(clickListener);
        button9.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        pageButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        backspaceButton.setOnClickListener(clickListener);
        powerButton.setOnClickListener(clickListener);
        spotImage.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
    }

    /**
     * Shows the interstitial if one has loaded. It is called from both onPause and onResume, and
     * the dismissal callback then finishes the activity.
     */
    private void releaseAd() {

        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    private void startSpotTimer() {

        final GuideConfig cfg = GuideConfig.getInstance();
        // Timerが既に生成されている場合にはTimerを破棄する。
        if (spotTimer != null) {
            spotTimer.cancel();
            spotTimer = null;
        }
        // A new Timer is created because a cancelled Timer cannot schedule new tasks.
        spotTimer = new Timer();
        // The first switch comes after 5000 ms and then every 5000 ms. The task reads the shared
        // indices on each run, so it always follows whichever spot is current.
        spotTimer.scheduleAtFixedRate(new SpotImageTask(cfg), 5000, 5000);
    }

    /**
     * Displays one spot: its title, first picture, image rotation and voice. Callers set
     * currentSpotIndex first, because the rotation task looks images up by that index.
     */
    private void showSpot(final Spot sp) {

        spotTitle.setText(sp.name);
        if (sp.pictureFiles.size() > 0) {
            // (1) スポットに画像ファイルが登録されていればスポット用画像を割り当て
            Glide.with(this).load(storage.getLocalFile(sp.pictureFiles.get(0))).into(spotImage);
            // Restarting at 0 keeps the rotation in step with the picture just loaded.
            currentImageIndex = 0;
            // タイマスタート
            startSpotTimer();
        } else {
            // (2) スポットに画像ファイルが登録されていない場合はホーム画像を割り当て
            Glide.with(this).load(storage.getLocalFile("home.jpg")).into(spotImage);
            // Timerが既に生成されている場合にはTimerを破棄する。
            if (spotTimer != null) {
                spotTimer.cancel();
                spotTimer = null;
            }
        }
        // (3) スポットに音声ファイルが登録されていればスポットの内容を再生
        if (sp.audioFile != null) {
            // playVoice stops any earlier audio before starting this one.
            playVoice(sp.audioFile);
        }
    }

    /**
     * 音声再生ボタンを押したときのアクション
     */
    private void togglePlayback() {

        // Does nothing until playVoice has created a player. The play icon tracks the state:
        // playpause_1 while playing and playpause_0 while paused.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.mipmap.playpause_0);
            } else {
                mediaPlayer.start();
                playButton.setImageResource(R.mipmap.playpause_1);
            }
        }
    }

    /**
     * スポットリスト画面へ移動する。 現在スポット中のスポット番号を引数に渡す。
     * @param currentSpotNumIndex スポット番号
     */
    public void openListPage(int currentSpotNumIndex) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // index:スポットの通し番号
        GuideConfig.getInstance().resetVisibleSpots();
        bundle.putInt(AppPrefs.index, currentSpotNumIndex);
        intent.putExtras(bundle);
        intent.setClass(Keyboard.this, ListDataPage.class);
        startActivity(intent);
        // This screen is finished rather than kept on the back stack.
        finish();
    }

    /**
     * ユーザが入力したスポット番号のスポットを読み込む。
     *
     * @param spotNum Spot No
     */
    public void openSpotByNumber(int spotNum) {

        GuideConfig cfg = GuideConfig.getInstance();
        boolean notFound = true;
        // The progress bar is hidden on every lookup and shown again only when audio starts.
        // INVISIBLE, unlike GONE, keeps the measured width that startAudioProgress reads.
        audioPosBg.setVisibility(View.INVISIBLE);
        for (int i = 0; i < cfg.spots.size(); i++) {
            Spot sp = cfg.spots.get(i);
            // Codes are compared as integers, so "007" and "7" both match input 7, and the first
            // match in list order wins.
            if (spotNum == Integer.parseInt(sp.code)) {
                currentSpotIndex = i;
                showSpot(sp);
                notFound = false;
                break;
            }
        }
        // 見つからない場合
        if (notFound) {
            // On a miss the screen returns to its idle state: no current spot, no audio, the
            // prompt title and the home picture.
            currentSpotIndex = -1;
            stopAudio();
            spotTitle.setText(getString(R.string.INPUT));
            Glide.with(this).load(storage.getLocalFile("home.jpg")).into(spotImage);
            Toast.makeText(getApplicationContext(), getString(R.string.NO_ITEM), Toast.LENGTH_LONG).show();
        }
        // The typed number is cleared whether or not a spot matched.
        inputText.setText("");
    }

    /**
     * Replaces any current playback with the given file. stopAudio releases the old player, then a
     * new one is prepared synchronously, started, and tracked by startAudioProgress.
     */
    void playVoice(final String voiceFile) {

        stopAudio();
        try {
            File file = storage.getLocalFile(voiceFile);
            if (file.exists()) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(storage.getLocalFile(voiceFile).toString());
                // prepare blocks until the file is ready, so the start and getDuration calls that
                // follow see a prepared player.
                mediaPlayer.prepare();
                mediaPlayer.start();
                startAudioProgress(mediaPlayer.getDuration());
            } else {
                // A missing voice file shows a toast, and so does a voice that cannot be played
                // below.
                Toast.makeText(this, getString(R.string.NO_VOICE), Toast.LENGTH_LONG).show();
            }
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // 再生できない場合はプレーヤーを解放する
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(this, getString(R.string.NO_VOICE), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the bar's width to the played fraction of the full width, so 600 px at ratio 0.25 gives
     * 150 px. The params are changed on the calling thread and applied on the UI thread, because
     * the progress thread calls this method.
     */
    void updateAudioProgress(float currRatio, final int width) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) audioPosition.getLayoutParams();
        params.width = (int) (width * currRatio);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioPosition.setLayoutParams(params);
            }
        });
    }

    /**
     * Opens a menu dialog of spots; a selection finds the spot by its code and shows it, just as a
     * typed number does.
     */
    void showSpotPicker() {

        Dialog spotPicker = new KeyboardMenuDialog(this, new MenuListener() {
            @Override
            public void onSpotSelected(String code) {
                List<Spot> spots = GuideConfig.getInstance().spots;
                // The loop does not stop at a match, so with duplicate codes each matching spot is
                // shown in turn and the last one stays current.
                for (int i = 0; i < spots.size(); i++) {
                    if (spots.get(i).code.equals(code)) {
                        currentSpotIndex = i;
                        showSpot(spots.get(i));
                    }
                }
            }

            @Override
            public void onDismiss() {

            }
        });
        // Sizing is applied after show(), through a copy of the window's current attributes.
        spotPicker.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(spotPicker.getWindow().getAttributes());
// Set the width and height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Uses 80 percent of the screen height, so on a 2000 px tall screen the dialog is 1600 px
        // high. It spans the full width and is placed from the top edge.
        lp.height = (int) (displayMetrics.heightPixels * 0.80);
        lp.y = 100; // 上端からのオフセット（ピクセル）
        spotPicker.getWindow().setAttributes(lp);
        spotPicker.getWindow().setGravity(Gravity.TOP);

    }

    /**
     * Resets the bar to zero and starts a polling thread. Every 500 ms while the player is
     * playing, the thread sets the bar to position divided by duration, using the width measured
     * once here.
     */
    void startAudioProgress(final int duration) {

        final int width = audioPosBg.getMeasuredWidth();
        updateAudioProgress(0f, width);
        audioPosBg.setVisibility(View.VISIBLE);
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt from stopProgressThread either ends this loop at the check or
                // breaks it through the InterruptedException thrown by sleep.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // While playback is paused, the bar keeps its last width.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            updateAudioProgress((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration(), width);
                        }
                        Thread.sleep(500);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        });
        progressThread.start();
        // Shows the pause state on the play key now that audio runs.
        playButton.setImageResource(R.mipmap.playpause_1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the hardware back key into the double-press exit check and consumes it; other
        // keys are reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Tears down playback in a fixed order: stop if playing, end the progress thread, reset and
     * release the player, then clear the field so that togglePlayback and the progress loop see no
     * player.
     */
    void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            stopProgressThread();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused, so play goes on after a resume; the player is released at destroy.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The progress thread ends along with the pause, and the play icon goes back to
            // paused.
            stopProgressThread();
        }
        releaseAd();
        // Timerが既に生成されている場合には、タイマーを破棄する。
        if (spotTimer != null) {
            spotTimer.cancel();
            spotTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player that was kept through onPause.
        stopAudio();
    }

    /**
     * Interrupts and drops the progress thread and shows the play icon; with no thread running,
     * only the icon is reset.
     */
    void stopProgressThread() {

        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
        playButton.setImageResource(R.mipmap.playpause_0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the text size option to the spot title each time the screen comes back.
        Option.applyTextSize(new Object[]{spotTitle}, 1);
        Toast.makeText(this, getString(R.string.ENTER_GUIDE_MODE), Toast.LENGTH_SHORT).show();
        // A loaded interstitial is also shown on resume, and dismissing it finishes this screen.
        releaseAd();
    }

    /**
     * Timer task that moves to the next picture of the current spot. The work runs on the UI
     * thread because it changes views and the shared indices.
     */
    private class SpotImageTask extends TimerTask {

        final GuideConfig cfg;

        SpotImageTask(GuideConfig guideConfig) {

            this.cfg = guideConfig;
        }

        // 定周期でスポット画像を切り替える
        public void run() {

            Keyboard.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int size = cfg.getImageSize(currentSpotIndex);
                    // 現在再生中のスポットのスポット画像数が１枚でなければ次のスポット画像へ移動する
                    if (size > 1) {
                        // Wraps around: with 3 pictures the index goes 1, 2, 0, 1.
                        currentImageIndex = (currentImageIndex + 1) % cfg.getImageSize(currentSpotIndex);
                        File file = storage.getLocalFile(cfg.getImage(currentSpotIndex, currentImageIndex));
                        // A missing picture file keeps the previous image, although the index
                        // still moves on.
                        if (file.exists()) {
                            Bitmap img = BitmapFactory.decodeFile(storage.getLocalFile(cfg.getImage(currentSpotIndex, currentImageIndex)).toString());
                            spotImage.setImageBitmap(img);
                        }
                    }
                }
            });
        }
    }
}
