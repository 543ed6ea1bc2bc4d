/*
 * Checks GuideConfig's parse of the bundled sample csv field by field, then its handling of a
 * malformed row, then BeaconPacket's decoding of an iBeacon advertisement that advertisement
 * builds byte by byte. GuideConfig.resetInstance rereads the csv from the app's guide folder and
 * returns the new shared instance. A test can therefore overwrite that file and reset to parse it.
 * tearDown restores the bundled files and resets again, so later tests see the sample guide.
 */
package com.mellelix.dev3.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mellelix.bastei.R;
import com.mellelix.dev3.MelleLixApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The guide csv as GuideConfig reads it, and the iBeacon advertisements MainActivity hands to BeaconPacket. */
@RunWith(RobolectricTestRunner.class)
public class GuideConfigTest {

    @After
    public void tearDown() {
        // GuideConfig's instance outlives the test: leave it on the bundled guide
        MelleLixApp.restoreBundledResources(MelleLixApp.getAppContext(), true);
        GuideConfig.resetInstance();
    }

    @Test
    public void sampleGuideParses() {
        // resetInstance parses the csv again from the guide folder, which holds the bundled guide
        // the application restored.
        GuideConfig config = GuideConfig.resetInstance(); // the guide the application restored
        assertNull(config.error);
        assertEquals("Sample City Walk", config.name);
        assertEquals("2024-06-01", config.updateNote);
        assertTrue(config.updateLink.startsWith("Welcome"));
        assertTrue(config.gpsRequired);
        assertEquals("4A7F3C21-9B5E-4D2A-8C61-0E3F5A9B7D12", config.beaconId);
        assertEquals("ca-app-pub-3940256099942544/6300978111", config.admobIds.get(1));
        assertEquals(Arrays.asList(0, 1, 0, 1, 0, 0, 1), config.options);

        assertEquals(4, config.buttons.size());
        ChapterInfo a = config.findButton("A");
        assertEquals("History", a.title);
        assertEquals("button_a.html", a.textFile);
        assertEquals(Arrays.asList("button_a_01.jpg", "button_a_02.jpg"), a.pictures);
        assertEquals(Arrays.asList("button_a_01.txt", "button_a_02.txt"), a.textFiles);
        // Button locations expose a longitude field, while spots below hold an android Location.
        assertEquals(139.7650, a.location.longitude, 1e-9);
        // Button A's images for index 1 come as a two-element array.
        assertArrayEquals(new String[]{"next_0.png", "next_1.png"}, a.getButtonImages(1));
        assertEquals("https://example.com/history-2.html", a.links.get(1));
        // A button without a location or images gives null, not an empty value.
        assertNull(config.findButton("C").location);
        assertNull(config.findButton("C").getButtonImages(0));

        assertEquals(3, config.spots.size());
        Spot second = config.spots.get(1);
        assertEquals("2", second.code);
        assertEquals("Old Stone Bridge", second.name);
        assertEquals(Arrays.asList("2_01.jpg", "2_02.jpg"), second.pictureFiles);
        assertEquals("2.mp3", second.audioFile);
        assertEquals(35.6840, second.location.getLatitude(), 1e-9);
        assertEquals(150, second.radius);
        assertEquals(2, second.minor);
        assertEquals(500, second.maxDistance);
        assertEquals(180, second.mapX);
        assertEquals(60, second.mapY);
        // A spot without pictures gets an empty list, not null.
        assertTrue(config.spots.get(2).pictureFiles.isEmpty());

        assertEquals(2, config.references.size());
        assertEquals("Web sites", config.references.get(1).title);
        assertEquals(2, config.references.get(0).items.size());
        assertEquals("youtube", config.references.get(0).items.get(0).type);
        assertEquals("guide", config.references.get(0).items.get(1).type);
        assertEquals("https://example.com/city.html", config.references.get(1).items.get(0).url);
        // The download row names port 18080, where UpdateTest's server listens.
        assertEquals("http://localhost:18080/en/map.jpg", config.downloads.get(0).url);
    }

    @Test
    public void badNumberSetsErrorWithItsLine() throws Exception {
        Context context = MelleLixApp.getAppContext();
        File csv = new File(context.getExternalFilesDir(context.getString(R.string.dirName)),
                context.getString(R.string.CSV_FILE));
        Files.write(csv.toPath(), "NAME,Broken\n1,One,0\n2,Two,two\n3,Three,0\nEND,-\n".getBytes(UTF_8));
        GuideConfig config = GuideConfig.resetInstance();
        // The message gives the 1-based line number and that line's raw text; config.error is also
        // the assert message, so a failure shows it.
        assertTrue(config.error, config.error.startsWith("Error parsing config at line 3:\n2,Two,two"));
        assertEquals("Broken", config.name);
        assertEquals(1, config.spots.size());
    }

    @Test
    public void iBeaconAdvertisementParses() {
        byte[] uuid = {0x4A, 0x7F, 0x3C, 0x21, (byte) 0x9B, 0x5E, 0x4D, 0x2A,
                (byte) 0x8C, 0x61, 0x0E, 0x3F, 0x5A, (byte) 0x9B, 0x7D, 0x12};
        BeaconPacket packet = BeaconPacket.parse(advertisement(0x4C, uuid, 0x0102, 0x0304, -59));
        assertTrue(packet.valid);
        // The 16 uuid bytes come out as uppercase hex grouped 8-4-4-4-12.
        assertEquals("4A7F3C21-9B5E-4D2A-8C61-0E3F5A9B7D12", packet.beaconId);
        assertEquals(0x0102, packet.major);
        assertEquals(0x0304, packet.minor);
        // The distance grows as the received signal weakens against the -59 calibration.
        assertTrue(packet.calculateDistance(-50) < packet.calculateDistance(-59));
        assertTrue(packet.calculateDistance(-59) < packet.calculateDistance(-70));
        assertTrue(packet.calculateDistance(-70) < packet.calculateDistance(-90));
        // A signal of 0 gives a negative distance.
        assertTrue(packet.calculateDistance(0) < 0);

        // A company id byte of 0x59 is rejected even though the rest has the same layout.
        assertFalse(BeaconPacket.parse(advertisement(0x59, uuid, 1, 1, -59)).valid); // another maker's data
        // Flags only, with no manufacturer data, is invalid.
        assertFalse(BeaconPacket.parse(new byte[]{0x02, 0x01, 0x06}).valid);
    }

    /** Flags, then manufacturer data: company id (little endian), 0x02 0x15, uuid, major, minor, power. */
    private static byte[] advertisement(int company, byte[] uuid, int major, int minor, int power) {
        // 0x1A = 26 counts the 0xFF type, 2 company bytes, 0x02 0x15 and 21 payload bytes; 0x15 =
        // 21 is 16 uuid + 2 major + 2 minor + 1 power. The company id's high byte is always 0
        // here.
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, (byte) company, 0x00, 0x02, 0x15};
        // 30 bytes in all: 9 header bytes and 21 payload bytes.
        byte[] record = Arrays.copyOf(head, head.length + 21);
        System.arraycopy(uuid, 0, record, head.length, 16);
        int i = head.length + 16;
        // Major and minor are stored big-endian, so 0x0102 becomes 0x01, 0x02.
        record[i] = (byte) (major >> 8);
        record[i + 1] = (byte) major;
        record[i + 2] = (byte) (minor >> 8);
        record[i + 3] = (byte) minor;
        // Power goes in as a signed byte, so -59 is stored as 0xC5.
        record[i + 4] = (byte) power;
        return record;
    }
}
