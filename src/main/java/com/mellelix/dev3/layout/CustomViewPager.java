/*
 * Turns pages on a main-thread Handler. advance moves to the next page, wrapping to 0, and posts
 * itself again, so one posted runnable keeps the pager turning until stopAutoPlay or detaching
 * removes it.
 */
package com.mellelix.dev3.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that can turn its pages by itself every flip interval, going back to the first page
 * after the last.
 */
public class CustomViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long flipInterval = 3000L;
    private boolean autoPlaying = false;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            final PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                final int next = getCurrentItem() + 1;
                // Example: with 4 pages, page 3 moves to 0 and page 1 to 2.
                setCurrentItem(next < adapter.getCount() ? next : 0);
            }
            // Rescheduled even without pages, so turning begins once the adapter has some.
            handler.postDelayed(this, flipInterval);
        }
    };

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlipInterval(long milliseconds) {
        // Takes effect at the next scheduling; a turn already posted keeps its old delay.
        flipInterval = milliseconds;
    }

    public void startAutoPlay() {
        autoPlaying = true;
        // Removing first keeps a single chain of posts, so calling start twice does not turn two
        // pages per interval.
        handler.removeCallbacks(advance);
        handler.postDelayed(advance, flipInterval);
    }

    public void stopAutoPlay() {
        autoPlaying = false;
        handler.removeCallbacks(advance);
    }

    public boolean isAutoPlaying() {
        return autoPlaying;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A closed screen's pager must not keep turning.
        stopAutoPlay();
        super.onDetachedFromWindow();
    }
}
