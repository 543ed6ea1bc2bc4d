/*
 * Draws an augmented-reality overlay of the visible spots. Each spot's location is projected
 * through the rotation matrix relative to the current position, and spots in front get a marker, a
 * leader line and a stacked label. setLocation and setRotationMatrix store new inputs and trigger
 * a redraw, and nothing is drawn until a location is set. Each draw rebuilds hits from the label
 * boxes, and the touch listener checks taps against them to report a spot index. Toggles control
 * the distance text, a 2000 m range filter and a cap of four labels.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mellelix.bastei.R;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.SpotSelectListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PoiView extends View {

    private List<Spot> spots;
    private Bitmap marker;
    /**
     * Refilled on each draw, so taps are tested only against the labels of the last frame.
     */
    private List<Hit> hits;
    private Rect markerBounds;
    private Location location;
    private float [] rotationMatrix = new float[16];
    private int viewWidth;
    /**
     * Half the marker's drawn width in pixels. The marker rect is 2*SIZE_HIT_X wide.
     */
    private final int SIZE_HIT_X = 20;
    private final int SIZE_ICON = 60;
    private final int SIZE_ICON_Y = 60;
    /**
     * Baseline y of the first label. Each further label moves down by SIZE_ICON + LABEL_SPACING.
     */
    private final int LABEL_OFFSET = 110;
    private final int LABEL_SPACING = 15;
    private SpotSelectListener spotSelectListener = null;
    private boolean showDistance = true;
    Context context;
    private boolean limitPois = false;
    private boolean rangeFilter = false;

    /**
     * Pairs an index into spots with the on-screen rectangle of that spot's label.
     */
    class Hit {
        int index;
        Rect bounds;
        public Hit(int i, Rect r) {
            index = i; bounds = r;
        }
    }

    public PoiView(final Context context) {
        super(context);
        this.context=context;
        // visibleSpots, so that the index handed to the listener is the one ListDataPage reads.
        spots = GuideConfig.getInstance().visibleSpots;
        marker = BitmapFactory.decodeResource(getResources(), R.mipmap.here);

        markerBounds = new Rect(0, 0, marker.getWidth(), marker.getHeight());

        // viewWidth is read once, after the first layout, and the listener then removes itself.
        // Until then viewWidth is 0, and onDraw's x check drops every marker. The API check picks
        // the removal method that exists on older versions.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                viewWidth = PoiView.this.getWidth();
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Only ACTION_DOWN is tested. hits are in drawing order, nearest first, so where
                // labels overlap the nearer spot wins. A miss returns false, so the event goes on
                // to other handlers.
                if(e.getAction()== MotionEvent.ACTION_DOWN){
                    for (Hit hit : hits) {
                        if (hit.bounds.contains((int) e.getX(), (int) e.getY())) {
                            Log.d(context.getPackageName(), "Touch " + hit.index);
                            if (spotSelectListener != null)
                                spotSelectListener.onSpotSelected(hit.index);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        hits = new ArrayList<>();
    }

    /**
     * Draws a white box padded 5 px on each side of the text, from SIZE_ICON_Y above y to 5 below
     * it, then black text with its baseline 4 px above y. It returns the box for hit testing. For
     * text 200 px wide at x=500, the box spans 395 to 605.
     */
    Rect drawLabel(Canvas canvas, String label, int x, int y, Paint paint) {
        int width = (int)paint.measureText(label);
        paint.setColor(Color.WHITE);
        Rect r = new Rect(x - width/2 - 5, y - SIZE_ICON_Y, x + width/2 + 5, y + 5);
        canvas.drawRect(r, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(label, x - width/2, y - 4, paint);
        return r;
    }

    public void toggleLimitPois(){
        limitPois = !limitPois;
    }

    public void toggleRangeFilter(){
        rangeFilter = !rangeFilter;
    }

    public void toggleShowDistance() {
        showDistance = !showDistance;
    }

    public boolean getLimitPois() {
        return limitPois;
    }

    public boolean getRangeFilter() {
        return rangeFilter;
    }

    public boolean getShowDistance() {
        return showDistance;
    }

    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    public void setRotationMatrix(float[] mat) {

        // The array passed in is kept itself, so later writes to it by the caller show up on the
        // next draw.
        rotationMatrix = mat;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a location there is no origin to project from, so nothing is drawn.
        if (location == null)
            return;

        hits.clear();

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        p.setTextSize(SIZE_ICON);
        p.setStrokeWidth(5);

        // spots sorted by distance, nearest first; spots at the same distance are all kept
        List<Map.Entry<Float, Integer>> distances = new ArrayList<>();

        // distanceTo returns metres, so with the range filter on, spots farther than 2 km are
        // dropped before sorting.
        for (int i = 0; i < spots.size(); ++i) {
            Location markerLocation = spots.get(i).location;
            float distance = location.distanceTo(markerLocation);
            if (rangeFilter && distance > 2000) {
                continue;
            }
            distances.add(new AbstractMap.SimpleEntry<>(distance, i));
        }
        // Nearest-first order sets the label stacking order and decides which spots survive the
        // four-label cap.
        Collections.sort(distances, (first, second) -> Float.compare(first.getKey(), second.getKey()));

        int numDrawn = 0;

        for(Map.Entry<Float, Integer> e: distances) {
            int i = e.getValue();
            Location markerLocation = spots.get(i).location;

            float[] originPos = CoordinateHelper.toWorldPosition(location);
            float[] targetPos = CoordinateHelper.toWorldPosition(markerLocation);

            // The spot's position is taken relative to the current location before it is rotated.
            float[] upAxisPos = CoordinateHelper.toRelativePosition(location, originPos, targetPos);

            float[] finalTargetPos = new float[4];
            // The fourth component of the result is divided out below to get screen coordinates.
            Matrix.multiplyMV(finalTargetPos, 0, rotationMatrix, 0, upAxisPos, 0);

            // only spots in front of the camera are drawn
            if (finalTargetPos[2] < 0) {
                // Maps the divided coordinates from -0.5..0.5 to pixels, with y flipped. For
                // example, x/w = 0.1 on a 1000 px wide canvas gives x = 600.
                float x = (finalTargetPos[0] / finalTargetPos[3] + 0.5f) * canvas.getWidth();
                float y = (0.5f - finalTargetPos[1] / finalTargetPos[3]) * canvas.getHeight();
                // Markers outside the measured width are skipped, and they are neither counted nor
                // made tappable.
                if (x > 0 && x < viewWidth) {
                    Rect r = new Rect((int) x - SIZE_HIT_X, (int)y - SIZE_ICON_Y, (int)x + SIZE_HIT_X, (int)y);
                    canvas.drawBitmap(marker, markerBounds, r, null);

                    p.setColor(Color.BLACK);

                    // Labels stack downward in drawing order, whatever the marker's height: the
                    // first at 110, the second at 185, the third at 260.
                    int labelYOffset = LABEL_OFFSET + numDrawn*(SIZE_ICON + LABEL_SPACING);

                    // The leader line runs from the top of the marker to the label's baseline,
                    // painted black with the 5 px stroke.
                    canvas.drawLine(x, (int)y - SIZE_ICON_Y, x, labelYOffset, p);

                    String label = spots.get(i).name;
                    // For example, 1534 m adds "(1.5 km)" after the name.
                    if (showDistance)
                        label += String.format("(%.1f km)", e.getKey()/1000.0f);

                    r = drawLabel(canvas, label, (int)x, labelYOffset, p);
                    ++numDrawn;
                    // The hit stores the label box, not the marker, so only the label can be
                    // tapped.
                    hits.add(new Hit(i, r));
                    // Only drawn spots count toward the cap. Spots skipped for being behind or
                    // off-screen do not.
                    if (limitPois && numDrawn >= 4)
                        break;
                }
            }
        }
    }

    public void setSpotSelectListener(SpotSelectListener l) {
        spotSelectListener = l;
    }
}
