/*
 * Exercises the Option screen opened from the home option button. It covers check boxes saved to
 * preferences, the guide's OPTION row that sets defaults and hides boxes, the five-step font cycle
 * and how other screens follow it, and the update and about buttons. startHome drains the intents
 * of the home start so that follow only sees the Option intent. openOption clicks the button with
 * numeric id 1 inside R.id.homelayout. The LinkWebView shadow from ChapterPagesTest records the
 * last URL loaded, so the about page can be checked by its URL.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChapterPagesTest.LinkWebView.class)
public class OptionTest {
    /**
     * The five option boxes in screen order; the expected arrays in the tests are paired with them
     * by index.
     */
    private static final int[] BOXES = {R.id.checkBox, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5};

    private static ActivityController<MainActivity> startHome() throws Exception {
        AppHost.grantAll();
        ActivityController<MainActivity> c = AppHost.startMain();
        while (shadowOf(c.get()).getNextStartedActivity() != null) ;
        return c;
    }

    /** Taps the home option button (id 1 in R.id.homelayout). */
    private static Option openOption(MainActivity home) {
        ((ViewGroup) home.findViewById(R.id.homelayout)).findViewById(1).performClick();
        return AppHost.follow(home, Option.class).get();
    }

    /**
     * Reads the file the Option screen saves to, named by R.string.optionFileName.
     */
    private static SharedPreferences prefs() {
        Context c = AppHost.context();
        return c.getSharedPreferences(c.getString(R.string.optionFileName), Context.MODE_PRIVATE);
    }

    private static float size(View v) {
        return ((TextView) v).getTextSize();
    }

    @Test
    public void checksAreSavedFontCyclesAboutLoadsAndUpdateRestarts() throws Exception {
        MainActivity home = startHome().get();
        Option o = openOption(home);
        CheckBox guide = o.findViewById(R.id.checkBox), audio = o.findViewById(R.id.checkBox2);
        assertTrue(guide.isChecked()); // OPTION,1,0,...
        assertFalse(audio.isChecked());
        // Each click toggles a box and must be saved at once: guide goes from 1 to 0 and audio
        // from 0 to 1.
        guide.performClick();
        audio.performClick();
        assertEquals(0, prefs().getInt(AppPrefs.autoGuide, -1));
        assertEquals(1, prefs().getInt(AppPrefs.autoAudio, -1));
        // hiddenOption finishes the screen. Reopening it below proves the saved values are read
        // back from preferences.
        o.findViewById(R.id.hiddenOption).performClick();
        assertTrue(o.isFinishing());

        o = openOption(home);
        assertFalse(((CheckBox) o.findViewById(R.id.checkBox)).isChecked());
        assertTrue(((CheckBox) o.findViewById(R.id.checkBox2)).isChecked());

        // One tap from the default Normal moves to Smallest, the first step of the cycle.
        o.findViewById(R.id.font).performClick();
        assertEquals("Font size : Smallest", ((TextView) o.findViewById(R.id.font)).getText().toString());

        // Update restarts MainActivity with the manualUpdate extra set to true.
        o.findViewById(R.id.updateBtn).performClick();
        Intent restart = shadowOf(o).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(AppPrefs.manualUpdate, false));

        // lastUrl is cleared so that only the about click can set it.
        ChapterPagesTest.LinkWebView.lastUrl = null;
        o.findViewById(R.id.about).performClick();
        assertEquals("https://example.com/about.html", ChapterPagesTest.LinkWebView.lastUrl);
        assertTrue(ChapterPagesTest.LinkWebView.shown());
    }

    @Test
    public void optionRowGivesDefaultsAndHidesAndAutoGuideNeedsGpsOrBeacon() throws Exception {
        // Read against the expected arrays below, the first five values of the new OPTION row map
        // to the boxes: 0 shows the box unchecked, 2 hides it and 1 shows it checked. GPS and
        // iBeacon end up off.
        AppHost.editGuide("OPTION,1,0,1,0,0,1", "OPTION,0,2,1,2,1,1", "GPS,Y", "GPS,N", "IBEACON,Y,", "IBEACON,N,");
        Option o = openOption(startHome().get());
        boolean[] checked = {false, false, true, false, true};
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = o.findViewById(BOXES[i]);
            assertEquals("box " + (i + 1), shown[i], box.getVisibility());
            if (shown[i] == View.VISIBLE) assertEquals("box " + (i + 1), checked[i], box.isChecked());
        }
        // Box 1 controls auto guide, and it is disabled with both GPS and iBeacon off, while box 3
        // stays enabled.
        assertFalse(o.findViewById(R.id.checkBox).isEnabled());
        assertTrue(o.findViewById(R.id.checkBox3).isEnabled());
    }

    @Test
    public void fontButtonCyclesFiveSizesAndEveryScreenFollows() throws Exception {
        ActivityController<MainActivity> c = startHome();
        MainActivity home = c.get();
        TextView homeTitle = home.findViewById(R.id.nearbyText);
        float large = size(homeTitle); // titles: the large size at Normal
        Option o = openOption(home);
        // Home is stopped while Option is in front, so returning to it below goes through restart
        // and resume.
        c.pause().stop();
        TextView font = o.findViewById(R.id.font);
        float normal = size(o.findViewById(R.id.checkBox));
        // Five taps go round the whole cycle and the sixth starts it again. Each size is Normal's
        // plus -6, -3, +3, +6 and 0 px.
        String[] labels = {"Smallest", "Small", "Large", "Largest", "Normal", "Smallest"};
        float[] steps = {-6, -3, 3, 6, 0, -6};
        for (int i = 0; i < labels.length; i++) {
            font.performClick();
            assertEquals("Font size : " + labels[i], font.getText().toString());
            assertEquals(labels[i], normal + steps[i], size(o.findViewById(R.id.checkBox5)), 0.01);
            assertEquals(labels[i], normal + steps[i], size(font), 0.01);
        }
        // The screen is left at Smallest, so both the home title and the keypad title must be 6 px
        // below their large size.
        o.findViewById(R.id.hiddenOption).performClick();
        c.restart().resume();
        assertEquals(large - 6, size(homeTitle), 0.01);
        home.findViewById(2).performClick();
        Keyboard k = AppHost.follow(home, Keyboard.class).get();
        assertEquals(large - 6, size(k.findViewById(R.id.textView9)), 0.01);
    }
}
