/*
 * Robolectric tests of chapter pages A and B, page C's sort and page D, each opened by tapping a
 * home button and following the activity it started. A shadow WebView records the last url loaded
 * and the view that loaded it, so link buttons are checked by that url and by the WebView hanging
 * in a window. Several tests delete or rewrite files in the guide folder before opening a page, to
 * reach the paths for a missing text, panorama, audio file or link field. The test that rewrites
 * guide.csv writes the original back in a finally block.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.layout.CustomViewPager;
import com.mellelix.dev3.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Chapter pages A and B, and page D, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChapterPagesTest.LinkWebView.class)
public class ChapterPagesTest {
    /** The pages open a link by loading it into a new WebView: remember the last url and view. */
    @Implements(WebView.class)
    public static class LinkWebView extends ShadowWebView {
        /**
         * Static, so the url and view of the most recent loadUrl on any WebView win; open() clears
         * lastUrl before each page.
         */
        static String lastUrl;
        static WebView last;
        /**
         * The WebView this shadow belongs to, injected by Robolectric.
         */
        @RealObject WebView real;

        /**
         * Replaces WebView.loadUrl under this shadow; the parent shadow's loadUrl still runs, so
         * getLastLoadedUrl keeps working on every WebView.
         */
        @Implementation
        protected void loadUrl(String url) {
            lastUrl = url;
            last = real;
            super.loadUrl(url);
        }

        /** The link's page is on screen: its WebView hangs in a window. */
        static boolean shown() {
            // Idles first so a WebView just added to a window is attached before the check; false
            // when no WebView has loaded a url.
            AppHost.idle();
            return last != null && last.isAttachedToWindow();
        }
    }

    /**
     * Started by a test's first open() and reused by later ones; JUnit makes a new instance for
     * each test, so each test starts home once.
     */
    private MainActivity home;

    private <T extends Activity> T open(int button, Class<T> page) throws Exception {
        if (home == null) {
            AppHost.grantAll();
            home = AppHost.startMain().get();
        }
        // Cleared before each tap, so a url seen afterwards was loaded by this page and not an
        // earlier one.
        LinkWebView.lastUrl = null;
        home.findViewById(button).performClick();
        return AppHost.follow(home, page).get();
    }

    private static File file(String name) {
        Context c = AppHost.context();
        // The same guide folder that AppHost.editGuide rewrites guide.csv in.
        return new File(c.getExternalFilesDir(c.getString(R.string.dirName)), name);
    }

    private static String text(Object parent, int id) {
        // Takes an Activity or a View to search; any other parent, or a view that isn't a
        // TextView, throws ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static ShadowLocationManager location() {
        return shadowOf((LocationManager) AppHost.context().getSystemService(Context.LOCATION_SERVICE));
    }

    private static boolean selected(View tab) {
        // A tab counts as selected when its title text is white; nothing else on the tab is
        // checked.
        return ((TextView) tab.findViewById(R.id.title)).getCurrentTextColor() == Color.WHITE;
    }

    private static int background(Activity page, int id) {
        // The drawable resource id the background was created from, compared with R.drawable or
        // R.mipmap ids.
        return shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** What the list row's icon was asked to show (Glide keeps its request on the view). */
    private static String icon(ListView list, int row) {
        // Reads a child view of the list, so only rows already laid out can be checked; the Glide
        // tag is turned into text, "null" when no request was made.
        View icon = list.getChildAt(row).findViewById(R.id.imgSpecies);
        return String.valueOf(icon.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }

    private static VrPanoramaView shownPanorama(Activity page, String name) {
        AppHost.idle();
        VrPanoramaView pano = page.findViewById(R.id.pano_view);
        // Polls with idling for up to 5 s, then checks the file name through the path the shadow
        // bitmap was decoded from.
        assertTrue(AppHost.waitFor(() -> pano.getBitmap() != null, 5000));
        assertTrue(shadowOf(pano.getBitmap()).getCreatedFromPath().endsWith("/guide/" + name));
        return pano;
    }

    @Test
    public void chapterPageShowsTextPicturesPlaceMapAndPanorama() throws Exception {
        // The device's fix is reported before the page opens, so the place map has a device marker
        // to show.
        AppHost.locate(35.69, 139.77);
        PageA page = open(R.id.imgBtnA, PageA.class);
        assertEquals("History", text(page, R.id.pageA_title));
        ImageView caption = page.findViewById(R.id.pageA_caption);
        assertTrue(AppHost.waitFor(() -> caption.getDrawable() != null, 5000));

        // text: the chapter's page, its audio with a progress bar, the links of the BUTTONA row
        assertTrue(selected(page.findViewById(R.id.fontTextA)));
        WebView web = page.findViewById(R.id.Common_web);
        // The text tab loads the chapter's html file from the guide folder into the page's
        // WebView.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/guide/button_a.html"));
        page.findViewById(R.id.play).performClick();
        View bar = page.findViewById(R.id.audioPos);
        // Playing moves the progress bar: its width must grow above 0 within 4 s of real time
        // while the looper clock runs.
        assertTrue(AppHost.runClock(() -> bar.getLayoutParams().width > 0, 4000));
        // The second tap pauses.
        page.findViewById(R.id.play).performClick();
        // prev's background is a StateListDrawable, one drawable per button state.
        assertTrue(page.findViewById(R.id.prev).getBackground() instanceof StateListDrawable);
        // On the text tab next opens the row's second link in a new WebView, which must be on
        // screen.
        page.findViewById(R.id.next).performClick();
        assertEquals("https://example.com/history-2.html", LinkWebView.lastUrl);
        assertTrue(LinkWebView.shown());

        // pictures: one page per picture, the caption text of the page shown
        page.findViewById(R.id.PictureTextA).performClick();
        AppHost.idle();
        CustomViewPager pager = page.findViewById(R.id.pictureFlipper);
        assertTrue(AppHost.waitFor(() -> pager.getAdapter() != null, 5000));
        // Two pictures give two pager pages, and the caption flipper starts at the first caption.
        assertEquals(2, pager.getAdapter().getCount());
        ViewFlipper captions = page.findViewById(R.id.textFlipper);
        assertEquals("History picture 1.", ((TextView) captions.getCurrentView()).getText().toString());
        // Cleared again so the prev check below can't pass on the url next loaded.
        LinkWebView.lastUrl = null;
        page.findViewById(R.id.prev).performClick();
        assertEquals("https://example.com/history-1.html", LinkWebView.lastUrl);
        assertTrue(LinkWebView.shown());

        // place map: the chapter's place and the device; the info window opens a geo: intent
        page.findViewById(R.id.GraphicTextA).performClick();
        AppHost.idle();
        List<Marker> markers = AppHost.map(page.findViewById(R.id.mapView)).getMarkers();
        // Markers come in order: the chapter's place first, then the device at the fix from
        // locate().
        assertEquals(2, markers.size());
        assertEquals("History", markers.get(0).getTitle());
        assertEquals(35.6825, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(139.765, markers.get(0).getPosition().longitude, 1e-9);
        assertEquals(35.69, markers.get(1).getPosition().latitude, 1e-9);
        // The info window click is sent straight to the listener the page set on the map.
        AppHost.map(page.findViewById(R.id.mapView)).getOnInfoWindowClickListener().onInfoWindowClick(markers.get(0));
        // The geo: intent carries the place's latitude and longitude with zoom 14.
        assertEquals("geo:35.6825,139.765?z=14",
                shadowOf(page).getNextStartedActivity().getData().toString());
        page.findViewById(R.id.prev).performClick();
        assertEquals("https://example.com/history-1.html", LinkWebView.lastUrl);
        assertTrue(LinkWebView.shown());

        // panorama: tapping it goes home, which opens the first spot with a panorama on that tab
        page.findViewById(R.id.PanoTextA).performClick();
        VrPanoramaView pano = shownPanorama(page, "button_a_pano.jpg");
        LinkWebView.lastUrl = null;
        page.findViewById(R.id.next).performClick();
        assertEquals("https://example.com/history-2.html", LinkWebView.lastUrl);
        assertTrue(LinkWebView.shown());
        // The page doesn't open the spot itself: it finishes with code 0xeeee, and receiveResult
        // below hands that code to home, which then starts ListDataPage.
        pano.performClick();
        assertTrue(page.isFinishing());
        assertEquals(0xeeee, shadowOf(page).getResultCode());
        shadowOf(home).receiveResult(page.getIntent(), 0xeeee, null);
        ListDataPage spot = AppHost.follow(home, ListDataPage.class).get();
        // The first spot with a panorama is Station Square, shown with 1_pano.jpg.
        assertEquals("Station Square", text(spot, R.id.lidata_title));
        shownPanorama(spot, "1_pano.jpg");
    }

    @Test
    public void pageDListsReferencesAndOpensLinks() throws Exception {
        PageD page = open(R.id.imgBtnD, PageD.class);
        assertEquals("References", text(page, R.id.pageD_title));
        LinearLayout tabs = page.findViewById(R.id.tabs);
        // Two tabs, with the first selected when the page opens.
        assertEquals(2, tabs.getChildCount());
        assertTrue(selected(tabs.getChildAt(0)));
        ListView list = page.findViewById(R.id.pageD_list);
        AppHost.idle();
        // Rows are counted after idle() has run the list's layout; the first tab lists two links.
        assertEquals(2, list.getChildCount());
        assertEquals("Tour video", text(list.getChildAt(0), R.id.listText));
        // Tapping the second row loads its url into a new WebView.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("https://example.com/audio.html", LinkWebView.lastUrl);
        assertTrue(LinkWebView.shown());
        // btn3 opens the map link of the BUTTOND row.
        page.findViewById(R.id.btn3).performClick();
        assertEquals("https://example.com/map.html", LinkWebView.lastUrl);
        assertTrue(LinkWebView.shown());
        page.findViewById(R.id.homeback).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void tabsWithoutContentAreHiddenAndEveryTabOfPageBOpensItsView() throws Exception {
        // Both files are deleted before the page opens; && skips the second delete when the first
        // fails, and the assert then fails.
        assertTrue(file("button_a.html").delete() && file("button_a_pano.jpg").delete());
        PageA a = open(R.id.imgBtnA, PageA.class);
        assertEquals(View.GONE, a.findViewById(R.id.fontTextA).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.PanoTextA).getVisibility());
        // With no text and no panorama the pictures tab is selected when the page opens, and its
        // pager exists.
        assertTrue(selected(a.findViewById(R.id.PictureTextA)));
        assertNotNull(a.findViewById(R.id.pictureFlipper));
        a.findViewById(R.id.hiddenA).performClick();
        assertTrue(a.isFinishing());

        PageB b = open(R.id.imgBtnB, PageB.class);
        assertEquals("Nature", text(b, R.id.pageB_title));
        // tabs[i] and views[i] are parallel: tapping a tab must select it and put its view into
        // the page.
        int[] tabs = {R.id.PanoTextB, R.id.GraphicTextB, R.id.PictureTextB, R.id.fontTextB};
        int[] views = {R.id.pano_view, R.id.mapView, R.id.pictureFlipper, R.id.Common_web};
        // With its text file present, page B opens on the text tab.
        assertTrue(selected(b.findViewById(R.id.fontTextB)));
        for (int i = 0; i < tabs.length; i++) {
            b.findViewById(tabs[i]).performClick();
            AppHost.idle();
            assertTrue(selected(b.findViewById(tabs[i])));
            assertNotNull(b.findViewById(views[i]));
        }
    }

    @Test
    public void fontZoomCyclesAndIsKeptAcrossPages() throws Exception {
        PageA a = open(R.id.imgBtnA, PageA.class);
        WebView web = a.findViewById(R.id.Common_web);
        assertEquals(100, web.getSettings().getTextZoom());
        // Each tap of fontBig adds 30 to the text zoom, and 190 wraps back to 100: 100, 130, 160,
        // 190, 100, 130.
        for (int zoom : new int[]{130, 160, 190, 100, 130}) {
            a.findViewById(R.id.fontBig).performClick();
            assertEquals(zoom, web.getSettings().getTextZoom());
        }
        a.findViewById(R.id.hiddenA).performClick();
        // The last zoom, 130, is kept, so page B's WebView opens at it.
        PageB b = open(R.id.imgBtnB, PageB.class);
        assertEquals(130, ((WebView) b.findViewById(R.id.Common_web)).getSettings().getTextZoom());
    }

    @Test
    public void audioPlaysPausesResumesAndReportsAMissingFile() throws Exception {
        PageB b = open(R.id.imgBtnB, PageB.class);
        // The play button's background shows the state: kplay while stopped or paused, kpause
        // while playing.
        assertEquals(R.drawable.kplay, background(b, R.id.play));
        View bar = b.findViewById(R.id.audioPos);
        b.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.kpause, background(b, R.id.play));
        // The clock runs until the progress bar has width, so the sound is playing before the
        // pause.
        assertTrue(AppHost.runClock(() -> bar.getLayoutParams().width > 0, 4000));
        b.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.kplay, background(b, R.id.play));
        // A third tap resumes.
        b.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.kpause, background(b, R.id.play));
        b.findViewById(R.id.hiddenB).performClick();

        assertTrue(file("button_a.mp3").delete());
        // Without its mp3 file, tapping play on page A shows the NO_VOICE toast and leaves the
        // button on kplay.
        PageA a = open(R.id.imgBtnA, PageA.class);
        a.findViewById(R.id.play).performClick();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.NO_VOICE)));
        assertEquals(R.drawable.kplay, background(a, R.id.play));
        a.findViewById(R.id.hiddenA).performClick();

        // a file that does not play: no sound, and the next tap tries it again
        ShadowMediaPlayer.addException(DataSource.toDataSource(file("button_b.mp3").getAbsolutePath()), new IOException("bad file"));
        // With the exception registered, setting button_b.mp3 as a data source throws IOException;
        // after two taps the button is still on kplay.
        b = open(R.id.imgBtnB, PageB.class);
        b.findViewById(R.id.play).performClick();
        b.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.kplay, background(b, R.id.play));
    }

    @Test
    public void picturesCaptionsFollowThePageAndAutoPlayToggles() throws Exception {
        // Without page B's html the page opens on the pictures tab, so the pager is there without
        // a tap.
        assertTrue(file("button_b.html").delete());
        PageB b = open(R.id.imgBtnB, PageB.class);
        CustomViewPager pager = b.findViewById(R.id.pictureFlipper);
        ViewFlipper captions = b.findViewById(R.id.textFlipper);
        assertTrue(AppHost.waitFor(() -> pager.getAdapter() != null, 5000));
        // Moving to the second page without animation switches the caption flipper to the second
        // caption.
        pager.setCurrentItem(1, false);
        assertEquals("Nature picture 2.", ((TextView) captions.getCurrentView()).getText().toString());

        // On the pictures tab play toggles the pager's auto play instead of audio.
        b.findViewById(R.id.play).performClick();
        assertTrue(pager.isAutoPlaying());
        // After 3100 ms of looper time the pager has wrapped from page 1, the last, to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, pager.getCurrentItem());
        b.findViewById(R.id.play).performClick();
        assertFalse(pager.isAutoPlaying());
        // With auto play off, another 3100 ms leaves the pager on page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, pager.getCurrentItem());

        // fit keeps both pages, and the view tagged 0 is still found.
        b.findViewById(R.id.fit).performClick();
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(pager.findViewWithTag(0));
    }

    @Test
    public void placeMapFitsAndLocatesAndLeavesOutAnUnknownDevice() throws Exception {
        // Both providers are disabled before opening, so the device's position is unknown and only
        // the place marker is added.
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PageB b = open(R.id.imgBtnB, PageB.class);
        b.findViewById(R.id.GraphicTextB).performClick();
        AppHost.idle();
        GoogleMap map = AppHost.map(b.findViewById(R.id.mapView));
        assertEquals(1, map.getMarkers().size());
        // With no device position, locate moves the camera to latitude 35.68 at zoom 12.
        b.findViewById(R.id.locate).performClick();
        CameraUpdate centre = map.getLastCameraUpdate();
        assertEquals(35.68, centre.position.target.latitude, 1e-9);
        assertEquals(12, centre.position.zoom, 0);
        // fit moves the camera by bounds rather than by a centre point.
        b.findViewById(R.id.fit).performClick();
        assertNotNull(map.getLastCameraUpdate().bounds);
    }

    @Test
    public void panoramaModesAndReturnOpenTheFirstSpotThatHasOne() throws Exception {
        // page C's list sorted by name leaves the spots in another order (Garden Gate first)
        PageC c = open(R.id.imgBtnC, PageC.class);
        // The sort chosen here is kept after page C closes, yet the spot opened below is still
        // Station Square, not Garden Gate.
        c.findViewById(R.id.sort_name).performClick();
        c.findViewById(R.id.homeback).performClick();
        assertTrue(c.isFinishing());
        // autoAudio is set to 1 in the options file before page B opens; every MediaPlayer created
        // from here on is kept in players.
        AppHost.context().getSharedPreferences(AppHost.context().getString(R.string.optionFileName), Context.MODE_PRIVATE)
                .edit().putInt(AppPrefs.autoAudio, 1).commit();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's
        });
        PageB b = open(R.id.imgBtnB, PageB.class);
        b.findViewById(R.id.PanoTextB).performClick();
        VrPanoramaView pano = shownPanorama(b, "button_b_pano.jpg");
        // stereo and fullscreen switch the panorama's display mode.
        b.findViewById(R.id.stereo).performClick();
        assertEquals(VrPanoramaView.DisplayMode.FULLSCREEN_STEREO, pano.getDisplayMode());
        b.findViewById(R.id.fullscreen).performClick();
        assertEquals(VrPanoramaView.DisplayMode.FULLSCREEN_MONO, pano.getDisplayMode());
        b.findViewById(R.id.stereo).performClick(); // the sound plays again
        // The last player created must be playing after stereo is chosen again.
        assertTrue(players.get(players.size() - 1).isPlaying());
        pano.performClick();
        // The result code page B set is handed to home as it stands.
        shadowOf(home).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), null);
        ListDataPage spot = AppHost.follow(home, ListDataPage.class).get();
        assertEquals("Station Square", text(spot, R.id.lidata_title));
        shownPanorama(spot, "1_pano.jpg");
        spot.finish();

        // a spot without a panorama is passed over
        assertTrue(file("1_pano.jpg").delete());
        b = open(R.id.imgBtnB, PageB.class);
        b.findViewById(R.id.PanoTextB).performClick();
        shownPanorama(b, "button_b_pano.jpg").performClick();
        shadowOf(home).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), null);
        spot = AppHost.follow(home, ListDataPage.class).get();
        assertEquals("Old Stone Bridge", text(spot, R.id.lidata_title));
    }

    @Test
    public void pageDTabsIconsAndButtonsWithoutImages() throws Exception {
        File csv = file("guide.csv");
        // The original text is kept so the finally block can write it back and reset GuideConfig,
        // whatever the test does.
        String original = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        try {
            // replaceFirst rewrites the whole BUTTOND row, up to the end of its line, into one
            // with two links and an empty field between them.
            Files.write(csv.toPath(), original.replaceFirst("BUTTOND,.*",
                    "BUTTOND,References,link1,https://example.com/,,https://example.com/map.html").getBytes("UTF-8"));
            GuideConfig.resetInstance();
            PageD page = open(R.id.imgBtnD, PageD.class);
            ListView list = page.findViewById(R.id.pageD_list);
            AppHost.idle();
            // The link icons are checked through the Glide request text: the first row's request
            // names the youtube mipmap, the second row's names guide.png in the guide folder.
            assertTrue(icon(list, 0).contains("[model=" + R.mipmap.youtube + ","));
            assertTrue(icon(list, 1).contains("/guide/guide.png,"));
            LinearLayout tabs = page.findViewById(R.id.tabs);
            // Tapping the second tab selects it, deselects the first and lists its single link
            // with the web icon.
            tabs.getChildAt(1).performClick();
            AppHost.idle();
            assertTrue(selected(tabs.getChildAt(1)) && !selected(tabs.getChildAt(0)));
            assertEquals(1, list.getChildCount());
            assertEquals("City site", text(list.getChildAt(0), R.id.listText));
            assertTrue(icon(list, 0).contains("[model=" + R.mipmap.web + ","));

            for (int id : new int[]{R.id.btn3, R.id.btn4, R.id.btn5}) {
                // These buttons have no click listener, so performClick returns false, and each
                // shows prev_no.
                assertFalse(page.findViewById(id).performClick());
                assertEquals(R.mipmap.prev_no, background(page, id));
            }
            // None of them loaded a url.
            assertNull(LinkWebView.lastUrl);
            // btn2 still has its link and opens it.
            page.findViewById(R.id.btn2).performClick();
            assertEquals("https://example.com/", LinkWebView.lastUrl);
            page.findViewById(R.id.hiddenD).performClick();
            assertTrue(page.isFinishing());
        } finally {
            Files.write(csv.toPath(), original.getBytes("UTF-8"));
            GuideConfig.resetInstance();
        }
    }
}
