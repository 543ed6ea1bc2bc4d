/*
 * Covers page C of the sample guide, reached from the home C button. It has four views: the spot
 * list with distances and sort modes, a map of spot markers with distance and count filters, the
 * location map image with pins, and the AR camera view driven by a rotation sensor. Tests place
 * the device with AppHost.locate, start MainActivity and follow the C button into PageC. tap idles
 * the main looper after each click so that posted work and layout are done before the assertions.
 * The chosen tab, sort and filters persist, which several tests check by reopening the page or
 * starting again.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.*;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mellelix.bastei.R;
import com.mellelix.dev3.util.AppPrefs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/** Page C of the sample guide: spot list, map of spots, location map and AR view. */
@RunWith(RobolectricTestRunner.class)
public class PageCTest {
    // South of the spots: Garden Gate 1.7 km, Station Square 1.9 km, Old Stone Bridge 2.2 km away.
    private static final double LAT = 35.6640, LNG = 139.7650;
    /**
     * Rotation-vector values sent to the sensor listeners for the headings the tests call north
     * and south.
     */
    private static final float[] NORTH = {0.70710678f, 0, 0, 0.70710678f}, SOUTH = {0, 0.70710678f, 0.70710678f, 0};

    private static ShadowLocationManager location() {
        return shadowOf((LocationManager) AppHost.context().getSystemService(Context.LOCATION_SERVICE));
    }

    private static PageC openPageC(MainActivity home) {
        home.findViewById(R.id.imgBtnC).performClick();
        return AppHost.follow(home, PageC.class).get();
    }

    private static PageC start() throws Exception {
        AppHost.grantAll();
        return openPageC(AppHost.startMain().get());
    }

    private static void tap(PageC c, int id) {
        c.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Hidden or gone fields read as "-", so a row string also records which fields are shown.
     */
    private static String text(View v, int id) {
        View t = v.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? ((TextView) t).getText().toString() : "-";
    }

    /** Number, name and distance of each row ("-" when hidden). */
    private static String rows(ListView list) {
        // Builds one string for all rows, for example "1 Station Square 1.9km;" per row, so a
        // whole order is checked in one assert.
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s += text(row, R.id.num) + " " + text(row, R.id.mapName) + " " + text(row, R.id.distance) + ";";
        }
        return s;
    }

    private static String spotPage(PageC c) {
        // Follows the last intent the page started into ListDataPage and returns the title from
        // its decor view.
        return text(AppHost.follow(c, ListDataPage.class).get().getWindow().getDecorView(), R.id.lidata_title);
    }

    @Test
    public void listShowsSpotsSortsAndOpensOne() throws Exception {
        AppHost.locate(LAT, LNG);
        AppHost.grantAll();
        MainActivity home = AppHost.startMain().get();
        home.findViewById(R.id.imgBtnC).performClick();
        ActivityController<PageC> controller = AppHost.follow(home, PageC.class);
        PageC c = controller.get();
        ListView list = c.findViewById(R.id.pageC_list);
        // Before the first fix, every row reads Locating… and the rows are in guide order.
        assertEquals("1 Station Square Locating…;2 Old Stone Bridge Locating…;3 Garden Gate Locating…;", rows(list));
        assertTrue(AppHost.waitFor(() -> !rows(list).contains("Locating"), 5000));
        // With GPS on, the third sort is by distance, nearest first: 1.7, 1.9 and 2.2 km.
        tap(c, R.id.sort_dist_note);
        assertEquals("3 Garden Gate 1.7km;1 Station Square 1.9km;2 Old Stone Bridge 2.2km;", rows(list));
        // Sort by name gives the alphabetical order Garden Gate, Old Stone Bridge, Station Square,
        // with the distances still shown.
        tap(c, R.id.sort_name);
        assertEquals("3 Garden Gate 1.7km;2 Old Stone Bridge 2.2km;1 Station Square 1.9km;", rows(list));
        // paused and back, at Station Square: the distances follow the device again
        controller.pause().resume();
        AppHost.locate(35.6812, 139.7671);
        // At Station Square's own place its distance becomes 0m, and the name order keeps it last.
        assertTrue(AppHost.waitFor(() -> rows(list).endsWith("1 Station Square 0m;"), 5000));
        // Clicking row 1 opens Old Stone Bridge, and the intent is flagged with the subPage extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(shadowOf(c).peekNextStartedActivity().getBooleanExtra(AppPrefs.subPage, false));
        assertEquals("Old Stone Bridge", spotPage(c));
    }

    @Test
    public void listMarksNumbersAndPersistedChoices() throws Exception {
        // Neither GPS nor beacon: the third sort is by mark. Spot 10 comes after 3 by number.
        AppHost.editGuide("GPS,Y", "GPS,N", "IBEACON,Y", "IBEACON,N", "\nREF,", "\n10,Harbour View,0,35.6900,139.7700\nREF,");
        location().setLocationEnabled(false);  // no distance thread outlives the test
        AppHost.grantAll();
        MainActivity home = AppHost.startMain().get();
        PageC c = openPageC(home);
        ListView list = c.findViewById(R.id.pageC_list);
        // With no location source no distance is shown. Numbers sort as numbers, so 10 comes after
        // 3.
        assertEquals("1 Station Square -;2 Old Stone Bridge -;3 Garden Gate -;10 Harbour View -;", rows(list));
        // Old Stone Bridge is marked on its page.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ListDataPage page = AppHost.follow(c, ListDataPage.class).get();
        // mark is toggled on the spot page, then hiddenlidata goes back to page C, which is
        // followed anew.
        page.findViewById(R.id.mark).performClick();
        page.findViewById(R.id.hiddenlidata).performClick();
        c = AppHost.follow(page, PageC.class).get();
        list = c.findViewById(R.id.pageC_list);
        // The marked row shows its mark and draws the name in red.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.mark).getVisibility());
        assertEquals(Color.RED, ((TextView) list.getChildAt(1).findViewById(R.id.mapName)).getCurrentTextColor());
        tap(c, R.id.sort_dist_note);
        tap(c, R.id.num_show);
        // By mark, the marked spot comes first and the others follow by name. num_show hides the
        // numbers, so they read as "-".
        String byMark = "- Old Stone Bridge -;- Garden Gate -;- Harbour View -;- Station Square -;";
        assertEquals(byMark, rows(list));
        tap(c, R.id.hiddenC);
        // Reopening from home gives the same string, so the sort and the hidden numbers are
        // persisted.
        assertEquals(byMark, rows(openPageC(home).findViewById(R.id.pageC_list)));
    }

    private static String titles(GoogleMap m) {
        String s = "";
        for (Marker mk : m.getMarkers()) s += mk.getTitle() + ";";
        return s;
    }

    @Test
    public void mapShowsMarkersFiltersMovesAndOpensSpot() throws Exception {
        AppHost.locate(LAT, LNG);
        PageC c = start();
        tap(c, R.id.sort_name);
        tap(c, R.id.pageC_graphic);
        // AppHost.map gives the GoogleMap behind the map view, so markers and camera updates can
        // be read.
        GoogleMap m = AppHost.map(c.findViewById(R.id.mapViewC));
        // The device marker comes first, then the spots in guide order, not in the list's name
        // order.
        assertEquals("You are here;Station Square;Old Stone Bridge;Garden Gate;", titles(m));
        assertEquals(LAT, m.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The device lies south of every spot, so its latitude is the south-west corner of the
        // first bounds.
        assertEquals(LAT, m.getLastCameraUpdate().bounds.southwest.latitude, 1e-9);
        // The 2 km filter removes Old Stone Bridge, which is 2.2 km away.
        tap(c, R.id.dist_2k);
        assertEquals("You are here;Station Square;Garden Gate;", titles(m));
        tap(c, R.id.locate);  // the spots only
        // Bounds over the two spots alone run from latitude 35.6790 to 35.6840.
        assertEquals(35.6790, m.getLastCameraUpdate().bounds.southwest.latitude, 1e-9);
        assertEquals(35.6840, m.getLastCameraUpdate().bounds.northeast.latitude, 1e-9);
        // fit puts the device back into the bounds.
        tap(c, R.id.fit);
        assertEquals(LAT, m.getLastCameraUpdate().bounds.southwest.latitude, 1e-9);
        AppHost.locate(35.6770, 139.7655);  // every spot within 2 km now
        tap(c, R.id.fit);
        assertEquals("You are here;Station Square;Old Stone Bridge;Garden Gate;", titles(m));
        // The info window of marker 1, Station Square, opens that spot's page.
        m.getOnInfoWindowClickListener().onInfoWindowClick(m.getMarkers().get(1));
        assertEquals("Station Square", spotPage(c));
    }

    @Test
    public void mapNearestFourAndFiltersAfterRestart() throws Exception {
        // Adds Tower about 11 m north of the device, 0.0001 degrees, and Far Pier about 3.8 km
        // south of it, 0.034 degrees.
        AppHost.editGuide("\nREF,", "\n4,Tower,0,35.6641,139.7650\n5,Far Pier,0,35.6300,139.7650\nREF,");
        AppHost.locate(LAT, LNG);
        PageC c = start();
        tap(c, R.id.pageC_graphic);
        GoogleMap m = AppHost.map(c.findViewById(R.id.mapViewC));
        // max4 keeps the four nearest spots in distance order, so Far Pier is dropped.
        tap(c, R.id.max4);
        assertEquals("You are here;Tower;Garden Gate;Station Square;Old Stone Bridge;", titles(m));
        tap(c, R.id.dist_2k);
        // The app starts again: the spots' distances are unknown until the map has the position.
        c = start();
        tap(c, R.id.pageC_graphic);
        // Both filter buttons come back selected after the new start.
        assertTrue(c.findViewById(R.id.max4).isSelected() && c.findViewById(R.id.dist_2k).isSelected());
        // Both filters apply together: the four nearest are kept, then Old Stone Bridge at 2.2 km
        // is removed by the 2 km limit.
        assertEquals("You are here;Tower;Garden Gate;Station Square;", titles(AppHost.map(c.findViewById(R.id.mapViewC))));
    }

    @Test
    public void locationMapPinsFollowZoomAndDragAndOpenSpot() throws Exception {
        PageC c = start();
        tap(c, R.id.pageC_map);
        ViewGroup frame = c.findViewById(R.id.frame);
        // The frame's first child holds the zoomable PageItem that draws the map.
        PageItem item = (PageItem) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        assertEquals(4, frame.getChildCount());  // the map and three pins
        // map.jpg (400 x 300) in 320 x 267: scale 0.8, 13 px from the top; pins 100 px around
        // their spot. Station Square is at (300, 120).
        ImageView pin = (ImageView) frame.getChildAt(1);
        // Station Square at (300, 120) scales to (240, 96), and adding 13 from the top gives y
        // 109. A 100 px pin centred there sits at 240 - 50 = 190 and 109 - 50 = 59.
        assertEquals(190, pin.getX(), 0.5);
        assertEquals(59, pin.getY(), 0.5);
        ViewsTest.pinchAndDrag(item, 160, 120, -30, -20, 200, 240, 288);
        assertEquals(1.2f, item.getScale(), 0.01f);
        // Pins follow the gesture: the scaled map point plus the item's offset, minus half of the
        // 100 px pin.
        assertEquals(240 * item.getScale() + item.getOffsetX() - 50, pin.getX(), 0.5);
        assertEquals(13 + 96 * item.getScale() + item.getOffsetY() - 50, pin.getY(), 0.5);
        // Clicking a pin adds a name label as the frame's last child, and tapping that label opens
        // the spot.
        pin.performClick();
        TextView label = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("Station Square", label.getText().toString());
        label.performClick();
        assertEquals("Station Square", spotPage(c));
    }

    @Test
    public void locationMapSkipsABrokenMapAndKeepsTheLabelByItsPinOnATallOne() throws Exception {
        PageC c = start();
        File map = new File(c.getExternalFilesDir(c.getString(R.string.dirName)), "map.jpg");
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // a device decodes a broken file to null
        // Three bytes are no valid image, so with invalid data no longer allowed the map cannot be
        // decoded.
        Files.write(map.toPath(), new byte[]{1, 2, 3});
        tap(c, R.id.pageC_map);
        ViewGroup frame = c.findViewById(R.id.frame);
        assertEquals(1, frame.getChildCount());  // the map alone
        // 400 x 1200 in 320 x 267: 89 px wide, 115 px from the left. Station Square is at (300, 120).
        ImageIO.write(new BufferedImage(400, 1200, BufferedImage.TYPE_INT_RGB), "png", map);
        // Tapping the tab again rebuilds the frame, which is why it is looked up again.
        tap(c, R.id.pageC_map);
        ViewGroup tall = c.findViewById(R.id.frame);
        ImageView pin = (ImageView) tall.getChildAt(1);
        pin.performClick();
        TextView label = (TextView) tall.getChildAt(tall.getChildCount() - 1);
        // The label must overlap the pin's 100 px horizontal span, so it stays beside its pin on a
        // narrow map.
        assertTrue(label.getX() < pin.getX() + 100 && label.getX() + label.getMeasuredWidth() > pin.getX());
    }

    private static SensorManager sensors() {
        return (SensorManager) AppHost.context().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A device with a back camera and a rotation sensor at (LAT, LNG); the list sorted by name. */
    private static PageC startAr(Sensor rotation) throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());  // facing back
        shadowOf(sensors()).addSensor(rotation);
        AppHost.locate(LAT, LNG);
        PageC c = start();
        tap(c, R.id.sort_name);
        tap(c, R.id.pageC_ar);
        return c;
    }

    /** The AR view after the device turned as given. */
    private static PoiView turn(PageC c, Sensor rotation, float[] quaternion) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(quaternion).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        AppHost.idle();
        ViewGroup container = c.findViewById(R.id.camera_container_layout);
        // The PoiView is found among the camera container's children. If none was added, the test
        // fails with an AssertionError.
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof PoiView) return (PoiView) container.getChildAt(i);
        throw new AssertionError("no PoiView");
    }

    /** Draws the AR view as a frame would: the labels drawn, in order. */
    private static List<TextHistoryEvent> labels(PoiView poi) {
        // The canvas is sized to the view, and its shadow records each drawText in order, with x
        // and y.
        Canvas canvas = new Canvas(Bitmap.createBitmap(poi.getWidth(), poi.getHeight(), Bitmap.Config.ARGB_8888));
        poi.draw(canvas);
        List<TextHistoryEvent> out = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) out.add(shadowOf(canvas).getDrawnTextEvent(i));
        return out;
    }

    private static String names(PoiView poi) {
        String s = "";
        for (TextHistoryEvent e : labels(poi)) s += e.text + ";";
        return s;
    }

    @Test
    public void arDrawsSpotsInFrontTogglesAndOpensSpot() throws Exception {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        PageC c = startAr(rotation);
        // No "Camera not found" toast was shown, so the back camera was found.
        assertNotEquals("Camera not found", ShadowToast.getTextOfLatestToast());
        PoiView poi = turn(c, rotation, NORTH);
        // Facing north from south of every spot, all three are drawn with their distances, in
        // distance order.
        assertEquals("Garden Gate(1.7 km);Station Square(1.9 km);Old Stone Bridge(2.2 km);", names(poi));
        List<TextHistoryEvent> drawn = labels(poi);  // west of north on the left, east on the right
        assertTrue(drawn.get(0).x < drawn.get(2).x && drawn.get(2).x < drawn.get(1).x);
        // Together, the 2 km filter and the distance and display buttons leave only the spots
        // within 2 km, labelled without distances.
        tap(c, R.id.dist_2k);
        tap(c, R.id.distance);
        tap(c, R.id.display);
        assertEquals("Garden Gate;Station Square;", names(poi));
        // The choices come back with the tab.
        tap(c, R.id.pageC_ar);
        poi = turn(c, rotation, NORTH);
        assertEquals("Garden Gate;Station Square;", names(poi));
        assertEquals(View.GONE, c.findViewById(R.id.tv_current_location).getVisibility());
        // A touch just right of the second label's start opens that label's spot.
        TextHistoryEvent second = labels(poi).get(1);
        poi.dispatchTouchEvent(ViewsTest.touch(MotionEvent.ACTION_DOWN, second.x + 1, second.y));
        assertEquals("Station Square", spotPage(c));
    }

    @Test
    public void arFollowsTurnsAndLocationAndReleasesSensor() throws Exception {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        AppHost.editGuide("\nREF,", "\n4,Station Gate,0,35.6812,139.7671\nREF,");  // Station Square's place
        PageC c = startAr(rotation);
        // Facing south, every spot is behind the device and nothing is drawn.
        assertEquals("", names(turn(c, rotation, SOUTH)));
        PoiView poi = turn(c, rotation, NORTH);
        AppHost.locate(35.6770, 139.7655);  // Garden Gate is now 55 degrees west, out of the picture
        // Station Gate shares Station Square's place, so both read 0.5 km.
        assertEquals("Station Gate(0.5 km);Station Square(0.5 km);Old Stone Bridge(0.8 km);", names(poi));
        // The AR fragment is fetched before the tab changes, so its removal as a location listener
        // can be checked afterwards.
        Object ar = c.getFragmentManager().findFragmentById(R.id.pageC_context);
        // Switching to the menu tab must unregister every sensor listener and the AR fragment's
        // location listener.
        tap(c, R.id.pageC_menu);
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        assertFalse(location().getLocationUpdateListeners().contains(ar));
    }

    @Test
    public void arWithoutCameraStillShowsSpots() throws Exception {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // A rotation sensor but no camera info: the spots must still be drawn.
        shadowOf(sensors()).addSensor(rotation);
        AppHost.locate(LAT, LNG);
        PageC c = start();
        tap(c, R.id.pageC_ar);
        assertTrue(names(turn(c, rotation, NORTH)).contains("Station Square(1.9 km);"));
    }

    @Test
    public void arWithoutRotationSensorSaysNoGyro() throws Exception {
        // A camera but no rotation sensor: opening AR shows an alert with the NO_GYRO message.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PageC c = start();
        tap(c, R.id.pageC_ar);
        assertEquals(c.getString(R.string.NO_GYRO),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
