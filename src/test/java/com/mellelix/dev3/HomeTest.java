/*
 * Drives MainActivity under Robolectric to check the first start, the home screen, and its
 * permission and warning dialogs. Each test starts the activity through AppHost, usually after
 * granting every permission. It then inspects views, dialogs, toasts and the next started intent
 * through Robolectric shadows. The guide lives in the external files directory named by
 * R.string.dirName, and GuideConfig is a process-wide singleton, so setUp resets it before every
 * test. The private helpers at the end find a shown dialog by class or by title, and read a
 * TextView's text from an activity or a dialog.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** First start, home screen, permissions and warnings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Application context from AppHost; it also reads the bundled asset list and resolves the
     * external files directory.
     */
    private final Context context = AppHost.context();
    private File dir;

    @Before
    public void setUp() {
        // Resolved before any activity starts, because the tests below check, delete or recreate
        // files in this directory.
        dir = context.getExternalFilesDir(context.getString(R.string.dirName));
        // the config is a process-wide singleton: read this test's copy of the guide
        GuideConfig.resetInstance();
    }

    @Test
    public void firstStartRestoresBundledGuide() throws Exception {
        AppHost.grantAll();
        MainActivity home = AppHost.startMain().get();
        // Every file under the assets' en folder must have been copied. A missing file fails with
        // its own name as the message.
        for (String name : context.getAssets().list("en")) {
            assertTrue(name, new File(dir, name).exists());
        }
        // The home title shows the site name from the guide, so the restored guide was also read,
        // not only copied.
        assertEquals("Sample City Walk", text(home, R.id.nearbyText));
    }

    @Test
    public void restoreCopiesOnlyWhenNeededAndFallsBackToFirstLanguage() {
        File site = new File(dir, "site.png");
        // site.png is deleted so that a copy would visibly bring it back. Calling restore with
        // false must leave it missing.
        assertTrue(site.delete());
        MelleLixApp.restoreBundledResources(context, false);
        assertFalse("a later start does not copy again", site.exists());
        // The locale switches to one the test expects to fall back from. The call with true must
        // then pick en and copy site.png again.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        MelleLixApp.restoreBundledResources(context, true);
        assertEquals("en", MelleLixApp.workingLocale);
        assertTrue(site.exists());
    }

    @Test
    public void homeScreenShowsGuideAndOpensPages() throws Exception {
        AppHost.grantAll();
        // The start time is kept so that the back presses below happen at least 3.1 s after the
        // start.
        long started = System.currentTimeMillis();
        MainActivity home = AppHost.startMain().get();
        int[] images = {R.id.imagehome, R.id.nearbyIcon, R.id.imgBtnA, R.id.imgBtnB, R.id.imgBtnC, R.id.imgBtnD};
        // Images load asynchronously, so this polls for up to 10 s until all six image views hold
        // a drawable.
        assertTrue(AppHost.waitFor(() -> {
            for (int id : images) {
                if (((ImageView) home.findViewById(id)).getDrawable() == null) return false;
            }
            return true;
        }, 10000));
        assertEquals("Sample City Walk", text(home, R.id.nearbyText));

        // notice: the UPDATED row's link text, not again once "don't show again" is ticked
        Dialog notice = lastShown(MainActivity.NoticeDialog.class);
        assertEquals(GuideConfig.getInstance().updateLink, text(notice, R.id.notice));
        // Ticking the box before OK is what lets the second start at the end reuse this dialog
        // instead of showing a new notice.
        notice.findViewById(R.id.dont_show).performClick();
        notice.findViewById(R.id.ok).performClick();
        assertFalse(notice.isShowing());

        // Ids 1 and 2 are the plain numeric ids of the option and keypad buttons. Each button is
        // paired by index with the activity its click must start.
        int[] buttons = {R.id.imgBtnA, R.id.imgBtnB, R.id.imgBtnC, R.id.imgBtnD, 1, 2};
        Class<?>[] pages = {PageA.class, PageB.class, PageC.class, PageD.class, Option.class, Keyboard.class};
        assertEquals(View.VISIBLE, home.findViewById(2).getVisibility());
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own click started.
            assertEquals(pages[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Sleeps only for the remainder of 3.1 s. Example: after 1.2 s it sleeps 1.9 s, and after
        // more than 3.1 s it sleeps 0.
        Thread.sleep(Math.max(0, 3100 - (System.currentTimeMillis() - started)));
        home.onBackPressed();
        // The first back press only shows the ONE_MORE_EXIT toast. The second one, right after,
        // finishes the activity.
        assertEquals(home.getString(R.string.ONE_MORE_EXIT), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        Dialog first = notice;
        AppHost.startMain();
        // A second start shows no new NoticeDialog, so the last one shown is still the first one.
        assertTrue("notice ticked away", lastShown(MainActivity.NoticeDialog.class) == first);
    }

    @Test
    public void withoutCsvStatusDialogOffersDownload() throws Exception {
        AppHost.grantAll();
        // Deleting guide.csv and resetting the singleton again makes this start find no guide to
        // read.
        assertTrue(new File(dir, "guide.csv").delete());
        GuideConfig.resetInstance();
        MainActivity home = AppHost.startMain().get();
        home.findViewById(R.id.imgBtnA).performClick();
        // With no guide, the A button starts nothing and shows a status dialog instead.
        assertNull(shadowOf(home).getNextStartedActivity());
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        assertEquals(home.getString(R.string.MAIN_PAGE_ERROR), text(status, R.id.updataTitle));
        assertEquals(home.getString(R.string.CANCEL), text(status, R.id.statusBtn));
        // The dialog's only button, labelled Cancel, restarts MainActivity.
        status.findViewById(R.id.statusBtn).performClick();
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void permissionsAreAskedForStorageThenLocation() throws Exception {
        // Nothing is granted in this test, so the start asks for storage first, with request code
        // 1.
        ActivityController<MainActivity> c = AppHost.startMain();
        MainActivity home = c.get();
        ShadowActivity.PermissionsRequest storage = shadowOf(home).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        // The grant is recorded on the shadow before the result callback, so the app's own
        // permission checks agree with the result it is given.
        AppHost.grant(storage.requestedPermissions);
        home.onRequestPermissionsResult(1, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After storage, location is first explained in an AlertDialog. Only its positive button
        // leads to the real request, with code 37528.
        AlertDialog location = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(location.isShowing());
        assertEquals(home.getString(R.string.DISAGREE), location.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(37528, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[1]);
    }

    @Test
    public void deniedPermissionsAreNotAskedAgainAndTheGuideGoesOn() throws Exception {
        MainActivity home = AppHost.startMain().get();
        ShadowActivity.PermissionsRequest storage = shadowOf(home).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        home.onRequestPermissionsResult(1, storage.requestedPermissions, denied);
        assertEquals(home.getString(R.string.WANT_STORAGE), ShadowToast.getTextOfLatestToast());
        // assertSame proves that no new permission request was made after the denial.
        assertSame(storage, shadowOf(home).getLastRequestedPermission());
        AlertDialog location = (AlertDialog) ShadowDialog.getLatestDialog();
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        home.onRequestPermissionsResult(37528, shadowOf(home).getLastRequestedPermission().requestedPermissions, denied);
        assertEquals(home.getString(R.string.WANT_LOCATION), ShadowToast.getTextOfLatestToast());
        // Denying location shows no further dialog, so the guide goes on without it.
        assertSame(location, ShadowDialog.getLatestDialog());
    }

    @Test
    public void gpsAndBluetoothOffWarnUntilIgnored() throws Exception {
        AppHost.grantAll();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS, network and Bluetooth are all off, so the start shows both a GPS warning and a
        // Bluetooth warning.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> c = AppHost.startMain();
        MainActivity home = c.get();
        AlertDialog gps = warning(home, R.string.GPS_TITLE);
        assertEquals(home.getString(R.string.IGNORE_GPS), gps.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The positive Bluetooth button opens the Bluetooth settings. Idling lets that start
        // happen before the intent is read.
        warning(home, R.string.BL_TITLE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Coming back with Bluetooth still off shows the Bluetooth warning again; only its
        // negative button dismisses it for good.
        c.pause().resume();
        AppHost.idle();
        warning(home, R.string.BL_TITLE).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // getShownDialogs keeps every dialog ever shown. An unchanged count after the next resume
        // proves that no ignored warning appeared again.
        int shown = ShadowDialog.getShownDialogs().size();
        c.pause().resume();
        AppHost.idle();
        assertEquals("ignored warnings stay away", shown, ShadowDialog.getShownDialogs().size());
        c.pause();
    }

    /**
     * Returns the AlertDialog that is showing now and whose title text matches. If there is none,
     * it throws AssertionError naming the title, so a missing warning fails clearly.
     */
    private static AlertDialog warning(Activity home, int title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && home.getString(title).equals(text(d, androidx.appcompat.R.id.alertTitle))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no warning " + home.getString(title));
    }

    /**
     * Scans every dialog shown so far, dismissed or not, and keeps the latest match. assertNotNull
     * fails the test when no dialog of the type was shown.
     */
    private static Dialog lastShown(Class<?> type) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d)) found = d;
        }
        assertNotNull(found);
        return found;
    }

    /**
     * Any holder that is not an Activity is cast to Dialog, so other types throw
     * ClassCastException. The view found must be a TextView.
     */
    private static String text(Object holder, int id) {
        View v = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
