/*
 * Tests three views in isolation under Robolectric. CoordinateHelper turns a second location into
 * east, north and up metres from a first. PageItem's pinch zoom and drag are reported through its
 * MapEventListener, and CustomViewPager turns pages on a timer. Touches are built by touch and
 * pinchAndDrag and sent straight to the view, and the pager's timing is driven by idling the main
 * looper in 1000 ms steps.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mellelix.bastei.R;
import com.mellelix.dev3.layout.CustomViewPager;
import com.mellelix.dev3.layout.PictureAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** The views the screens rest on: AR positions, zoomable page, auto-turning pager. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A touch event with one finger per (x, y) pair. */
    static MotionEvent touch(int action, float... xy) {
        // An odd trailing value is dropped; pointer ids run 0 to n-1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time equals event time; meta and button state are 0, x and y precision 1, and
        // device, edge flags, source and flags 0.
        return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers spread around (cx, cy) through the spans (zoom starts at the second), then one drags by (dx, dy). */
    static void pinchAndDrag(View v, float cx, float cy, float dx, float dy, float... spans) {
        float a = cx - spans[0] / 2, b = cx + spans[0] / 2, last = spans[spans.length - 1];
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a, cy));
        // 0x100 puts pointer index 1 into the action's index bits, so the second finger is the one
        // going down; the same holds for POINTER_UP below.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, a, cy, b, cy));
        // Each span moves both fingers evenly about cx; with zoom starting at the second span,
        // spans 200, 240, 288 zoom by 288 / 240 = 1.2.
        for (float s : spans) v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - s / 2, cy, cx + s / 2, cy));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x100, cx - last / 2, cy, cx + last / 2, cy));
        // Once the second finger lifts, the first, at cx - last / 2, drags alone.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - last / 2 + dx, cy + dy));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - last / 2 + dx, cy + dy));
    }

    private static Location at(double lat, double lng, double alt) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(alt);
        return l;
    }

    private static float[] seen(Location from, Location to) {
        return CoordinateHelper.toRelativePosition(from,
                CoordinateHelper.toWorldPosition(from), CoordinateHelper.toWorldPosition(to));
    }

    @Test
    public void coordinateHelperGivesEastNorthUp() {
        Location origin = at(35.68, 139.76, 0);
        // 100 / 110950 degrees of latitude and 100 / 90420 degrees of longitude at 35.68° are each
        // about 100 m, so both targets sit near 100 m away; the 1 m tolerance takes up the rest.
        Location north = at(35.68 + 100 / 110950.0, 139.76, 0);
        Location east = at(35.68, 139.76 + 100 / 90420.0, 0);
        float d = origin.distanceTo(north);
        assertEquals(100, d, 1);
        // Results read {east, north, up, 1}: north lands only in the second slot, east only in the
        // first, and 50 m of altitude only in the third.
        assertArrayEquals(new float[]{0, d, 0, 1}, seen(origin, north), 1);
        assertArrayEquals(new float[]{origin.distanceTo(east), 0, 0, 1}, seen(origin, east), 1);
        assertArrayEquals(new float[]{0, 0, 50, 1}, seen(origin, at(35.68, 139.76, 50)), 1);
    }

    @Test
    public void pageItemReportsScaleAndOffsetsOfZoomAndDrag() {
        PageItem item = new PageItem(AppHost.context());
        item.setMapImage(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 320, 240);
        item.setScaleEnabled(true).setDragEnabled(true).refresh();
        float[] seen = new float[4];  // scale, offsets and releases as a listener sees them
        item.setEventListener(new MapEventListener() {
            public void onMapUpdated(PageItem m) {
                seen[0] = m.getScale();
                seen[1] = m.getOffsetX();
                seen[2] = m.getOffsetY();
            }
            public void onMapReleased(PageItem m) {
                // Counts once per gesture: the two gestures below leave it at 2.
                seen[3]++;
            }
            public void onMapRedrawn(PageItem m) {
            }
        });
        // Zoom 1.2 around (100, 80) keeps that point in place; the drag stops at the image's edges.
        pinchAndDrag(item, 100, 80, 50, -100, 200, 240, 288);
        // If the 400 x 300 image fills the 320 x 240 view at scale 1, zoom 1.2 makes it 384 x 288.
        // Keeping (100, 80) fixed gives offsets (-20, -16). The drag by (50, -100) would reach
        // (30, -116), which is clamped to 0 and 240 - 288 = -48.
        assertArrayEquals(new float[]{1.2f, 0, -48, 1}, seen, 0.01f);
        pinchAndDrag(item, 100, 80, 0, 0, 200, 240, 1200);
        // Spans from 240 to 1200 ask for 5 times more on top of 1.2, which is 6, and the scale
        // stops at 4.
        assertEquals(4, seen[0], 0.001f);
        item.fitToScreen();
        // fitToScreen resets scale and offsets and tells the listener, but adds no release.
        assertArrayEquals(new float[]{1, 0, 0, 2}, seen, 0.001f);
    }

    @Test
    public void customViewPagerAdvancesAndWraps() {
        Context c = AppHost.context();
        CustomViewPager pager = new CustomViewPager(c, null);
        pager.setAdapter(new PictureAdapter(c, Arrays.asList("1_01.jpg", "1_02.jpg", "2_01.jpg"),
                new ContentUpdater(c, c.getString(R.string.dirName)), 320, 240));
        // Attaching the pager to an activity and idling lays it out, so the adapter's pages exist
        // and page 0 can be found by its tag.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager);
        AppHost.idle();
        assertTrue(pager.findViewWithTag(0) instanceof PageItem);
        pager.setFlipInterval(1000);
        pager.startAutoPlay();
        int[] pages = new int[4];
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            pages[i] = pager.getCurrentItem();
        }
        // Each 1000 ms step turns one page, and after the last page (2) it wraps to 0.
        assertArrayEquals(new int[]{1, 2, 0, 1}, pages);
        pager.stopAutoPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After stopAutoPlay, three more intervals pass with no turn.
        assertEquals(1, pager.getCurrentItem());
    }
}
