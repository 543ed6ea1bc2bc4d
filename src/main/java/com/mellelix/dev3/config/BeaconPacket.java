/*
 * Scans a BLE scan record's advertising structures for the first iBeacon block and copies its
 * fields into a new packet. valid stays false when none is found, the record is null or a length
 * runs past the end. calculateDistance then turns an rssi into centimetres using the packet's
 * measured power.
 */
package com.mellelix.dev3.config;

import java.util.Locale;

/**
 * An iBeacon advertisement: the Apple manufacturer data (AD type 0xFF, company 0x4C 0x00, then
 * 0x02 0x15) with the proximity UUID, major, minor and the measured power at 1 m.
 */
public class BeaconPacket {
    public boolean valid = false;
    public String beaconId;
    public int major, minor;
    public int measuredPower;

    public static BeaconPacket parse(byte[] scanRecord) {
        BeaconPacket packet = new BeaconPacket();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            // Each structure is a length byte followed by that many bytes of type and data, so the
            // next one starts len + 1 further on; a zero length ends the scan.
            int len = scanRecord[i] & 0xff;
            if (len == 0 || i + len >= scanRecord.length) break;
            int d = i + 2;
            // len >= 26 ensures d + 24, the measured-power byte, lies inside this structure.
            if ((scanRecord[i + 1] & 0xff) == 0xff && len >= 26
                    && (scanRecord[d] & 0xff) == 0x4c && scanRecord[d + 1] == 0x00
                    && scanRecord[d + 2] == 0x02 && scanRecord[d + 3] == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int k = 0; k < 16; k++) {
                    hex.append(String.format(Locale.US, "%02X", scanRecord[d + 4 + k] & 0xff));
                    // Dashes after bytes 4, 6, 8 and 10 give the 8-4-4-4-12 UUID form.
                    if (k == 3 || k == 5 || k == 7 || k == 9) hex.append('-');
                }
                packet.beaconId = hex.toString();
                packet.major = ((scanRecord[d + 20] & 0xff) << 8) | (scanRecord[d + 21] & 0xff);
                packet.minor = ((scanRecord[d + 22] & 0xff) << 8) | (scanRecord[d + 23] & 0xff);
                // Read as a signed byte, so 0xC5 becomes -59.
                packet.measuredPower = scanRecord[d + 24];
                packet.valid = true;
                break;
            }
            i += len + 1;
        }
        return packet;
    }

    /**
     * Distance in centimetres, the unit of Spot.maxDistance, estimated from the ratio of rssi to
     * the measured power; -1 when either is 0.
     */
    public long calculateDistance(int rssi) {
        if (rssi == 0 || measuredPower == 0) return -1;
        double ratio = rssi * 1.0 / measuredPower;
        double metres;
        // Example: measured power -59 and rssi -59 give ratio 1.0 and 0.89976 + 0.111 = 1.01 m,
        // returned as 101. Rssi -50 gives ratio 0.847, then 0.847^10 = 0.19 m, returned as 19.
        if (ratio < 1.0)
            metres = Math.pow(ratio, 10);
        else
            metres = 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
        return Math.round(metres * 100);
    }
}
