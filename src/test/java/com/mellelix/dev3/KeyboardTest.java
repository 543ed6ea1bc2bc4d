/*
 * Drives the Keyboard activity, reached from the home keypad button, to check number entry, spot
 * pictures, voice playback, the spot picker and the double-back exit. openKeypad is the shared
 * entry point. It grants permissions, starts MainActivity, drains the intents that start queued,
 * clicks the keypad button and follows its intent into a Keyboard controller. Expected names and
 * picture files come from the sample guide, and GuideConfig is reset before each test so each test
 * reads its own guide.csv. Helpers read the picture shown, the play button's icon resource and
 * TextView texts.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.layout.KeyboardMenuDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Before
    public void freshGuide() {
        GuideConfig.resetInstance(); // as in a new process: this test's guide.csv
    }

    /** Starts the app and taps the home keypad button (id 2 in R.id.nearlayout). */
    static ActivityController<Keyboard> openKeypad() throws Exception {
        AppHost.grantAll();
        // The empty loop below drains every intent queued by the home start, so the intent that
        // follow reads is the keypad's.
        MainActivity home = AppHost.startMain().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // Searching inside R.id.nearlayout limits the lookup of id 2 to that layout's descendants.
        View button = ((ViewGroup) home.findViewById(R.id.nearlayout)).findViewById(2);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        return AppHost.follow(home, Keyboard.class);
    }

    private static void tap(Keyboard k, int... ids) {
        for (int id : ids) k.findViewById(id).performClick();
    }

    /** The file shown: the one decoded by the image timer, or the one Glide was asked for. */
    private static String shown(ImageView v) {
        // Pictures arrive asynchronously. If there is still no drawable after 5 s, the lines below
        // fail with an exception.
        AppHost.waitFor(() -> v.getDrawable() != null, 5000);
        String d = shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getDescription();
        // Example: a description containing /1_01.jpg is returned as is. Otherwise the view's
        // Glide target tag is turned into a string, which is "null" when the tag is unset.
        return d.contains(".jpg") ? d : String.valueOf(v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }

    private static int icon(ImageView v) {
        // The resource id the drawable was created from tells the playpause_0 and playpause_1
        // icons apart.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String text(Keyboard k, int id) {
        return ((TextView) k.findViewById(id)).getText().toString();
    }

    @Test
    public void typedNumberShowsSpotPicturesAndPlaysVoice() throws Exception {
        // a player called in a state that does not allow the call fails as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<Keyboard> c = openKeypad();
        Keyboard k = c.get();
        ImageView image = k.findViewById(R.id.spotImg);
        ImageView play = k.findViewById(R.id.ibtnPlay);
        tap(k, R.id.ibtn1, R.id.ibtn2);
        assertEquals("12", text(k, R.id.inputText));
        // Backspace removes the 2, so OK looks up spot 1 and clears the entry to an empty string.
        tap(k, R.id.ibtnBs, R.id.ibtnOk);
        assertEquals("", text(k, R.id.inputText));
        assertEquals("Station Square", text(k, R.id.textView9));
        assertTrue(shown(image), shown(image).contains("/1_01.jpg"));

        assertEquals(View.VISIBLE, k.findViewById(R.id.audioPosBg).getVisibility());
        // Opening a spot with a voice shows the position bar and the playpause_1 icon. Each tap on
        // play swaps the icon between 1 and 0.
        assertEquals(R.mipmap.playpause_1, icon(play));
        // Advances the main looper by 1.5 s of simulated time so the position updates can run, and
        // the bar's width can then grow above 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        View bar = k.findViewById(R.id.audioPos);
        assertTrue(AppHost.waitFor(() -> bar.getLayoutParams().width > 0, 3000));
        play.performClick();
        assertEquals(R.mipmap.playpause_0, icon(play));
        play.performClick();
        assertEquals(R.mipmap.playpause_1, icon(play));

        // the timer (a real-time java.util.Timer) turns to the spot's next picture after 5 s
        assertTrue(AppHost.waitFor(() -> shown(image).contains("/1_02.jpg"), 9000));

        // paused mid-voice by the system: after the resume play goes on, so a second tap pauses
        c.pause().resume();
        play.performClick();
        play.performClick();
        assertEquals(R.mipmap.playpause_0, icon(play));
    }

    @Test
    public void unknownOrEmptyNumberShowsNoItemAndSpotWithoutPicturesShowsHome() throws Exception {
        Keyboard k = openKeypad().get();
        ImageView image = k.findViewById(R.id.spotImg);
        // Spot 1 is opened first. The checks below then prove that the unknown number 9 resets the
        // title, picture, audio bar and play icon that spot 1 left.
        tap(k, R.id.ibtn1, R.id.ibtnOk, R.id.ibtn9, R.id.ibtnOk);
        assertEquals(k.getString(R.string.NO_ITEM), ShadowToast.getTextOfLatestToast());
        assertEquals(k.getString(R.string.INPUT), text(k, R.id.textView9));
        assertTrue(shown(image).contains("/home.jpg"));
        assertEquals(View.INVISIBLE, k.findViewById(R.id.audioPosBg).getVisibility());
        assertEquals(R.mipmap.playpause_0, icon(k.findViewById(R.id.ibtnPlay)));

        tap(k, R.id.ibtn3, R.id.ibtnOk); // spot 3 has a voice but no pictures
        assertEquals("Garden Gate", text(k, R.id.textView9));
        assertTrue(shown(image).contains("/home.jpg"));
        assertEquals(View.VISIBLE, k.findViewById(R.id.audioPosBg).getVisibility());

        // The toast is reset so the next assertion can only see a toast from this tap.
        ShadowToast.reset();
        tap(k, R.id.ibtnOk); // empty entry counts as 0, which no spot has
        assertEquals(k.getString(R.string.NO_ITEM), ShadowToast.getTextOfLatestToast());
        assertEquals(k.getString(R.string.INPUT), text(k, R.id.textView9));

        ShadowToast.reset();
        for (int i = 0; i < 10; i++) tap(k, R.id.ibtn9); // more than an int holds
        // Ten nines make 9,999,999,999, above Integer.MAX_VALUE of 2,147,483,647. The entry must
        // still end in the NO_ITEM toast.
        tap(k, R.id.ibtnOk);
        assertEquals(k.getString(R.string.NO_ITEM), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spotPickerListsEverySpotAndPageButtonOpensShownSpot() throws Exception {
        Keyboard k = openKeypad().get();
        tap(k, R.id.menu);
        AppHost.idle(); // lays the list out
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof KeyboardMenuDialog);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // The sample guide has three spots, so the idle above lays out three rows.
        assertEquals(3, list.getChildCount());
        // The row text pads the spot number with leading spaces and puts two spaces before the
        // name. The row at index 1 is spot 2.
        assertEquals("   2  Old Stone Bridge", ((TextView) list.getChildAt(1)).getText().toString());
        // Picking a row closes the picker and shows that spot's name on the keypad.
        list.getChildAt(1).performClick();
        assertFalse(picker.isShowing());
        assertEquals("Old Stone Bridge", text(k, R.id.textView9));

        tap(k, R.id.menu);
        picker = ShadowDialog.getLatestDialog();
        // Cancel closes the picker and leaves the shown spot unchanged.
        picker.findViewById(R.id.cancel).performClick();
        assertFalse(picker.isShowing());
        assertEquals("Old Stone Bridge", text(k, R.id.textView9));

        // The page button opens ListDataPage for the spot now shown and finishes the keypad.
        tap(k, R.id.ibtnPage);
        ListDataPage page = AppHost.follow(k, ListDataPage.class).get();
        assertEquals("Old Stone Bridge", ((TextView) page.findViewById(R.id.lidata_title)).getText().toString());
        assertTrue(k.isFinishing());
    }

    @Test
    public void backTwiceWithinOneSecondExits() throws Exception {
        Keyboard k = openKeypad().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The power button counts as the first back press and only shows the toast.
        tap(k, R.id.power);
        assertEquals(k.getString(R.string.MORE_TO_EXIT_GUIDE), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1200); // the guard reads the wall clock
        // The 1.2 s sleep put this press outside the one-second window, so it toasts again. The
        // press after it falls inside the window and finishes the activity.
        ShadowToast.reset();
        k.dispatchKeyEvent(back);
        assertEquals(k.getString(R.string.MORE_TO_EXIT_GUIDE), ShadowToast.getTextOfLatestToast());
        assertFalse(k.isFinishing());
        k.dispatchKeyEvent(back);
        assertTrue(k.isFinishing());
    }
}
