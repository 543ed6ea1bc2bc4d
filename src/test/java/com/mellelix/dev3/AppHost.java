/*
 * Test-side device for Robolectric: helpers grant permissions, register sound files with
 * ShadowMediaPlayer, start the launcher activity and follow the activities it starts, report GPS
 * fixes and run the main looper. startMain first ends every screen in the started list, resets
 * GuideConfig and registers sounds, then builds and sets up the activity. follow takes a screen's
 * next queued intent and sets up its target, adding each controller to the same list. editGuide
 * rewrites guide.csv in the guide folder and resets GuideConfig so the next reader sees it. Starts
 * and location fixes end with idle(), so posted main-thread work has run before the caller checks
 * anything.
 */
package com.mellelix.dev3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part of starting the app under Robolectric: grants permissions, registers the
 * app's sound files with the shadow media player, starts screens through their intents, reports
 * the device's position and lets the clock run; and reads back what a map was given.
 */
public class AppHost {
    /** Screens started here; the next start ends them, as the end of a test's process would. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        // Permissions are granted on the shadow of the application, so activities started later
        // see them as held.
        shadowOf((Application) context()).grantPermissions(permissions);
    }

    public static void grantAll() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
    }

    /** Registers R.raw.notify and every bundled .mp3 at its place in the guide folder. */
    public static void registerSounds() throws IOException {
        Context context = context();
        // One MediaInfo serves every sound: a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://" + context.getPackageName() + "/" + R.raw.notify), info);
        File dir = context.getExternalFilesDir(context.getString(R.string.dirName));
        // Every .mp3 among the assets in the folder named by MelleLixApp.workingLocale is
        // registered at the same file name inside the guide folder; other asset types are skipped.
        for (String name : context.getAssets().list(MelleLixApp.workingLocale)) {
            if (name.endsWith(".mp3")) {
                ShadowMediaPlayer.addMediaInfo(
                        DataSource.toDataSource(new File(dir, name).getAbsolutePath()), info);
            }
        }
    }

    /** Changes the guide.csv that the app copied (pairs of old and new text) and has it read anew. */
    public static void editGuide(String... change) throws IOException {
        Context context = context();
        File csv = new File(context.getExternalFilesDir(context.getString(R.string.dirName)),
                context.getString(R.string.CSV_FILE));
        // The whole file is read as UTF-8; a guide.csv that isn't in the guide folder yet makes
        // this throw NoSuchFileException.
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // Arguments go in old/new pairs and every occurrence of each old text is replaced, pair by
        // pair, so a later pair sees the earlier replacements; an odd count fails at change[i + 1]
        // with ArrayIndexOutOfBoundsException. Example: ("ADMOB,Y,", "ADMOB,N,") turns that row's
        // Y into N.
        for (int i = 0; i < change.length; i += 2) {
            text = text.replace(change[i], change[i + 1]);
        }
        Files.write(csv.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Resetting drops the parsed guide, so the next GuideConfig reader parses the rewritten
        // file.
        GuideConfig.resetInstance();
    }

    /** Starts the launcher activity the way Android does, through the manifest's launcher intent. */
    public static ActivityController<MainActivity> startMain() throws IOException {
        // Screens from an earlier start are ended first, so the started list holds only this
        // start's screens.
        endScreens();
        GuideConfig.resetInstance(); // a new process reads its guide anew
        // Sounds are registered before the activity is built, so a sound played while it starts
        // already has its info.
        registerSounds();
        Context context = context();
        // The intent comes from the package manager's launcher lookup, so the activity gets the
        // same action and categories as a launch from the launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        // Idling runs what the activity posted to the main looper while starting.
        idle();
        return controller;
    }

    /** Ends the screens an earlier test left running, as Android does once they finished. */
    public static void endScreens() {
        for (ActivityController<?> old : started) {
            try {
                // Each screen is driven through pause, stop and destroy; one its test already
                // paused or destroyed throws at a step it has passed, and that is ignored.
                old.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // paused or destroyed by its test
            }
        }
        // Cleared whether or not the steps failed, so the next call never tries these controllers
        // again.
        started.clear();
    }

    /** Starts the activity that the given activity asked Android to start. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be followed only once; null means nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Only the target class name is compared: with Option expected, an intent naming Keyboard
        // fails here, and the message shows the intent.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        // The followed intent is passed on, so the new screen sees the extras the earlier screen
        // put in it.
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        started.add(controller);
        idle();
        return controller;
    }

    /** The device reports a GPS fix at (lat, lng). */
    public static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the shadow LocationManager, which keeps it as the last
        // known location and passes it to registered listeners; idle() then runs what they posted.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The map the map view hands to its callers (the maps stand-in keeps what the app put on it). */
    public static GoogleMap map(MapView view) {
        // A one-element array lets the callback lambda store the map; the result is null if the
        // callback hasn't run by the time idle() returns.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /**
     * Lets the main looper's clock run in 50 ms steps, with a short real pause between them so
     * the app's own threads keep up, until the condition holds.
     */
    public static boolean runClock(BooleanSupplier condition, long timeoutMs) {
        // Each round advances the looper clock 50 ms, then checks; waitFor adds its own idle and a
        // 20 ms real sleep and stops at a wall-clock timeout, not a looper one. Example: a 4000 ms
        // timeout allows at most about 200 rounds, advancing the looper clock by up to about 10 s.
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    public static void idle() {
        // Runs every task due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work such as Glide or downloads). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            // The condition is checked after each idle, so one already true returns at once
            // without sleeping; once the deadline has passed, false follows the last check.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep ends the wait as if it had timed out.
                return false;
            }
        }
    }
}
