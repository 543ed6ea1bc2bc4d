/*
 * Checks how the home screen shows the nearby spot. The spot is found either from the GPS last
 * known location or from iBeacon results fed straight into MainActivity's scan callback. setUp
 * resets GuideConfig, grants every permission and turns GPS and Bluetooth on, so both sources are
 * available at each start. moveTo sets the shadow's last known GPS fix, and the tests poll the
 * home title until the app has picked it up. result builds raw advertising bytes, so that the
 * UUID, company and signal-strength filtering can be driven with chosen packets.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Nearby spot by GPS and by iBeacon on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * The site name that the title falls back to when no spot is near.
     */
    private static final String SITE = "Sample City Walk";
    private final Context context = AppHost.context();
    private final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        GuideConfig.resetInstance();
        AppHost.grantAll();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void gpsSpotShowsRingsOnceAndOpensOnTap() throws Exception {
        moveTo(35.6812, 139.7671);   // spot 1, Station Square
        ActivityController<MainActivity> c = AppHost.startMain();
        MainActivity home = c.get();
        TextView text = home.findViewById(R.id.nearbyText);
        // The location is read asynchronously, so the title is polled for up to 8 s.
        assertTrue(AppHost.waitFor(() -> "Station Square".contentEquals(text.getText()), 8000));
        // A nearby spot is shown in blue, with the GPS icon and a running animation.
        assertEquals(Color.BLUE, text.getCurrentTextColor());
        assertEquals(R.mipmap.gps, icon(home));
        assertNotNull("blinks", text.getAnimation());
        // The ring player is kept so that a later check can compare it by identity.
        MediaPlayer ring = home.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ring).getState());
        // The Vibrator shadow reports the length of the last vibration, 1000 ms here.
        assertEquals(1000, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        moveTo(35.70, 139.70);   // outside every radius
        assertTrue(AppHost.waitFor(() -> SITE.contentEquals(text.getText()), 8000));
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        // After the spot is left, admob_layout must hold exactly one child.
        assertEquals("one banner", 1, ((ViewGroup) home.findViewById(R.id.admob_layout)).getChildCount());
        moveTo(35.6812, 139.7671);
        assertTrue(AppHost.waitFor(() -> "Station Square".contentEquals(text.getText()), 8000));
        assertSame("no second ring for the same spot", ring, home.mediaPlayer);

        // Tapping the nearby title starts the spot's ListDataPage, which follow then opens.
        text.performClick();
        c.pause();
        ListDataPage page = AppHost.follow(home, ListDataPage.class).get();
        assertEquals("Station Square", ((TextView) page.findViewById(R.id.lidata_title)).getText().toString());
    }

    @Test
    public void autoGuideOpensSpotAndVibrateOptionOff() throws Exception {
        // The options are written straight to the "options" preferences before the start: auto
        // guide on, vibration off.
        context.getSharedPreferences("options", Context.MODE_PRIVATE).edit()
                .putInt(AppPrefs.autoGuide, 1).putInt(AppPrefs.autoVibrate, 0).commit();
        moveTo(35.6840, 139.7640);   // spot 2, Old Stone Bridge
        ActivityController<MainActivity> c = AppHost.startMain();
        MainActivity home = c.get();
        // peek leaves the intent queued, so the get on the next line still finds it.
        assertTrue(AppHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 8000));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(ListDataPage.class.getName(), page.getComponent().getClassName());
        // Spot 2 is passed as index 1, so the extra is zero-based.
        assertEquals(1, page.getIntExtra(AppPrefs.index, -1));
        // A length of 0 means no vibration was run at all.
        assertEquals(0, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        c.pause();
    }

    @Test
    public void beaconSpotWinsOverGpsAndExpires() throws Exception {
        moveTo(35.6840, 139.7640);   // GPS: spot 2
        ActivityController<MainActivity> c = AppHost.startMain();
        MainActivity home = c.get();
        TextView text = home.findViewById(R.id.nearbyText);
        assertTrue(AppHost.waitFor(() -> "Old Stone Bridge".contentEquals(text.getText()), 8000));

        // The test reads the activity's own scanCallback field and first checks that the shadow
        // scanner has it registered.
        ScanCallback callback = home.scanCallback;
        assertTrue("scanning", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().contains(callback));
        String uuid = GuideConfig.getInstance().beaconId;
        // spot 3 (major 1, minor 3) from packets that must be ignored; spot 1 (1/1) from a near one
        // that is nearer than spot 2 (1/2)
        callback.onScanResult(1, result(uuid.replace('4', '5'), 0x4c, 3, -50));
        // Packets in order: an altered UUID, another company id, spot 3 at -90 dBm, spot 2 at -65,
        // and spot 1 at -50. The expected winner is spot 1, the strongest of the packets that
        // count.
        callback.onScanResult(1, result(uuid, 0x59, 3, -50));
        callback.onScanResult(1, result(uuid, 0x4c, 3, -90));
        callback.onScanResult(1, result(uuid, 0x4c, 2, -65));
        callback.onScanResult(1, result(uuid, 0x4c, 1, -50));
        assertTrue(AppHost.waitFor(() -> "Station Square".contentEquals(text.getText()), 5000));
        assertEquals(R.mipmap.ibeacon, icon(home));
        assertEquals(Color.BLUE, text.getCurrentTextColor());

        // With no further packets, the sighting expires within 10 s and the title returns to the
        // site name.
        assertTrue("sighting expires", AppHost.waitFor(() -> SITE.contentEquals(text.getText()), 10000));
        c.pause();
    }

    private void moveTo(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // Sets the fix that getLastKnownLocation returns for the GPS provider.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    private static int icon(MainActivity home) {
        // The resource id behind the nearby icon tells the gps and ibeacon mipmaps apart.
        return shadowOf(((ImageView) home.findViewById(R.id.nearbyIcon)).getDrawable()).getCreatedFromResId();
    }

    /** Flags, then manufacturer data: company, 0x02 0x15, UUID, major 1, minor, power -59. */
    private static ScanResult result(String uuid, int company, int minor, int rssi) {
        // Layout by index: bytes 0 to 2 are the flags, byte 3 is the length 26, covering bytes 4
        // to 29, and byte 4 is the manufacturer type. Bytes 5 to 6 hold the company, low byte
        // first, and bytes 7 to 8 the 0x02 0x15 prefix.
        byte[] b = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xff, (byte) company, 0, 2, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int k = 0; k < 16; k++) {
            // Each UUID byte comes from two hex digits. Pair 0 goes to b[9] and pair 15 to b[24].
            b[9 + k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        // Major takes b[25] to b[26], high byte first, so 0 then 1 gives major 1. Minor takes
        // b[27] to b[28], with b[27] left at 0, and b[29] is the power byte.
        b[26] = 1;
        b[28] = (byte) minor;
        b[29] = (byte) -59;
        // Every result comes from the same remote device address, and a fixed timestamp of 0 is
        // used.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(b), rssi, 0);
    }
}
