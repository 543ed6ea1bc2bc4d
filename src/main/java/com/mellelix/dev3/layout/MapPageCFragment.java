/*
 * Shows the map image from map.jpg, fitted and zoomable, with a pin for every spot that has map
 * coordinates, and a name label that opens that spot in ListDataPage when tapped. After the first
 * layout pass, the global layout listener fits the bitmap into the map flipper, creates a PageItem
 * and places all pins. PageItem callbacks copy zoom and pan into zoomScale, panX and panY. The
 * pins and the label are then moved together by one transform from map pixels to layer pixels. The
 * beacon-selected spot, if any, is drawn with the red pin.
 */
package com.mellelix.dev3.layout;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.MapEventListener;
import com.mellelix.dev3.PageItem;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.StateTabText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapPageCFragment extends Fragment implements MapEventListener,
        View.OnClickListener {

    public static MapPageCFragment newInstance() {
        return new MapPageCFragment();
    }

    private int imageWidth;
    private int imageHeight;
    private int displayWidth;
    private int displayHeight;
    private int displayLeft;
    private int displayTop;
    private float fitScale;

    private PageItem mapView;
    private ViewFlipper mapFlipper;
    private StateTabText mapTab;
    private FrameLayout markerLayer;

    private Bitmap selectedMarker;
    private Bitmap normalMarker;
    private List<ImageView> markerViews;

    private int markerX;
    private int markerY;
    private int labelWidth;
    private int labelHeight;
    private TextView infoLabel;
    /**
     * Spot index passed in as the beacon argument, or -1 when none; it picks the red pin and is
     * forwarded to ListDataPage.
     */
    private int selectedIndex;

    private boolean labelVisible = false;
    private float zoomScale = 1.0F;
    private float panX = 0.0F;
    private float panY = 0.0F;


    /**
     * Creates a pin for every visible spot with map coordinates, keeping null slots so list and
     * spot indices match. For example, spots with coordinates at 0 and 2 only, and selectedIndex
     * 2, give [navy pin, null, red pin].
     */
    void rebuildMarkers() {
        for (int i = 0; i < markerLayer.getChildCount(); ++i) {
            final View v = markerLayer.getChildAt(i);
            if (v != mapFlipper) {
                markerLayer.removeView(v);
            }
        }

        // This method is called only from onGlobalLayout after mapView is assigned, so mapView is
        // set here.
        mapView.clearOverlays();
        markerViews.clear();
        final GuideConfig conf = GuideConfig.getInstance();
        for (int i = 0; i < conf.visibleSpots.size(); ++i) {
            final Spot spot = conf.visibleSpots.get(i);
            // Integer.MAX_VALUE in either coordinate marks a spot with no map position.
            if (spot.mapX != Integer.MAX_VALUE && spot.mapY != Integer.MAX_VALUE) {
                final ImageView pin = new ImageView(getActivity());
                pin.setImageBitmap(i == selectedIndex ? selectedMarker : normalMarker);
                // Pins are 100 by 100 pixels; the -50 in the transforms puts the pin's centre on
                // the spot.
                final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
                lp.setMargins(0, 0, 0, 0);
                pin.setLayoutParams(lp);
                pin.setOnClickListener(this);
                markerViews.add(pin);
                markerLayer.addView(pin);
            } else {
                markerViews.add(null);
            }
        }
    }

    void hideLabel() {
        labelVisible = false;
        markerLayer.removeView(infoLabel);
    }

    /**
     * Uses the same transform as the pins and centres the label above the pin. Example: pin corner
     * (250, 250) and a 200 by 60 label give (200, 185). Near the top edge, the label moves to ly +
     * 105, just below the pin.
     */
    void positionLabel() {
        if (labelVisible) {
            final float lx = displayLeft + markerX * fitScale * zoomScale + panX - 50;
            final float ly = displayTop + markerY * fitScale * zoomScale + panY - 50;

            if (lx < displayLeft || ly < displayTop || lx > displayLeft + displayWidth || ly > displayTop + displayHeight)
                infoLabel.setVisibility(View.INVISIBLE);
            else
                infoLabel.setVisibility(View.VISIBLE);

            float labelX = lx - (labelWidth / 2 - 50);
            float labelY = ly - (labelHeight + 5);

            if (labelX < 20) {
                labelX = 20;
            } else if (labelX + labelWidth > displayLeft + displayWidth) {
                labelX = displayLeft + displayWidth - labelWidth - 20;
            }
            if (labelY < displayTop + 20) {
                labelY += labelHeight + 100 + 10;
            }

            infoLabel.setX(labelX);
            infoLabel.setY(labelY);
        }
    }

    /**
     * Moves each pin to displayLeft + mapX · fitScale · zoomScale + panX − 50, and the same for y,
     * hiding pins whose corner falls outside the display rectangle.
     */
    void updateMarkerPositions() {
        final GuideConfig conf = GuideConfig.getInstance();
        for (int i = 0; i < markerViews.size(); ++i) {
            final ImageView pin = markerViews.get(i);
            if (pin == null)
                continue;
            final Spot spot = conf.visibleSpots.get(i);
            final float x = displayLeft + spot.mapX * fitScale * zoomScale + panX - 50;
            final float y = displayTop + spot.mapY * fitScale * zoomScale + panY - 50;
            pin.setX(x);
            pin.setY(y);
            pin.setVisibility(x < displayLeft || y < displayTop || x > displayLeft + displayWidth || y > displayTop + displayHeight ? View.INVISIBLE : View.VISIBLE);
        }
        // Moves the label as well, so during zoom and pan it tracks its pin.
        positionLabel();
    }

    /**
     * Requires a valid visibleSpots index. The label is added without being removed first, so
     * callers must remove it beforehand; the pin-tap path in onClick does this through hideLabel.
     */
    void showLabelFor(int index) {
        final GuideConfig conf = GuideConfig.getInstance();

        Spot spot = conf.visibleSpots.get(index);

        labelVisible = true;
        markerX = spot.mapX;
        markerY = spot.mapY;
        infoLabel.setText(spot.name);
        // UNSPECIFIED measurement gives the natural text size before layout, which positionLabel
        // needs for centring.
        infoLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        labelWidth = infoLabel.getMeasuredWidth();
        labelHeight = infoLabel.getMeasuredHeight();
        infoLabel.setOnClickListener(this);
        infoLabel.setTag(index);

        markerLayer.addView(infoLabel);

        positionLabel();

    }

    @Override
    public void onMapUpdated(PageItem m) {
        zoomScale = m.getScale();
        panX = m.getOffsetX();
        panY = m.getOffsetY();
        updateMarkerPositions();
    }

    @Override
    public void onMapReleased(PageItem m) {
        // Removes the label when PageItem reports a release.
        if (labelVisible)
            hideLabel();
    }

    @Override
    public void onMapRedrawn(PageItem m) {
        zoomScale = m.getScale();
        panX = m.getOffsetX();
        panY = m.getOffsetY();
        updateMarkerPositions();
    }

    @Override
    public void onClick(View v) {
        // Pins are plain ImageView and the label is a plain TextView; the exact class check tells
        // them apart.
        if (v.getClass() == ImageView.class) {
            final GuideConfig conf = GuideConfig.getInstance();

            hideLabel();

            // Matches the tapped pin by identity; its index in markerViews is the spot index.
            for (int i = 0; i < markerViews.size(); ++i) {
                if (markerViews.get(i) == v) {
                    Log.d(getActivity().getPackageName(), "tapped " + conf.visibleSpots.get(i).name);
                    showLabelFor(i);
                    break;
                }
            }
        } else if (v.getClass() == TextView.class) {
            if(v.getTag()==null)
                return;
            Bundle bundle = new Bundle();
            bundle.putInt(AppPrefs.index, (Integer) v.getTag());
            bundle.putInt(AppPrefs.beacon, selectedIndex);
            // Unlike the list-data map, this also sets the subPage flag in the extras passed to
            // ListDataPage.
            bundle.putBoolean(AppPrefs.subPage,true);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(getActivity(), ListDataPage.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // Bundle.
        selectedIndex = getArguments().getInt(AppPrefs.beacon, -1);
        final View v = inflater.inflate(R.layout.fragment_map_pagec,
                container, false);

        markerLayer = (FrameLayout) v.findViewById(R.id.frame);
        mapFlipper = (ViewFlipper) v.findViewById(R.id.map);

        // The tab lives in the host activity's layout; setState(true) is applied to it whenever
        // this view is created.
        mapTab = (StateTabText) getActivity().findViewById(R.id.pageC_map);
        mapTab.setState(true);

        selectedMarker = BitmapFactory.decodeResource(getResources(),
                R.mipmap.icon_ibeacon5_red);
        normalMarker = BitmapFactory.decodeResource(getResources(),
                R.mipmap.icon_ibeacon5_navy);

        markerViews = new ArrayList<ImageView>();

        infoLabel = new TextView(getActivity());
        infoLabel.setTextSize(14.0f);
        infoLabel.setTypeface(null, Typeface.BOLD);
        infoLabel.setBackgroundResource(R.drawable.border);
        infoLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        infoLabel.setPadding(15, 15, 15, 15);
        infoLabel.setLayoutParams(params);

        // Sizes are zero until layout has run, so map setup waits for this callback. The listener
        // removes itself so setup happens once.
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (getView() == null) {
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            v.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        else
                            v.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);

                        final ContentUpdater updater = new ContentUpdater(getActivity(),
                                getString(R.string.dirName));
                        final File mapFile = updater.getLocalFile("map.jpg");
                        if (mapFile.exists()) {
                            final Bitmap bmp = BitmapFactory.decodeFile(mapFile
                                    .getAbsolutePath());
                            if (bmp == null)
                                return;
                            imageWidth = bmp.getWidth();
                            imageHeight = bmp.getHeight();

                            // The fit here is measured against the map flipper, not the marker
                            // layer.
                            final int w = mapFlipper.getWidth();
                            final int h = mapFlipper.getHeight();
                            // Fits the relatively larger side. Example: a 1000 by 2000 image in an
                            // 800 by 1000 flipper gives 0.5 < 2, so fitScale is 0.5, the display
                            // is 500 by 1000 and displayLeft is 150.
                            if ((float) imageWidth / (float) w > (float) imageHeight
                                    / (float) h) {
                                fitScale = (float) w / (float) imageWidth;
                                displayHeight = (int) (imageHeight * fitScale);
                                displayWidth = w;
                                displayLeft = 0;
                                displayTop = (h - displayHeight) / 2;
                            } else {
                                fitScale = (float) h / (float) imageHeight;
                                displayWidth = (int) (imageWidth * fitScale);
                                displayHeight = h;
                                displayLeft = (w - displayWidth) / 2;
                                displayTop = 0;
                            }
                            mapView = new PageItem((FragmentActivity) getActivity());
                            // PageItem receives the fitted size, so its scale and offsets are
                            // relative to the display rectangle, as the pin transform expects.
                            mapView.setMapImage(bmp, displayWidth, displayHeight);
                            mapView.setScaleEnabled(true).setDragEnabled(true).refresh();
                            mapView.setEventListener(MapPageCFragment.this);

                            // Moves the flipper to the display rectangle so the map and the pins
                            // share the same origin.
                            mapFlipper.setX(displayLeft);
                            mapFlipper.setY(displayTop);
                            mapFlipper.addView(mapView);

                            // The pins are built only here, after mapView exists, and are placed
                            // right away with the initial zoom and pan.
                            rebuildMarkers();

                            updateMarkerPositions();
                        }
                    }
                });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is null when map.jpg was missing or unreadable, or layout never ran.
        if (mapView != null)
            mapView.release();
        // Pins still attached reference these bitmaps, so nothing should draw them after this
        // call.
        selectedMarker.recycle();
        normalMarker.recycle();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();


    }
}
