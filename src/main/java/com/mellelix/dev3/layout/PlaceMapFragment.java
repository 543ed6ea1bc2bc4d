/*
 * Shows the place named by the "key" argument as a marker on a Google map, adds a marker for the
 * device's position when location is enabled, and fits the camera around both. onCreateView wires
 * the buttons and a toggle between normal and hybrid map types, forwards lifecycle calls to the
 * MapView and requests the map asynchronously. The onMapReady callback sets googleMap and
 * boundsBuilder, which the marker, fit and center methods depend on. Tapping a marker's info
 * window hands a geo: URI to another app, and the LocationTracker is dropped in onPause and
 * recreated in onResume.
 */
package com.mellelix.dev3.layout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.LocationTracker;
import com.mellelix.dev3.config.ChapterInfo;
import com.mellelix.dev3.config.GuideConfig;

/*
 *   Shows the place in a google map and shows a 'me' icon with
 *   current location of device.	
 */
public class PlaceMapFragment extends Fragment 
	implements OnInfoWindowClickListener {
	private MapView mapView;
	/**
	 * Null until onMapReady runs; fitBounds, centerOnPlace and the map-type toggle return early
	 * while it is null.
	 */
	private GoogleMap googleMap;
	/**
	 * Created in onMapReady; it collects every marker position for fitBounds.
	 */
	LatLngBounds.Builder boundsBuilder;
	private Bundle arguments;
	private ImageView homeButton, prevButton, nextButton, locateButton, fitButton;
	private LocationTracker locationTracker;
	private CameraPosition cameraPosition;
	ChapterInfo		place;
	private ToggleButton viewToggle;
	private ContentUpdater storage;


	/**
	 * Builds a geo URI from the marker's position at zoom 14, for example lat 52.5 and lon 13.4
	 * give "geo:52.5,13.4?z=14", and passes it to an ACTION_VIEW activity.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		LatLng ll = marker.getPosition();
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("geo:"+ll.latitude+","+ll.longitude+"?z=14"));
		startActivity(intent);
	}

	/*
	 * Adds a marker for the place and includes it in the map bounds.
	 */
	public void addMarker(double lon, double lat){
		// The icon is scaled to 45 by 80 pixels without filtering. Parameters arrive as lon, lat
		// but LatLng takes latitude first. A title of "DATA" is replaced by the guide's name.
		// googleMap and boundsBuilder must already exist, so this is only called from onMapReady.
		Bitmap icon = ((BitmapDrawable) getActivity().getResources().getDrawable(R.mipmap.here)).getBitmap();	
		Bitmap smallBitmap = Bitmap.createScaledBitmap(icon, 45, 80, false);
		LatLng location = new LatLng(lat, lon);
		MarkerOptions markerOptions = new MarkerOptions();
		String title = place.title.equals("DATA")
				? GuideConfig.getInstance().name : place.title;
		markerOptions.position(location).title(title)
			.snippet("")
			.icon(BitmapDescriptorFactory.fromBitmap(smallBitmap));
		googleMap.addMarker(markerOptions);
		googleMap.setOnInfoWindowClickListener(this);
		boundsBuilder.include(location);
	}

	/**
	 * Side 0 belongs to prev and side 1 to next. Nothing happens when the place has too few links
	 * or the link is empty; otherwise the URL opens in a WebView dialog with JavaScript and file
	 * access enabled.
	 */
	void openLink(int side) {
		if (side < place.links.size() 
				&& place.links.get(side).length() > 0) {
			WebView wv = new WebView(getActivity());
			 wv.getSettings().setJavaScriptEnabled(true);
			 wv.getSettings().setAllowFileAccess(true);
			 wv.loadUrl(place.links.get(side));
			new AlertDialog.Builder(getActivity()).setView(wv).show();
		}

	}

	public void fitBounds() {
		if (googleMap == null)
			return;
		// LatLngBounds.Builder.build throws IllegalStateException when no point has been included;
		// addMarker in onMapReady includes one first. The 200 is padding in pixels around the
		// bounds.
		CameraUpdate cu = 
				CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200);
		googleMap.moveCamera(cu);
	}

	/**
	 * Index 0 styles prev and index 1 styles next. A null icon set keeps the prev_no/next_no
	 * defaults from onCreateView. Needs storage to be created first.
	 */
	void loadButtonImages() {
		String[] icons;
		if ((icons = place.getButtonImages(0)) != null){
				 prevButton.setBackground(
						 MelleLixApp.createStateIcon(storage, icons));
		}
		if ((icons = place.getButtonImages(1)) != null){
			 nextButton.setBackground(
					 MelleLixApp.createStateIcon(storage, icons));
		}
	}

	public void centerOnPlace(){
		if (googleMap == null)
			return;
		// Animates to the place's location at zoom 12 and keeps the position in cameraPosition.
		cameraPosition = new CameraPosition.Builder()
				.target(place.location)
				.zoom(12)
				.build();
		CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
		googleMap.animateCamera(cu);
	}

	
	View.OnClickListener buttonListener = 
			new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// Dispatches by view id; ids that match no case are ignored.
			switch(v.getId()) {
			case R.id.homeback: // home button
				getActivity().onBackPressed();
				break;
			case R.id.prev:
				openLink(0);
				break;
			case R.id.next:
				openLink(1);
				break;						
			case R.id.locate:
				centerOnPlace();
				break;
			case R.id.fit:
				fitBounds();
				break;			
			}			
		}
	};
	
	public static PlaceMapFragment newInstance () {

		return new PlaceMapFragment();

	}
	
	public PlaceMapFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_common_graphic, container, false);

		locationTracker = new LocationTracker(getActivity());
		
		// this fragment is added with the button key in the arguments
		arguments = getArguments();
		mapView = (MapView) rootView.findViewById(R.id.mapView);

		homeButton = (ImageView) rootView.findViewById(R.id.homeback);
		prevButton = (ImageView) rootView.findViewById(R.id.prev);		
		nextButton = (ImageView) rootView.findViewById(R.id.next);		
		locateButton = (ImageView) rootView.findViewById(R.id.locate);
		fitButton = (ImageView) rootView.findViewById(R.id.fit);

		homeButton.setBackgroundResource(R.drawable.khome);

		prevButton.setBackgroundResource(R.mipmap.prev_no);	
		nextButton.setBackgroundResource(R.mipmap.next_no);	
		locateButton.setBackgroundResource(R.drawable.kcenter);	
		fitButton.setBackgroundResource(R.drawable.reach);	
		
		homeButton.setScaleType(ScaleType.FIT_XY);			
		prevButton.setScaleType(ScaleType.FIT_XY);			
		nextButton.setScaleType(ScaleType.FIT_XY);			
		locateButton.setScaleType(ScaleType.FIT_XY);			
		fitButton.setScaleType(ScaleType.FIT_XY);	

		homeButton.setOnClickListener(buttonListener);
		prevButton.setOnClickListener(buttonListener);
		nextButton.setOnClickListener(buttonListener);
		locateButton.setOnClickListener(buttonListener);
		fitButton.setOnClickListener(buttonListener);
		
		// The arguments must hold a "key" entry naming a button known to GuideConfig.
		String key = arguments.get("key").toString();
		place = GuideConfig.getInstance().findButton(key);
		
		viewToggle = (ToggleButton) rootView.findViewById(R.id.rg_views);
		// Checked selects the normal map and unchecked selects hybrid; toggles made before the map
		// is ready change nothing.
		viewToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (googleMap == null)
					return;
				if (isChecked) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); 					
				}
				else {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
			}
		});

		// MapView needs the fragment's lifecycle calls forwarded; onResume is also called here so
		// the map runs at once.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		// Any exception from initialization is printed and ignored.
		try {
			MapsInitializer.initialize(this.getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap mapObj) {
				googleMap = mapObj;
				googleMap.setOnInfoWindowClickListener(PlaceMapFragment.this);
				boundsBuilder = new LatLngBounds.Builder();
				googleMap.getUiSettings().setZoomControlsEnabled(true); 
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setMapToolbarEnabled(false);
				
				// The longitude goes first to match addMarker's parameter order.
				addMarker(place.location.longitude,
						place.location.latitude);  // lon, lat
				
				if (locationTracker.isLocationEnabled()) {
					MarkerOptions here = locationTracker.createMarkerOptions();
					googleMap.addMarker(here);
					// Including the device position lets fitBounds frame both the place and the
					// user.
					boundsBuilder.include(locationTracker.createMarkerOptions().getPosition());
				}
				fitBounds();
				
			}
		});
		// storage is created before loadButtonImages, which needs it.
		storage = new ContentUpdater(getActivity(), getString(
				R.string.dirName));
		loadButtonImages();
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	/**
	 * Stops location updates and drops the tracker; onResume creates a fresh one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		if (locationTracker != null) {
			locationTracker.stopLocationUpdates();
		    locationTracker = null;

		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (locationTracker == null) {
			locationTracker = new LocationTracker(getActivity());
		}

		mapView.onResume();
	}

}
