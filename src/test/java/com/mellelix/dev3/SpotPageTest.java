/*
 * Robolectric tests drive the spot page (ListDataPage) the way a user reaches it, mostly from the
 * home screen through page C's list to a row tap, and sometimes by opening it directly with the
 * intent extras it reads. Each test works one tab (text, pictures, map, location, panorama) or one
 * option, and checks what stepping with prev and next does to the title, the content and the mark.
 * The tests share state through the GuideConfig singleton, the options SharedPreferences file and
 * the guide files in external storage, so the setup method resets them before each test. AppHost
 * starts and follows activities and runs the main looper, and the private helpers at the end wrap
 * clicks, waits and shadow lookups.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.layout.CustomViewPager;
import com.mellelix.dev3.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The spot page, reached from page C's list as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SpotPageTest {

    /**
     * Runs before every test, so no test sees a guide, option or screen left over from an earlier
     * test.
     */
    @Before
    public void freshGuide() {
        AppHost.endScreens(); // their threads would sort the spots again
        GuideConfig.resetInstance(); // as in a new process
        AppHost.grantAll();
    }

    /**
     * In the default list order, row 1 is the spot with id "2", Old Stone Bridge, and its mark is
     * kept as that id in a string set in preferences.
     */
    @Test
    public void titleAndMarkPersistAndShowInPageCList() throws Exception {
        ListDataPage page = openFromList(1);
        assertEquals("Old Stone Bridge", title(page));
        click(page, R.id.mark);
        assertTrue(prefs().getStringSet(AppPrefs.pageCMarks, null).contains("2"));
        page.onBackPressed();
        // The row's mark shows after going back, so page C reflects what the spot page saved.
        PageC pageC = AppHost.follow(page, PageC.class).get();
        assertEquals(View.VISIBLE, row(pageC, 1).findViewById(R.id.mark).getVisibility());

        // The second tap on the same button removes "2" from the set, so the mark button toggles.
        page = tapRow(pageC, 1);
        click(page, R.id.mark);
        assertFalse(prefs().getStringSet(AppPrefs.pageCMarks, null).contains("2"));
    }

    @Test
    public void textTabShowsPagePlaysAudioZoomsAndSteps() throws Exception {
        // the players keep a device's rules on which call each state allows
        ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ListDataPage page = openFromList(0);
        WebView web = page.findViewById(R.id.web_context);
        // The page loads a file named after the spot's number: row 0 is spot 1, so 1.html.
        assertTrue(url(page).endsWith("/1.html"));

        View play = page.findViewById(R.id.play);
        View position = page.findViewById(R.id.audioPos);
        play.performClick();
        later(3500); // played to its end, then again
        // The play button's background resource tells its state: kplay after the track ended means
        // the page reset the button when the track completed.
        assertEquals(R.drawable.kplay, background(play));
        play.performClick();
        assertEquals(R.drawable.kpause, background(play));
        later(1500);
        // The position bar only widens as playback advances, so this polls for up to 3000 ms
        // instead of asserting at once.
        await(() -> position.getLayoutParams().width > 0);
        play.performClick();
        assertEquals(R.drawable.kplay, background(play));

        click(page, R.id.fontBig);
        assertEquals(130, web.getSettings().getTextZoom());
        click(page, R.id.next);
        assertEquals("Old Stone Bridge", title(page));
        assertTrue(url(page).endsWith("/2.html"));
        // The zoom set by one fontBig click is still 130 after next, so the text size carries over
        // from spot to spot.
        assertEquals(130, web.getSettings().getTextZoom());
    }

    @Test
    public void pictureTabShowsPicturesWithCaptionsPlaysAndFits() throws Exception {
        ListDataPage page = openFromList(0);
        tab(page, R.id.PictureText);
        CustomViewPager pager = page.findViewById(R.id.pictureFlipper);
        ViewFlipper captions = page.findViewById(R.id.textFlipper);
        // The pager tags each page view with its position, so a view tagged 0 means the first
        // picture has been built.
        await(() -> pager.findViewWithTag(0) != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Station Square, picture 1.", text(captions.getChildAt(0)));

        click(page, R.id.play);
        // After 3000 ms the auto-play has moved one picture on, and the caption flipper shows
        // child 1 in step with pager item 1.
        later(3000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, captions.getDisplayedChild());
        click(page, R.id.play);
        assertFalse(pager.isAutoPlaying());

        PageItem picture = pager.findViewWithTag(1);
        pinch(picture);
        // The pinch in the helper below spreads two fingers apart, which must raise the picture's
        // scale above 1.
        assertTrue(picture.getScale() > 1f);
        click(page, R.id.fit);
        // A delta of 0 requires fit to restore a scale of exactly 1.
        assertEquals(1f, picture.getScale(), 0f);

        click(page, R.id.next);
        assertEquals("Old Stone Bridge", title(page));
        // The captions are rebuilt for the new spot, not kept from the old one.
        assertEquals("Old Stone Bridge, picture 1.", text(captions.getChildAt(0)));
    }

    @Test
    public void mapTabShowsSpotAndDeviceAndLocatesAndFits() throws Exception {
        // The first point is fed to the device's location, and the second is Station Square's
        // stored position.
        LatLng here = new LatLng(35.6830, 139.7700), station = new LatLng(35.6812, 139.7671);
        AppHost.locate(here.latitude, here.longitude);
        ListDataPage page = openFromList(0);
        tab(page, R.id.GraphicText);
        GoogleMap map = AppHost.map(page.findViewById(R.id.mapView));
        await(() -> map.getMarkers().size() == 2);
        // Marker 0 is the spot and marker 1 is the device.
        Marker spot = map.getMarkers().get(0);
        assertEquals("Station Square", spot.getTitle());
        assertEquals(station, spot.getPosition());
        assertEquals(here, map.getMarkers().get(1).getPosition());

        click(page, R.id.locate);
        // Locate centres the camera on the spot, not on the device.
        assertEquals(station, map.getLastCameraUpdate().position.target);
        click(page, R.id.fit);
        // Fit uses both points as bounds: the station (35.6812, 139.7671) is south and west of
        // here (35.6830, 139.7700), so it becomes the south-west corner.
        assertEquals(station, map.getLastCameraUpdate().bounds.southwest);
        assertEquals(here, map.getLastCameraUpdate().bounds.northeast);

        click(page, R.id.next);
        assertEquals("Old Stone Bridge", title(page));
        // The same map object moves marker 0 to the next spot's position.
        assertEquals(new LatLng(35.6840, 139.7640), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void locationTabShowsPinAndLabelStepsAndOpensSpot() throws Exception {
        ListDataPage page = openFromList(0);
        tab(page, R.id.MapText);
        ViewGroup frame = page.findViewById(R.id.frame);
        // The label is added to the frame later, so this polls for it instead of asserting at
        // once.
        await(() -> label(frame) != null);
        assertEquals("Station Square", text(label(frame)));
        // One ImageView child means the frame holds only the shown spot's pin.
        assertEquals(1, children(frame, ImageView.class).size());

        click(page, R.id.next);
        assertEquals("Old Stone Bridge", title(page));
        assertEquals("Old Stone Bridge", text(label(frame)));
        assertEquals(1, children(frame, ImageView.class).size());

        // Tapping the label opens a new spot page for the labelled spot and finishes this one.
        label(frame).performClick();
        ListDataPage opened = AppHost.follow(page, ListDataPage.class).get();
        assertEquals("Old Stone Bridge", title(opened));
        assertTrue(page.isFinishing());
    }

    @Test
    public void locationTabStepsWithAnUnreadableMap() throws Exception {
        ListDataPage page = openFromList(0);
        // With invalid data disallowed, decoding the broken file gives null, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // a device decodes a broken file to null
        // Three bytes overwrite map.jpg in the guide folder before the tab is opened, so the tab
        // tries to decode them.
        Files.write(new File(page.getExternalFilesDir(page.getString(R.string.dirName)), "map.jpg").toPath(), new byte[]{1, 2, 3});
        tab(page, R.id.MapText);
        ViewGroup frame = page.findViewById(R.id.frame);
        // A non-zero width means layout has run with the undecodable map, and stepping must still
        // work after that.
        await(() -> frame.getWidth() > 0);
        click(page, R.id.next);
        assertEquals("Old Stone Bridge", title(page));
    }

    @Test
    public void panoramaTabShowsPanoramaJumpsOnTapAndFallsBackToText() throws Exception {
        ListDataPage page = openFromList(0);
        tab(page, R.id.PanoText);
        VrPanoramaView pano = page.findViewById(R.id.pano_view);
        await(() -> pano.getBitmap() != null);
        // The bitmap's source path shows which file was loaded, so spot 1 uses 1_pano.jpg.
        assertTrue(source(pano.getBitmap()).endsWith("1_pano.jpg"));

        click(page, R.id.stereo);
        assertEquals(VrPanoramaView.DisplayMode.FULLSCREEN_STEREO, pano.getDisplayMode());
        click(page, R.id.fullscreen);
        assertEquals(VrPanoramaView.DisplayMode.FULLSCREEN_MONO, pano.getDisplayMode());

        // A tap on the panorama jumps to the next spot that has one.
        pano.performClick();
        assertEquals("Old Stone Bridge", title(page));
        assertTrue(source(pano.getBitmap()).endsWith("2_pano.jpg"));

        click(page, R.id.next); // spot 3 has no panorama
        // Idling lets the posted switch away from the panorama tab run, because spot 3 has none.
        AppHost.idle();
        assertEquals("Garden Gate", title(page));
        assertTrue(url(page).endsWith("/3.html"));
        // The text tab is selected again, and the panorama tab is hidden for this spot.
        assertTrue(selected(page, R.id.fontText));
        assertEquals(View.GONE, visibility(page, R.id.PanoText));
    }

    @Test
    public void backFromSubPageOfCReturnsToPageC() throws Exception {
        ListDataPage page = openFromList(2);
        // Row 2 shows the control that leads back to page C, and using it finishes the spot page.
        click(page, R.id.hiddenlidata);
        AppHost.follow(page, PageC.class);
        assertTrue(page.isFinishing());
    }

    @Test
    public void prevAndNextStopAtTheEndsOnEveryTab() throws Exception {
        int[] tabs = {R.id.fontText, R.id.PictureText, R.id.GraphicText, R.id.MapText, R.id.PanoText};
        // Each tab gets a new page at index 0, so one tab's state cannot leak into the next.
        for (int tab : tabs) {
            ListDataPage page = open(intent(0));
            tab(page, tab);
            // The condition is never true, so this is a plain 300 ms wait, and its result is
            // ignored.
            AppHost.waitFor(() -> false, 300); // layouts and map callbacks
            click(page, R.id.prev);
            assertEquals(page.getString(R.string.NO_PREV), ShadowToast.getTextOfLatestToast());
            assertEquals("Station Square", title(page));
            if (tab == R.id.PanoText) continue; // the last spot has no panorama
            click(page, R.id.next);
            click(page, R.id.next);
            // Clearing the toasts means the assertion below can only match the toast from the
            // third next.
            ShadowToast.reset();
            // The two nexts above reached the last spot, Garden Gate, so this third next must show
            // NO_NEXT and stay there.
            click(page, R.id.next);
            assertEquals(page.getString(R.string.NO_NEXT), ShadowToast.getTextOfLatestToast());
            assertEquals("Garden Gate", title(page));
        }
    }

    @Test
    public void tabsAndMarkFollowTheSpotShownAndTheGuideKind() throws Exception {
        // Spot "3" is marked before the page opens, so mark_1 shows for Garden Gate and mark_0 for
        // the unmarked spot before it.
        prefs().edit().putStringSet(AppPrefs.pageCMarks, Collections.singleton("3")).commit();
        ListDataPage page = open(intent(1));
        tab(page, R.id.PictureText);
        CustomViewPager pager = page.findViewById(R.id.pictureFlipper);
        // The pager's adapter is awaited so that stepping starts only once the picture tab is
        // ready.
        await(() -> pager.getAdapter() != null);
        click(page, R.id.next);
        assertEquals("Garden Gate", title(page));
        // The panorama tab is hidden for the spot without a panorama and comes back after prev.
        assertEquals(View.GONE, visibility(page, R.id.PanoText));
        assertEquals(R.mipmap.mark_1, mark(page));
        click(page, R.id.prev);
        assertEquals(View.VISIBLE, visibility(page, R.id.PanoText));
        assertEquals(R.mipmap.mark_0, mark(page));

        // a guide with neither GPS nor beacon hides the map and location tabs
        Path csv = new File(page.getExternalFilesDir(page.getString(R.string.dirName)), page.getString(R.string.CSV_FILE)).toPath();
        // Both flags are switched off in the guide's CSV, and the reset below makes the next page
        // read the edited file instead of the cached config.
        Files.writeString(csv, Files.readString(csv).replace("GPS,Y", "GPS,N").replace("IBEACON,Y", "IBEACON,N"));
        GuideConfig.resetInstance();
        page = open(intent(0));
        assertEquals(View.GONE, visibility(page, R.id.GraphicText));
        assertEquals(View.GONE, visibility(page, R.id.MapText));
        assertEquals(View.VISIBLE, visibility(page, R.id.PictureText));
    }

    @Test
    public void toPanoramaExtraStartsOnPanoramaInStereoWithAutoAudio() throws Exception {
        // With auto audio on, the panorama's player starts by itself.
        prefs().edit().putInt(AppPrefs.autoAudio, 1).commit();
        // The toPano extra opens the page on the panorama tab in stereo.
        ListDataPage page = open(intent(1).putExtra(AppPrefs.toPano, true));
        VrPanoramaView pano = page.findViewById(R.id.pano_view);
        await(() -> pano.getBitmap() != null);
        assertTrue(selected(page, R.id.PanoText));
        assertEquals(VrPanoramaView.DisplayMode.FULLSCREEN_STEREO, pano.getDisplayMode());
        // The player is read from a private field of the panorama fragment by the panoPlayer
        // helper.
        assertTrue(panoPlayer(page).isPlaying());
        pano.performClick(); // past the last spot, which has none, to the first
        assertEquals("Station Square", title(page));
        // Playback goes on across the jump to another spot.
        assertTrue(panoPlayer(page).isPlaying());

        // no spot has a panorama any more: the tap finds none and stays
        File dir = page.getExternalFilesDir(page.getString(R.string.dirName));
        // The && only tries the second delete if the first succeeded, and the test fails unless
        // both files are gone.
        assertTrue(new File(dir, "1_pano.jpg").delete() && new File(dir, "2_pano.jpg").delete());
        pano.performClick();
        assertEquals("Station Square", title(page));
    }

    @Test
    public void locationMapKeepsCurrentAndBeaconPinsWhenStepping() throws Exception {
        // The beacon extra adds a second pin for that beacon's spot on the location map.
        ListDataPage page = open(intent(0).putExtra(AppPrefs.beacon, 2));
        tab(page, R.id.MapText);
        ViewGroup frame = page.findViewById(R.id.frame);
        await(() -> label(frame) != null);
        // Two pins: one for the shown spot and one for the beacon's spot.
        assertEquals(2, children(frame, ImageView.class).size());
        click(page, R.id.next);
        assertEquals(2, children(frame, ImageView.class).size());
        assertEquals("Old Stone Bridge", text(label(frame)));
        click(page, R.id.next); // the beacon's spot itself: one pin
        assertEquals(1, children(frame, ImageView.class).size());
    }

    @Test
    public void optionsAutoPlayPicturesAutoAudioAndAutoReturn() throws Exception {
        // All three options are stored before any page opens, so the page reads them when it is
        // created.
        prefs().edit().putInt(AppPrefs.autoPlayPicture, 1).putInt(AppPrefs.autoAudio, 1)
                .putInt(AppPrefs.autoReturn, 1).commit();
        ListDataPage page = open(intent(0));
        tab(page, R.id.PictureText);
        CustomViewPager pager = page.findViewById(R.id.pictureFlipper);
        await(() -> pager.getAdapter() != null);
        // With auto-play picture on, the pager is already auto-playing when the tab opens.
        assertTrue(pager.isAutoPlaying());
        later(3000);
        assertEquals(1, pager.getCurrentItem());

        // A sub-page opened with auto audio starts playing at once, so the button already shows
        // pause.
        page = open(intent(0).putExtra(AppPrefs.subPage, true));
        View play = page.findViewById(R.id.play);
        assertEquals(R.drawable.kpause, background(play));
        later(3500);
        // With auto return on, the end of the track finishes the page and starts page C.
        assertTrue(page.isFinishing());
        assertEquals(PageC.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyEntryAndTabFollowsPageCOrder() throws Exception {
        // page C sorted by name: Garden Gate (3), Old Stone Bridge (2), Station Square (1)
        AppHost.locate(35.6812, 139.7671); // at Station Square
        MainActivity home = AppHost.startMain().get();
        click(home, R.id.imgBtnC);
        PageC pageC = AppHost.follow(home, PageC.class).get();
        // Sorting by name puts Station Square in row 2.
        click(pageC, R.id.sort_name);
        ListDataPage page = tapRow(pageC, 2); // Station Square
        tab(page, R.id.PanoText);
        VrPanoramaView pano = page.findViewById(R.id.pano_view);
        await(() -> pano.getBitmap() != null);
        // The panorama follows the spot, not the row, so it is still 1_pano.jpg.
        assertTrue(source(pano.getBitmap()).endsWith("1_pano.jpg"));
        tab(page, R.id.MapText);
        ViewGroup frame = page.findViewById(R.id.frame);
        await(() -> label(frame) != null);
        // Two prevs go from the third row to the first in page C's sorted order, not the spots'
        // own numbering.
        click(page, R.id.prev);
        click(page, R.id.prev);
        assertEquals("Garden Gate", title(page));
        assertEquals("Garden Gate", text(label(frame)));
        // and the home screen's nearby text still opens the spot it names
        View near = home.findViewById(R.id.nearbyText);
        // The nearby text is filled in later, so this waits up to 8000 ms and fails the test if it
        // never names Station Square.
        assertTrue(AppHost.waitFor(() -> "Station Square".equals(text(near)), 8000));
        near.performClick();
        assertEquals("Station Square", title(AppHost.follow(home, ListDataPage.class).get()));
    }

    /**
     * The full user path: start home, tap the page C button, then tap the given row.
     */
    private static ListDataPage openFromList(int row) throws Exception {
        MainActivity home = AppHost.startMain().get();
        click(home, R.id.imgBtnC);
        return tapRow(AppHost.follow(home, PageC.class).get(), row);
    }

    /**
     * Fails the test unless the condition turns true within 3000 ms.
     */
    private static void await(java.util.function.BooleanSupplier condition) {
        assertTrue(AppHost.waitFor(condition, 3000));
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that falls due on the
     * way.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Idling after the click runs the work the tab switch posts, so callers see the new tab.
     */
    private static void tab(ListDataPage page, int id) {
        click(page, id);
        AppHost.idle();
    }

    private static View row(PageC pageC, int row) {
        ListView list = pageC.findViewById(R.id.pageC_list);
        // A null convertView makes the adapter build a new row view from its current data, not
        // return the one on screen.
        return list.getAdapter().getView(row, null, list);
    }

    /** A tap on a list row: Android calls performItemClick with the row's view. */
    private static ListDataPage tapRow(PageC pageC, int row) {
        ListView list = pageC.findViewById(R.id.pageC_list);
        // Passing the row's view, position and item id mirrors the call a real tap makes, so the
        // page C listener sees the same arguments.
        list.performItemClick(row(pageC, row), row, list.getItemIdAtPosition(row));
        return AppHost.follow(pageC, ListDataPage.class).get();
    }

    /** The extras the keypad's page button puts (the spot's index). */
    private static Intent intent(int index) throws Exception {
        AppHost.registerSounds();
        return new Intent(AppHost.context(), ListDataPage.class).putExtra(AppPrefs.index, index);
    }

    private static ListDataPage open(Intent intent) {
        // setup() takes the activity through its launch lifecycle, and the idle then runs the
        // tasks it posted.
        ListDataPage page = Robolectric.buildActivity(ListDataPage.class, intent).setup().get();
        AppHost.idle();
        return page;
    }

    private static android.content.SharedPreferences prefs() {
        Context c = AppHost.context();
        // The same options file the app uses, named by a string resource, so what is written here
        // is what the pages read.
        return c.getSharedPreferences(c.getString(R.string.optionFileName), Context.MODE_PRIVATE);
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String url(ListDataPage page) {
        // The URL comes from the WebView's shadow, which records the last load call.
        return shadowOf((WebView) page.findViewById(R.id.web_context)).getLastLoadedUrl();
    }

    private static String title(ListDataPage page) {
        return text(page.findViewById(R.id.lidata_title));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static boolean selected(ListDataPage page, int tab) {
        // A tab counts as selected when its title text is drawn in white.
        return ((TextView) page.findViewById(tab).findViewById(R.id.title)).getCurrentTextColor() == Color.WHITE;
    }

    private static int mark(ListDataPage page) {
        // The mark icon is identified by the resource id its drawable was created from.
        return shadowOf(((ImageView) page.findViewById(R.id.mark)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String source(Bitmap bitmap) {
        return shadowOf(bitmap).getCreatedFromPath();
    }

    private static TextView label(ViewGroup frame) {
        // Returns the first direct child whose class is exactly TextView, or null if there is none
        // yet.
        for (View v : children(frame, TextView.class)) return (TextView) v;
        return null;
    }

    private static List<View> children(ViewGroup g, Class<?> type) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            // The exact class comparison means subclasses such as Button are not counted.
            if (g.getChildAt(i).getClass() == type) found.add(g.getChildAt(i));
        }
        return found;
    }

    private static android.media.MediaPlayer panoPlayer(ListDataPage page) throws Exception {
        // The player is a private field, so reflection reads it from the fragment in the
        // lidata_context container.
        java.lang.reflect.Field f = com.mellelix.dev3.layout.PanoFragment.class.getDeclaredField("player");
        f.setAccessible(true);
        return (android.media.MediaPlayer) f.get(page.getFragmentManager().findFragmentById(R.id.lidata_context));
    }

    /**
     * Two fingers start at (100,100) and (200,200), then move apart 10 px a step to (40,40) and
     * (260,260), so their distance grows from about 141 px to about 311 px.
     */
    private static void pinch(View v) {
        v.dispatchTouchEvent(ViewsTest.touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The action carries pointer index 1 in its index bits, marking the second finger's press.
        v.dispatchTouchEvent(ViewsTest.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        for (int d = 10; d <= 60; d += 10) {
            v.dispatchTouchEvent(ViewsTest.touch(MotionEvent.ACTION_MOVE, 100 - d, 100 - d, 200 + d, 200 + d));
        }
    }
}
