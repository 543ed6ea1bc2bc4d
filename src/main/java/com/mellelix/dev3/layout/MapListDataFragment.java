/*
 * Shows the map image from map.jpg, fitted and zoomable, with pins for the current spot and the
 * beacon-selected spot, plus a name label that opens ListDataPage when tapped. After the first
 * layout pass, the global layout listener fits the bitmap into the marker layer and records
 * fitScale and the display rectangle. It then hands the image to a PageItem, whose callbacks copy
 * zoom and pan into zoomScale, panX and panY. Pins and label are placed with one shared transform
 * from map pixels to layer pixels. The prev and next buttons step currentIndex and call showPage,
 * which rebuilds the pins and the label.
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
import android.widget.Toast;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapListDataFragment extends Fragment implements MapEventListener,
        View.OnClickListener {

    public static MapListDataFragment newInstance() {
        return new MapListDataFragment();
    }

    /**
     * Pixel size of the decoded map bitmap, used only to compute the fit in onGlobalLayout.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Rectangle, in marker-layer pixels, where the fitted map sits at zoom 1; it is the bounds for
     * hiding pins and the label and for clamping the label.
     */
    private int displayWidth;
    private int displayHeight;
    private int displayLeft;
    private int displayTop;
    /**
     * Map-pixel to layer-pixel factor at zoom 1, chosen so the whole image fits the layer with its
     * aspect ratio kept.
     */
    private float fitScale;

    /**
     * Stays null until onGlobalLayout has decoded map.jpg.
     */
    private PageItem mapView;
    private ViewFlipper mapFlipper;
    private TextView titleText;
    private FrameLayout markerLayer;
    private ImageView homeButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView locateButton;
    private ImageView fitButton;

    private Bitmap selectedMarker;
    private Bitmap normalMarker;
    /**
     * Holds one entry per visible spot, in spot order, with null where no pin exists, so an index
     * into this list is also an index into visibleSpots.
     */
    private List<ImageView> markerViews;

    /**
     * Map coordinates of the labelled spot, kept so positionLabel can place the label again
     * without looking the spot up.
     */
    private int markerX;
    private int markerY;
    /**
     * Natural size of infoLabel measured in showLabelFor; positionLabel uses it to centre and
     * clamp the label.
     */
    private int labelWidth;
    private int labelHeight;
    private TextView infoLabel;
    /**
     * Index into visibleSpots of the page being shown; seeded from ListDataPage.itemIndex and
     * written back there by showPage.
     */
    int currentIndex = 0;
    /**
     * Spot index passed in as the beacon argument, or -1 when none; its pin uses the red bitmap.
     */
    private int selectedIndex = -1;

    private boolean labelVisible = false;
    /**
     * Copies of the PageItem zoom and pan, starting at identity so pins can be placed before the
     * first map callback.
     */
    private float zoomScale = 1.0F;
    private float panX = 0.0F;
    private float panY = 0.0F;
    View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.prev:
                    // The step happens before any range check; showPage undoes it when it goes
                    // past either end.
                    currentIndex--;
                    showPage();
                    break;
                case R.id.next:
                    currentIndex++;
                    showPage();
                    break;
                case R.id.homeback:
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Builds at most two pins: one for currentIndex and one for selectedIndex. For example, with 5
     * spots, currentIndex 2 and selectedIndex 4, markerViews becomes [null, null, pin, null, pin].
     * When both indices are equal, one red pin is made.
     */
    void rebuildMarkers() {
        // Walks from the last child so that removing a child does not shift the children not yet
        // visited; the map flipper is kept.
        for (int i = markerLayer.getChildCount() - 1; i >= 0; --i) {
            final View v = markerLayer.getChildAt(i);
            if (v != mapFlipper) {
                markerLayer.removeView(v);
            }
        }

        // showPage can run before the map is loaded, when mapView is still null.
        if (mapView != null)
            mapView.clearOverlays();
        markerViews.clear();
        final GuideConfig conf = GuideConfig.getInstance();
        // Only the current and the selected spot get a marker; the others keep
        // a null slot so that list indices stay aligned with the spots.
        for (int i = 0; i < conf.visibleSpots.size(); ++i) {
            final Spot spot = conf.visibleSpots.get(i);
            if (i == currentIndex || i == selectedIndex) {
                // Integer.MAX_VALUE in either coordinate marks a spot with no map position, so it
                // gets a null slot.
                if (spot.mapX != Integer.MAX_VALUE && spot.mapY != Integer.MAX_VALUE) {
                    final ImageView pin = new ImageView(getActivity());
                    pin.setImageBitmap(i == selectedIndex ? selectedMarker : normalMarker);
                    // Pins are 100 by 100 pixels; the -50 in both transforms puts the pin's centre
                    // on the spot.
                    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
                    lp.setMargins(0, 0, 0, 0);
                    pin.setLayoutParams(lp);
                    pin.setOnClickListener(this);
                    markerViews.add(pin);
                    markerLayer.addView(pin);
                    continue;
                }
            }
            markerViews.add(null);
        }
    }

    void hideLabel() {
        labelVisible = false;
        markerLayer.removeView(infoLabel);
    }

    /**
     * Puts the label centred above the pin. Example: displayLeft 0, displayTop 100, fitScale 0.5,
     * zoom 2, no pan, marker (300, 200) gives a pin corner at (250, 250). A 200 by 60 label then
     * lands at x 200 and y 185, centred on x 300, 5 pixels above the pin.
     */
    void positionLabel() {
        if (labelVisible) {
            final float lx = displayLeft + markerX * fitScale * zoomScale + panX - 50;
            final float ly = displayTop + markerY * fitScale * zoomScale + panY - 50;

            // Visibility follows the pin's top-left corner, not the label's own box, so the label
            // shows and hides together with its pin.
            if (lx < displayLeft || ly < displayTop || lx > displayLeft + displayWidth || ly > displayTop + displayHeight)
                infoLabel.setVisibility(View.INVISIBLE);
            else
                infoLabel.setVisibility(View.VISIBLE);

            float labelX = lx - (labelWidth / 2 - 50);
            float labelY = ly - (labelHeight + 5);

            // The left clamp is an absolute 20 pixels; the right clamp keeps the label 20 pixels
            // inside the display's right edge.
            if (labelX < 20) {
                labelX = 20;
            } else if (labelX + labelWidth > displayLeft + displayWidth) {
                labelX = displayLeft + displayWidth - labelWidth - 20;
            }
            if (labelY < displayTop + 20) {
                // Flips the label below the pin: ly − labelHeight − 5 + labelHeight + 110 equals
                // ly + 105, which is 5 pixels under the 100-pixel pin.
                labelY += labelHeight + 100 + 10;
            }

            infoLabel.setX(labelX);
            infoLabel.setY(labelY);
        }
    }

    /**
     * Uses the same transform as positionLabel and skips null slots. A pin is hidden when its
     * top-left corner lies outside the displayed map area, as the label is.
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
    }

    void showLabelFor(int index) {
        // Removing first lets this be called repeatedly, since adding a view that already has a
        // parent throws.
        markerLayer.removeView(infoLabel);
        final GuideConfig conf = GuideConfig.getInstance();

        // index must be a valid index into visibleSpots, or get throws.
        Spot spot = conf.visibleSpots.get(index);

        labelVisible = true;
        markerX = spot.mapX;
        markerY = spot.mapY;
        infoLabel.setText(spot.name);
        // Measuring with UNSPECIFIED yields the text's natural size before any layout pass, which
        // positionLabel needs now.
        infoLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        labelWidth = infoLabel.getMeasuredWidth();
        labelHeight = infoLabel.getMeasuredHeight();
        infoLabel.setOnClickListener(this);
        // The tag carries the spot index to onClick, which sends it to ListDataPage.
        infoLabel.setTag(index);

        markerLayer.addView(infoLabel);

        positionLabel();
    }

    public void showPage() {
        final GuideConfig conf = GuideConfig.getInstance();
        // Out-of-range steps are undone: for example, prev at index 0 makes it -1, and this turns
        // it back to 0 and shows the no-previous toast. The upper bound is taken from conf.spots.
        if (currentIndex < 0) {
            currentIndex++;
            Toast.makeText(getActivity(), getString(R.string.NO_PREV),
                    Toast.LENGTH_SHORT).show();
        } else if (currentIndex >= conf.spots.size()) {
            currentIndex--;
            Toast.makeText(getActivity(), getString(R.string.NO_NEXT),
                    Toast.LENGTH_SHORT).show();
        }
        if (currentIndex >= 0 && currentIndex < conf.spots.size()) {
            // The index is saved in ListDataPage's static field, and onCreateView reads it back,
            // so the same page is shown when the fragment is recreated.
            ListDataPage.itemIndex = currentIndex;
            titleText.setText(conf.visibleSpots.get(currentIndex).name);
        }
        // The order matters: pins are rebuilt, then placed with the current zoom and pan, then the
        // label is added on top of them.
        rebuildMarkers();
        updateMarkerPositions();
        showLabelFor(currentIndex);

        ListDataPage.hasPanoFile(getActivity());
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
        // Removes the label when PageItem reports a release, so it is not left where it was placed
        // before the gesture.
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
        // Exact class checks separate the plain ImageView pins from the plain TextView label. The
        // toolbar buttons use navClickListener and never arrive here.
        if (v.getClass() == ImageView.class) {
            final GuideConfig conf = GuideConfig.getInstance();

            hideLabel();

            // Finds the tapped pin by identity; its list index is the spot index, because
            // markerViews keeps the null slots.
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
            // Starts ListDataPage with the label's spot index and the beacon index, then finishes
            // the host activity.
            Bundle bundle = new Bundle();
            bundle.putInt(AppPrefs.index, (Integer) v.getTag());
            bundle.putInt(AppPrefs.beacon, selectedIndex);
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
        final View v = inflater.inflate(R.layout.fragment_map_listdata,
                container, false);
        currentIndex = ListDataPage.itemIndex;

        // The title view belongs to the host activity's layout, not to this fragment's view.
        titleText = (TextView) getActivity().findViewById(R.id.lidata_title);
        homeButton = (ImageView) v.findViewById(R.id.homeback);
        prevButton = (ImageView) v.findViewById(R.id.prev);
        nextButton = (ImageView) v.findViewById(R.id.next);
        locateButton = (ImageView) v.findViewById(R.id.locate);
        fitButton = (ImageView) v.findViewById(R.id.fit);
        markerLayer = (FrameLayout) v.findViewById(R.id.frame);
        mapFlipper = (ViewFlipper) v.findViewById(R.id.map);
        homeButton.setBackgroundResource(R.drawable.khome);
        prevButton.setBackgroundResource(R.drawable.kprev);
        nextButton.setBackgroundResource(R.drawable.knext);
        locateButton.setBackgroundResource(R.drawable.kcenter);
        fitButton.setBackgroundResource(R.drawable.kfit);
        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        locateButton.setScaleType(ImageView.ScaleType.FIT_XY);
        fitButton.setScaleType(ImageView.ScaleType.FIT_XY);
        homeButton.setOnClickListener(navClickListener);
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        locateButton.setOnClickListener(navClickListener);
        fitButton.setOnClickListener(navClickListener);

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

        // The layer's width and height are zero until layout has run, so all map sizing waits for
        // this callback. The listener removes itself so the map is built once.
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The fragment's view can be gone by the time layout fires; in that case
                        // nothing is built.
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
                        // Without a readable map.jpg nothing is built: mapView stays null and no
                        // markers exist.
                        if (mapFile.exists()) {
                            final Bitmap bmp = BitmapFactory.decodeFile(mapFile
                                    .getAbsolutePath());
                            if (bmp == null)
                                return;
                            imageWidth = bmp.getWidth();
                            imageHeight = bmp.getHeight();

                            final int w = markerLayer.getWidth();
                            final int h = markerLayer.getHeight();
                            // Fits whichever side is relatively larger. Example: a 2000 by 1000
                            // image in a 1000 by 800 layer gives 2 > 1.25, so fitScale is 0.5, the
                            // display is 1000 by 500 and displayTop is 150.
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
                            // PageItem gets the already-fitted size, so its scale and offsets are
                            // relative to the display rectangle, which is what the pin transform
                            // assumes.
                            mapView.setMapImage(bmp, displayWidth, displayHeight);
                            mapView.setScaleEnabled(true).setDragEnabled(true).refresh();
                            mapView.setEventListener(MapListDataFragment.this);

                            // Moves the flipper to the display rectangle so the map and the pins
                            // share the same origin.
                            mapFlipper.setX(displayLeft);
                            mapFlipper.setY(displayTop);
                            mapFlipper.addView(mapView);

                            rebuildMarkers();

                            updateMarkerPositions();
                            if (currentIndex != -1)
                                showLabelFor(currentIndex);
                        }
                    }
                });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pins still on screen reference these bitmaps, so nothing should draw them after this
        // call.
        normalMarker.recycle();
        selectedMarker.recycle();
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
