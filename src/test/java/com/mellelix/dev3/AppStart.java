/*
 * Starts the home screen once, waits for its six images, then prints the guide text and which
 * images loaded.
 */
package com.mellelix.dev3;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellelix.bastei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host here, Robolectric: `mvn -B test -Dtest=AppStart`. Starts the app
 * through the launcher intent with storage and location granted and prints what the home screen
 * shows. Not a test of the suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.grantAll();
        MainActivity home = AppHost.startMain().get();
        // ids and names are parallel arrays: names[i] is the label printed for the view ids[i].
        int[] ids = {R.id.imagehome, R.id.nearbyIcon, R.id.imgBtnA, R.id.imgBtnB, R.id.imgBtnC, R.id.imgBtnD};
        String[] names = {"home.jpg", "site.png", "button_a.png", "button_b.png", "button_c.png", "button_d.png"};
        // Waits up to 5 s for every image to get a drawable; the result is ignored, so after a
        // timeout the output is still printed, with the empty ones as missing.
        AppHost.waitFor(() -> {
            for (int id : ids) {
                // A null drawable means that view's image isn't set yet, so the wait goes on.
                if (((ImageView) home.findViewById(id)).getDrawable() == null) return false;
            }
            return true;
        }, 5000);
        System.out.println("Guide: " + ((TextView) home.findViewById(R.id.nearbyText)).getText());
        for (int i = 0; i < ids.length; i++) {
            Drawable d = ((ImageView) home.findViewById(ids[i])).getDrawable();
            System.out.println(names[i] + ": " + (d != null ? "loaded" : "missing"));
        }
    }
}
