/*
 * Builds a chapter in two steps. parse takes the BUTTONx row and derives the file names from its
 * key; applyTokens then takes the letter row and adds numbered picture and caption files and the
 * map position. Link icons and urls come as pairs after the title and are kept in two parallel
 * lists read by index.
 */
package com.mellelix.dev3.config;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One chapter (home button A to D). Its BUTTONx row gives the title and pairs of link icon stem
 * and link url; its letter row (x, name, picture count, latitude, longitude) gives the pictures
 * and the place. The file names follow ContentUpdater: "A" gives button_a.html, button_a_pano.jpg
 * and button_a_01.jpg/button_a_01.txt and so on.
 */
public class ChapterInfo {
    public String key;
    public String title;
    public String textFile, panoFile;
    public List<String> pictures = new ArrayList<String>();
    public List<String> textFiles = new ArrayList<String>();
    public LatLng location;
    public List<String> links = new ArrayList<String>();
    private List<String> icons = new ArrayList<String>();

    public static ChapterInfo parse(String[] tok) {
        ChapterInfo info = new ChapterInfo();
        info.key = tok[0];
        info.title = tok[1];
        // substring(6) drops the six letters of BUTTON, so BUTTONC gives stem button_c; a key
        // shorter than six characters throws.
        String stem = "button_" + tok[0].substring(6).toLowerCase();
        info.textFile = stem + ".html";
        info.panoFile = stem + "_pano.jpg";
        for (int i = 2; i < tok.length; i += 2) {
            info.icons.add(tok[i]);
            // A last icon with no url after it gets an empty url, so links and icons always have
            // the same length.
            info.links.add(i + 1 < tok.length ? tok[i + 1] : "");
        }
        return info;
    }

    public void applyTokens(String[] tok) {
        // This row's key is the bare letter, so C gives button_c, the same stem parse builds from
        // BUTTONC.
        String stem = "button_" + tok[0].toLowerCase();
        Spot.addNumberedFiles(stem, Spot.field(tok, 2, "0"), pictures, textFiles);
        if (Spot.field(tok, 3, null) != null && Spot.field(tok, 4, null) != null) {
            // location stays null unless both fields are present and non-empty; a non-numeric
            // value throws NumberFormatException.
            location = new LatLng(Double.parseDouble(tok[3]), Double.parseDouble(tok[4]));
        }
    }

    /**
     * The normal and pressed icons of link n, {stem_0.png, stem_1.png}, or null when the row
     * names no icon for it.
     */
    public String[] getButtonImages(int n) {
        if (n >= icons.size() || icons.get(n).length() == 0) return null;
        return new String[]{icons.get(n) + "_0.png", icons.get(n) + "_1.png"};
    }
}
