/*
 * Creates a PageItem for each position the pager asks for and decodes that picture from the
 * ContentUpdater's local copy into it. On destroyItem it removes the page and recycles its bitmap.
 * Each page owns its own bitmap, so a bitmap lives only as long as the pager holds its page.
 */
package com.mellelix.dev3.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.PageItem;

import java.util.List;

/**
 * One zoomable PageItem per picture file, fitted to the pager's size. Each page is tagged with its
 * Integer position, so the current page is found with findViewWithTag(getCurrentItem()).
 */
public class PictureAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> files;
    private final ContentUpdater storage;
    private final int width;
    private final int height;

    public PictureAdapter(Context context, List<String> files, ContentUpdater storage, int width, int height) {
        this.context = context;
        this.files = files;
        this.storage = storage;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final PageItem page = new PageItem(context);
        // Decoded anew each time the pager creates the page; nothing is cached between pages.
        final Bitmap bmp = BitmapFactory.decodeFile(storage.getLocalFile(files.get(position)).getAbsolutePath());
        // A missing or unreadable file leaves the page empty.
        if (bmp != null) {
            page.setMapImage(bmp, width, height);
        }
        // On a new page refresh only invalidates, since scrolling starts false.
        page.setScaleEnabled(true).setDragEnabled(true).refresh();
        page.setTag(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After removal, release recycles the bitmap and drops the listener, so the page must not
        // be reused.
        container.removeView((View) object);
        ((PageItem) object).release();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
