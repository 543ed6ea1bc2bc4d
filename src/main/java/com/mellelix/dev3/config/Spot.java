/*
 * Builds a Spot from one csv row, deriving all file names from the number in its first field.
 * Missing or empty numeric fields get defaults through field. addNumberedFiles and field are
 * shared with ChapterInfo, which builds its chapters by the same rules.
 */
package com.mellelix.dev3.config;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One numbered row of the guide csv:
 * number, name, picture count, latitude, longitude, radius (m), major, minor, max distance (cm),
 * map x, map y. Latitude and longitude are needed; the fields after them may be empty or
 * missing. The file names follow ContentUpdater: "3" gives 3.html, 3.png, 3.mp3, 3_pano.jpg and
 * 3_01.jpg/3_01.txt and so on.
 */
public class Spot {
    public String code;
    public String name;
    public LatLng position;
    public Location location;
    public List<String> pictureFiles = new ArrayList<String>();
    public List<String> captionFiles = new ArrayList<String>();
    public String contentFile, audioFile, imageName, panoName;
    public int radius, major, minor, maxDistance, mapX, mapY;
    /**
     * Stays Double.MAX_VALUE until a caller stores a distance, so an unmeasured spot compares
     * larger than any measured one.
     */
    public double distance = Double.MAX_VALUE;

    public static Spot parse(String[] tok) {
        Spot spot = new Spot();
        spot.code = tok[0];
        spot.name = tok[1];
        String stem = tok[0];
        spot.contentFile = stem + ".html";
        spot.imageName = stem + ".png";
        spot.audioFile = stem + ".mp3";
        spot.panoName = stem + "_pano.jpg";
        addNumberedFiles(stem, field(tok, 2, "0"), spot.pictureFiles, spot.captionFiles);
        // Without both coordinates, position and location stay null; a non-numeric value throws
        // NumberFormatException.
        if (field(tok, 3, null) != null && field(tok, 4, null) != null) {
            double lat = Double.parseDouble(tok[3]);
            double lng = Double.parseDouble(tok[4]);
            spot.position = new LatLng(lat, lng);
            // The provider name is only a label. Only latitude and longitude are set, so altitude
            // stays 0.
            spot.location = new Location("csv");
            spot.location.setLatitude(lat);
            spot.location.setLongitude(lng);
        }
        spot.radius = Integer.parseInt(field(tok, 5, "0"));
        // Defaults when a field is empty or missing: major and minor -1, radius and maxDistance 0,
        // mapX and mapY Integer.MAX_VALUE.
        spot.major = Integer.parseInt(field(tok, 6, "-1"));
        spot.minor = Integer.parseInt(field(tok, 7, "-1"));
        spot.maxDistance = Integer.parseInt(field(tok, 8, "0"));
        spot.mapX = Integer.parseInt(field(tok, 9, String.valueOf(Integer.MAX_VALUE)));
        spot.mapY = Integer.parseInt(field(tok, 10, String.valueOf(Integer.MAX_VALUE)));
        return spot;
    }

    /**
     * stem_01.jpg/stem_01.txt up to the count, as ContentUpdater.addNumberedFiles names them.
     */
    static void addNumberedFiles(String stem, String count, List<String> pictures, List<String> captions) {
        // Example: stem 3 and count 2 add 3_01.jpg and 3_02.jpg with 3_01.txt and 3_02.txt. Count
        // 0 adds nothing, and a non-numeric count throws.
        for (int i = 1; i <= Integer.parseInt(count); i++) {
            String name = stem + "_" + String.format("%02d", i);
            pictures.add(name + ".jpg");
            captions.add(name + ".txt");
        }
    }

    /**
     * The field at index i, or def when the row is shorter or the field is empty.
     */
    static String field(String[] tok, int i, String def) {
        // An empty field counts as missing, so an empty cell and an absent one give the same
        // default.
        if (i >= tok.length || tok[i].length() == 0) return def;
        return tok[i];
    }
}
