/*
 * Holds one tab's index and title, both set by the caller, and its items in the order addItem
 * receives them.
 */
package com.mellelix.dev3.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of page D, made by the REF row; its items come from the REFn rows (n is one-based).
 */
public class PageReference {
    public int index;
    public String title;
    public List<ReferenceItem> items = new ArrayList<ReferenceItem>();

    public void addItem(ReferenceItem item) {
        items.add(item);
    }
}
