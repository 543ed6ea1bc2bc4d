/*
 * Builds one reference item from a row of at least four fields.
 */
package com.mellelix.dev3.config;

/**
 * One REFn row: REFn, title, type, url. The type is "youtube", "web" or the stem of an own icon,
 * which ContentUpdater fetches as stem.png.
 */
public class ReferenceItem {
    public String title;
    public String type;
    public String url;

    public static ReferenceItem parse(String[] tok) {
        ReferenceItem item = new ReferenceItem();
        item.title = tok[1];
        item.type = tok[2];
        // Only the two built-in types are lower-cased, so YouTube becomes youtube while an icon
        // stem keeps its case.
        if (item.type.equalsIgnoreCase("youtube") || item.type.equalsIgnoreCase("web"))
            item.type = item.type.toLowerCase();
        item.url = tok[3];
        return item;
    }
}
