package com.mellelix.dev3.layout;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellelix.bastei.R;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.LocationTracker;
import com.mellelix.dev3.MapListAdapter;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;
import com.mellelix.dev3.util.StateTabText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment to show a list of all the pages (spots) of the guide.
 */
public class PageListFragment extends Fragment {

    /** List of all pages */
    private List<Spot> pages;
    /** List view to show the pages */
    private ListView listView;
    /** Layout that contains the list */
    private LinearLayout bottomLayout;

    private MapListAdapter adapter;

    private int index = -1;

    /** Ordering used for the list of pages */
    private int sortOrder; //  0: By number, 1: By name, 2: by distance or by mark
    /** Boolean to show the number of each page in the list */
    private int showNumber; // if 1: shows number.
    private int selectedC = -1;
    private int cPivot = -1;
    /** Keep track of marked pages when the selected page selection type is "By mark" */
    private Set<String> markedPageNames = new HashSet<>();
    /** Boolean to use the distance to the spot instead of a selection mark */
    private boolean useDistance;

    /** Helper to get the current position from the Android API */
    private LocationTracker locationHelper;
    /** Main view */
    private View rootView;
    /** Thread to update the position and the distance to the spots */
    private Thread distanceThread;
    /** SharedPreferences, used to store the non-volatile options */
    private SharedPreferences prefs;
    /** Button to return to the previous screen */
    private ImageView homeButton;
    /** Button to show/hide the numbers in the list */
    private ImageView numButton;
    /** Button to order the list by number */
    private ImageView sortNumButton;
    /** Button to order the list by name */
    private ImageView sortNameButton;
    /** Button to order the list by distance or by mark */
    private ImageView sortDistButton;
    private StateTabText tabText;

    public static PageListFragment newInstance() {
        return new PageListFragment();
    }

    /**
     * Comparator to sort the list of pages.
     * It uses the sortOrder global variable as the ordering type.
     * @param sp1 First spot
     * @param sp2 Second spot
     * @return >0 if sp1>sp2. 0 if they are the same. <0 if sp1<sp2
     */
    private int spotComparator(Spot sp1, Spot sp2) {
        // Any value other than 1 or 2, including 0, orders by spot number (the numeric code, so 2
        // comes before 10). This is also what applies if an unexpected value was stored in the
        // preferences.
        switch (sortOrder) {
            default:
                return Integer.compare(Integer.parseInt(sp1.code), Integer.parseInt(sp2.code));
            case 1:
                return sp1.name.compareToIgnoreCase(sp2.name);
            case 2:
                if (useDistance) {
                    // Compares explicitly instead of subtracting, so the sign is always -1, 0 or
                    // 1. Nearest spots come first.
                    return (sp1.distance>sp2.distance) ? 1 : ((sp1.distance<sp2.distance) ? -1 : 0);
                }
                else {      // Using marked pages
                    // Marked pages come before unmarked ones, and each group is ordered by name
                    // ignoring case. Example: with marks {B}, the pages A, B, C sort as B, A, C.
                    if (markedPageNames.contains(sp1.code)) {
                        if (markedPageNames.contains(sp2.code)) {
                            return sp1.name.compareToIgnoreCase(sp2.name);
                        }
                        else {
                            return -1;      // P1 before P2
                        }
                    }
                    else {
                        if (markedPageNames.contains(sp2.code)) {
                            return 1;       // P1 after P2
                        }
                        else {
                            return sp1.name.compareToIgnoreCase(sp2.name);
                        }
                    }

                }
        }
    }

    /**
     * Sorts and recreates the visible list.
     */
    void refreshList() {
        // Requires the buttons, the adapter and prefs to be assigned, so it can only run after
        // onCreateView has set them. The icons are refreshed from the current state on every call.
        numButton.setImageResource((showNumber==1) ? R.mipmap.shownumber_1 : R.mipmap.shownumber_0);
        adapter.setShowNumber(showNumber==1);

        sortNumButton.setImageResource((sortOrder==0) ? R.mipmap.bynum_1 : R.mipmap.bynum_0);
        sortNameButton.setImageResource((sortOrder==1) ? R.mipmap.byname_1 : R.mipmap.byname_0);
        if (useDistance) {
            sortDistButton.setImageResource ((sortOrder==2) ? R.mipmap.distance_1 : R.mipmap.distance_0);
        }
        else {
            sortDistButton.setImageResource ((sortOrder==2) ? R.mipmap.bymark_1 : R.mipmap.bymark_0);
        }

        // Both choices are saved on every refresh, so the next onCreateView restores the same
        // numbering and ordering.
        prefs.edit().putInt(AppPrefs.showNumber, showNumber).apply();
        prefs.edit().putInt(AppPrefs.pageCOrder, sortOrder).apply();

        // Sorts content
        Collections.sort(pages, (first, second) -> spotComparator(first,second));
        // The visible spots take the sorted order, so a list position passed on by the item click
        // matches the index used with visibleSpots in the panorama screen.
        GuideConfig.getInstance().setVisibleSpots(pages);

        adapter.setItems(pages);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Defaults to -1 when the argument is missing. It is only passed on unchanged when an item
        // is clicked.
        index = getArguments().getInt(AppPrefs.beacon, -1);


        rootView = inflater.inflate(R.layout.fragment_menu_pagec, container, false);

        // Gets default values from preferences file
        prefs = getActivity().getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);
        showNumber = prefs.getInt(AppPrefs.showNumber, 1); // Default: show the number of the pages.
        // Writes the value back so the preferences file holds it even when the default was used.
        prefs.edit().putInt(AppPrefs.showNumber, showNumber).apply();
        sortOrder = prefs.getInt(AppPrefs.pageCOrder, 0);
        prefs.edit().putInt(AppPrefs.pageCOrder, sortOrder).apply();
        // Copied because the set returned by getStringSet must not be modified.
        markedPageNames = new HashSet<>(prefs.getStringSet(AppPrefs.pageCMarks, new HashSet<String>()));

        listView = (ListView) rootView.findViewById(R.id.pageC_list);

        // Looked up in the activity, not in rootView, and switched on to mark this tab as the
        // active one.
        tabText = (StateTabText) getActivity().findViewById(R.id.pageC_menu);
        tabText.setState(true);

        // Copies the list of pages and sorts it
        pages = new ArrayList<>(GuideConfig.getInstance().spots);

        GuideConfig.getInstance().resetVisibleSpots();

        adapter = new MapListAdapter(getActivity(), pages, GuideConfig.getInstance().gpsRequired, (showNumber==1), markedPageNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom);

        // Must be set before refreshList runs below, since both the sort-by-distance icon and the
        // comparator depend on it.
        useDistance = GuideConfig.getInstance().gpsRequired || (GuideConfig.getInstance().beaconId!=null);

        locationHelper = new LocationTracker(getActivity());

        // Handles show number and order selection
        homeButton = (ImageView) rootView.findViewById(R.id.homeback);
        numButton = (ImageView) rootView.findViewById(R.id.num_show);
        sortNumButton = (ImageView) rootView.findViewById(R.id.sort_num);
        sortNameButton = (ImageView) rootView.findViewById(R.id.sort_name);
        sortDistButton = (ImageView) rootView.findViewById(R.id.sort_dist_note);

        homeButton.setBackgroundResource(R.drawable.khome);
        numButton.setBackgroundResource(R.drawable.shownumber);
        sortNumButton.setBackgroundResource(R.drawable.sort_num);
        sortNameButton.setBackgroundResource(R.drawable.sort_name);
        sortDistButton.setBackgroundResource(R.drawable.sort_dist_note);
        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        numButton.setScaleType(ImageView.ScaleType.FIT_XY);
        sortNumButton.setScaleType(ImageView.ScaleType.FIT_XY);
        sortNameButton.setScaleType(ImageView.ScaleType.FIT_XY);
        sortDistButton.setScaleType(ImageView.ScaleType.FIT_XY);
        homeButton.setOnClickListener(buttonListener);
        numButton.setOnClickListener(buttonListener);
        sortNumButton.setOnClickListener(buttonListener);
        sortNameButton.setOnClickListener(buttonListener);
        sortDistButton.setOnClickListener(buttonListener);
        // Runs only after all the buttons are assigned, because refreshList dereferences them.
        refreshList();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        // Stops the update thread
        if (distanceThread != null) {
            // Interrupting wakes the thread out of its 2 second sleep, so it ends without
            // computing distances. Its finally block still stops the location updates.
            if (!distanceThread.isInterrupted()) {
                distanceThread.interrupt();
            }
            // Cleared so that onResume starts a new thread.
            distanceThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the update thread
        if (distanceThread==null) {
            // The thread ends by stopping and clearing the helper, so each run gets a new one.
            if (locationHelper == null) {
                locationHelper = new LocationTracker(getActivity());
            }
            distanceThread = new DistanceThread();
            distanceThread.start();
        }
    }

    /**
     * Thread that, if location is enabled, waits 2 seconds and then updates the position and the
     * distance from your location to every spot. Location updates are stopped afterwards.
     */
    class DistanceThread extends Thread {
        /**
         * The loop writes distance onto the Spot objects themselves. The ArrayList copy holds the
         * same objects as the guide's spot list, so that list sees the new distances too. The
         * re-sort is posted to the UI thread because it touches views.
         */
        public void run() {
            super.run();
            try {
                if (locationHelper.isLocationEnabled()) {
                    Thread.sleep(2000);
                    locationHelper.updateLastLocation();
                    // A copy, since a sort button may reorder pages on the UI thread meanwhile.
                    for (Spot sp : new ArrayList<>(pages)) {
                        sp.distance = locationHelper.distanceKm(sp.position.longitude, sp.position.latitude);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }
            catch (InterruptedException ignore) {/* Do nothing */}
            catch (Exception e) { e.printStackTrace(); }
            finally {
                // Runs on every exit path, including interruption, so location updates are stopped
                // once the thread ends.
                if (locationHelper != null) {
                    locationHelper.stopLocationUpdates();
                    locationHelper = null;
                }
            }
        }

    }

    // Listener on the spots list, called after pressing on one item
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // pos is the position in the sorted list. refreshList gave visibleSpots the same order.
        // The activity is finished, so going back does not return to this list.
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Bundle bundle = new Bundle();

            bundle.putInt(AppPrefs.index, pos);

            bundle.putInt(AppPrefs.beacon, index);
            bundle.putBoolean(AppPrefs.subPage, true);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(getActivity(), ListDataPage.class);
            startActivity(intent);
            getActivity().finish();
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        }
    };


    /**
     * Listener for button pressing
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            switch (id) {
                case R.id.num_show:
                    // Flips between 1 and 0, for example 1 → 0 and 0 → 1. This assumes the stored
                    // value is 0 or 1.
                    showNumber = 1 - showNumber;
                    refreshList();
                    break;
                case R.id.sort_num:
                    sortOrder = 0;
                    refreshList();
                    break;
                case R.id.sort_name:
                    sortOrder = 1;
                    refreshList();
                    break;
                case R.id.sort_dist_note:
                    // Whether this orders by distance or by mark depends on useDistance.
                    sortOrder = 2;
                    refreshList();
                    break;
                case R.id.homeback:
                    getActivity().onBackPressed();
                    break;
            }
        }
    };

}
