/*
 * Draws one bitmap under a scale and offset that pinch and drag gestures change, and reports every
 * change to an optional MapEventListener so overlays can follow. setMapImage computes the fitted
 * rectangle once. zoomBy and moveBy change scale and offset and both end in moved, which clamps
 * the offset, calls onMapUpdated and redraws. onTouchEvent feeds the ScaleGestureDetector and
 * tracks the finger centre for dragging, and onDraw applies the transform then calls onMapRedrawn.
 * Gestures stay off until setScaleEnabled or setDragEnabled; after release nothing is drawn.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap fitted into a box of a given size at the view's top-left, and lets the user zoom
 * it with a pinch and drag it. A box point p is drawn at p * getScale() + getOffset(); scale 1 and
 * offset 0 is the fitted view. Also the page view of the picture pagers.
 */
public class PageItem extends View {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    private Bitmap bitmap;
    private final RectF imageRect = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int boxWidth;
    private int boxHeight;

    private float scale = MIN_SCALE;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;

    private boolean scaleEnabled = false;
    private boolean dragEnabled = false;
    /**
     * Set by setScrolling, cleared on each new touch by handleTouchDown and read only by refresh.
     */
    private boolean scrolling = false;

    private float lastX;
    private float lastY;
    private final ScaleGestureDetector scaleDetector;
    private MapEventListener listener;

    public PageItem(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    /**
     * Shows bmp fitted into a width x height box (aspect kept, centred in the box) at scale 1.
     */
    public void setMapImage(Bitmap bmp, int width, int height) {
        bitmap = bmp;
        boxWidth = width;
        boxHeight = height;
        // bmp must not be null, since its size is read. Example: a 2000x1000 bitmap in a 1000x800
        // box gives fit min(0.5, 0.8) = 0.5, a 1000x500 image and imageRect (0, 150, 1000, 650).
        final float fit = Math.min((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
        final float w = bmp.getWidth() * fit;
        final float h = bmp.getHeight() * fit;
        imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        // A new image always starts unzoomed, and the listener is not told of this reset.
        scale = MIN_SCALE;
        offsetX = 0.0f;
        offsetY = 0.0f;
        invalidate();
    }

    public void setEventListener(MapEventListener l) {
        listener = l;
    }

    public PageItem setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
        return this;
    }

    public PageItem setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        return this;
    }

    /**
     * Marks that the user is scrolling this page; refresh then keeps a zoomed page's drag from
     * being taken by the parent (the pager).
     */
    public PageItem setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        return this;
    }

    public void refresh() {
        // Only a zoomed page asks the parent to stop intercepting, so at scale 1 the pager still
        // turns pages on a swipe.
        if (scrolling && scale > MIN_SCALE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    /** A new touch begins: the previous scroll is over. */
    public void handleTouchDown() {
        scrolling = false;
    }

    public float getScale() {
        return scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /** Back to the fitted view. */
    public void fitToScreen() {
        scale = MIN_SCALE;
        offsetX = 0.0f;
        offsetY = 0.0f;
        moved();
    }

    public void clearOverlays() {
        // Removes the drawables and views added to this view's ViewOverlay.
        getOverlay().clear();
        invalidate();
    }

    public void release() {
        listener = null;
        // The bitmap is recycled here, so it must not be shared with another view that still draws
        // it.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (!scaleEnabled) {
            return;
        }
        // The clamped scale is used in the ratio below, so at a limit the ratio is 1 and the
        // offset stays put.
        final float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        // The box point under the focus stays under it.
        offsetX = focusX - (focusX - offsetX) * newScale / scale;
        offsetY = focusY - (focusY - offsetY) * newScale / scale;
        scale = newScale;
        moved();
    }

    private void moveBy(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
        moved();
    }

    /** Keeps the zoomed box covering the fitted box, then reports and redraws. */
    private void moved() {
        // Example: boxWidth 1000 at scale 2 keeps offsetX between -1000 and 0. At scale 1 both
        // bounds are 0, so the fitted view cannot be dragged.
        offsetX = Math.max(boxWidth - boxWidth * scale, Math.min(0.0f, offsetX));
        offsetY = Math.max(boxHeight - boxHeight * scale, Math.min(0.0f, offsetY));
        if (listener != null) {
            listener.onMapUpdated(this);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scaleEnabled && !dragEnabled) {
            // With neither gesture on, the event goes to View's own handling and the detector is
            // not fed.
            return super.onTouchEvent(event);
        }
        // Fed every event; its onScale calls zoomBy, which returns at once while scaling is off.
        scaleDetector.onTouchEvent(event);

        // Drag follows the centre of the fingers that stay down.
        final int action = event.getActionMasked();
        // The lifting finger is still part of an ACTION_POINTER_UP event, so its index is left out
        // of the sum.
        final int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0.0f;
        float sumY = 0.0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        final float x = sumX / count;
        final float y = sumY / count;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Resetting the last centre whenever a finger comes or goes keeps the jump in the
                // centre from being taken as a drag.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled) {
                    moveBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // Sent on cancel as well as when the last finger lifts.
                    listener.onMapReleased(this);
                }
                break;
        }
        // Consumes every event once either gesture is on, so the rest of the gesture keeps coming
        // to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.save();
        // Translating and then scaling draws a box point p at p * scale + offset, the same mapping
        // getScale and the getOffset methods give overlays.
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, null, imageRect, paint);
        canvas.restore();
        if (listener != null) {
            // Called on every draw, including the redraw that moved requests right after
            // onMapUpdated.
            listener.onMapRedrawn(this);
        }
    }
}
