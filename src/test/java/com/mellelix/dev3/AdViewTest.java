/*
 * Robolectric tests of the ad area on the home, option and keypad screens. Each test sets the
 * shadow connectivity state, starts the home screen through AppHost, taps a home button and
 * follows the activity it started. It then reads the banner's ad unit id, or finds the area
 * hidden. With a network the banner shows on every screen, and an interstitial that is never
 * served leaves only its unit id in the log. Without a network, or after the guide's ADMOB row is
 * switched to N, every area is hidden.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mellelix.bastei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;


@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private static final String BANNER = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Sets the shadow ConnectivityManager's active network: a connected Wi-Fi network when up,
     * null (no active network) when down.
     */
    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Grants every permission the app asks for, starts the launcher activity and returns it with
     * its started-activity queue empty.
     */
    private static MainActivity startHome() throws Exception {
        AppHost.grantAll();
        MainActivity home = AppHost.startMain().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        return home;
    }

    /** Taps a home button added by MainActivity (1: option, 2: keypad) and follows it. */
    private static <T extends Activity> T open(MainActivity home, int id, Class<T> type) {
        home.findViewById(id).performClick();
        // follow consumes the intent the click queued and fails unless it names the expected
        // class.
        return AppHost.follow(home, type).get();
    }

    /** The banner's ad unit id, or "hidden" when the ad area is hidden. */
    private static String banner(Activity a) {
        ViewGroup area = a.findViewById(R.id.admob_layout);
        // GONE is the only hidden state checked; an INVISIBLE area would still be read as showing
        // a banner.
        if (area.getVisibility() == View.GONE) return "hidden";
        // A showing area must hold exactly one child, the AdView, before its id is read; a second
        // view fails the test here.
        assertEquals(1, area.getChildCount());
        return ((com.google.android.gms.ads.AdView) area.getChildAt(0)).getAdUnitId();
    }

    @Test
    public void bannerOnEveryPageAndUnservedInterstitialsBreakNothing() throws Exception {
        network(true);
        MainActivity home = startHome();
        assertEquals(BANNER, banner(home));

        Option option = open(home, 1, Option.class);
        assertEquals(BANNER, banner(option));
        // The interstitial is checked only through the log: some entry tagged with the app's
        // package name must contain its ad unit id, which holds even when no ad is ever served.
        assertTrue(ShadowLog.getLogsForTag(option.getPackageName()).stream()
                .anyMatch(l -> l.msg.contains(INTERSTITIAL)));
        // Leaving still works with an unserved interstitial: tapping the hidden option control
        // must finish the option screen.
        option.findViewById(R.id.hiddenOption).performClick();
        assertTrue(option.isFinishing());

        Keyboard keypad = open(home, 2, Keyboard.class);
        assertEquals(BANNER, banner(keypad));
        // One ACTION_DOWN back event is dispatched twice, and the keypad must be finishing after
        // both.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        keypad.dispatchKeyEvent(back);
        keypad.dispatchKeyEvent(back);
        assertTrue(keypad.isFinishing());
    }

    @Test
    public void adAreaHiddenWithoutNetworkOrWithAdmobN() throws Exception {
        // With no active network both the home screen and the keypad opened from it hide the area.
        network(false);
        MainActivity home = startHome();
        assertEquals("hidden", banner(home));
        assertEquals("hidden", banner(open(home, 2, Keyboard.class)));

        network(true);
        // With the network back, the guide's ADMOB row is switched from Y to N and GuideConfig
        // reset, so the option screen opened next and a fresh start both read the changed row and
        // hide the area.
        AppHost.editGuide("ADMOB,Y,", "ADMOB,N,");
        assertEquals("hidden", banner(open(home, 1, Option.class)));
        // startHome again ends the screens left running and starts home anew with the edited
        // guide.
        assertEquals("hidden", banner(startHome()));
    }
}
