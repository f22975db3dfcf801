/*
 * Draws the data logger's GPS trail on a map and shows the latest position as latitude, longitude
 * and street address. The start coordinates from the intent seed a blue polyline once the map is
 * ready, and each new successful GPS reading from the event bus extends that line, recentres the
 * camera and refreshes the labels. The map, the shared polyline options and the last accepted
 * reading link the map-ready callback to the event handler. The activity subscribes to the bus in
 * onCreate and unsubscribes in onDestroy, and it switches the registration manager to its GPS set
 * between onStart and onStop.
 */
package com.cydelia.smartconnect.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.events.BasicDataReceivedEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.manager.PidRegistrationManager;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.model.GPS;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GPSTrip extends AppCompatActivity {

	public static final String TAG = "~! gps trip";

	@Inject
    public PidRegistrationManager pidRegistrationManager;

	/**
	 * One zoom level serves both the first camera move in onMapReady and each move that follows a
	 * new reading.
	 */
	public static final float ZOOM_LEVEL = 17.5f;
	public GoogleMap mMap;
	/**
	 * Holds every accepted point, starting with the intent's position, so the whole trail can be
	 * drawn again after each map clear.
	 */
	public PolylineOptions polylineOptions;
    public Geocoder geocoder;
    /**
     * Holds the most recent geocoder result; it is only assigned on the UI thread.
     */
    public List<Address> addresses = null;

	public TextView latitudeTextViewGPSPopup;
	public TextView longitudeTextViewGPSPopup;
	public TextView gpsDecodedTextViewGPSPopup;

	/**
	 * Last reading that was drawn; it is null until the first one, so the first reading is never
	 * skipped.
	 */
	public GPS oldGps = null;

	/**
	 * Runs on the main thread for every basic-data event; only successful responses for the GPS
	 * PID change anything, and other PIDs fall through the switch untouched.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	@SuppressLint("DefaultLocale")
	@DebugLog
	public void onBasicData(BasicDataReceivedEvent event){
		try {
			GPS gpsData;
			if (event.responseCode == IDataLoggerCallback.RESPONSE_SUCCESS) {
				switch (event.pid) {
					// GPS PID
					case DataLoggerInterface.PID_GPS:
                        gpsData = (GPS) event.data;
						// A reading whose latitude and longitude both exactly equal the last drawn
						// one adds nothing; for example, 48.1/11.5 received twice adds a single
						// point.
						if (oldGps != null && oldGps.latitude == gpsData.latitude && oldGps.longitude == gpsData.longitude) {
							break;
						}

						LatLng latLng = new LatLng(gpsData.latitude, gpsData.longitude);
						polylineOptions.add(latLng);

						// Clearing first stops each redraw from stacking another copy of the
						// polyline on the map; the full trail is then added again.
						mMap.clear();
						mMap.addPolyline(polylineOptions);
                        updateUIWithAddress(gpsData.latitude, gpsData.longitude);

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL));
                        oldGps = gpsData;

						break;
				}
			} else {
				//todo: log error. this method might need to return if response code isn't 0
			}
		}catch (Exception e) {
			// Any exception thrown while handling the event goes to Crashlytics as a message and
			// as an exception and is written to logcat, so the subscriber keeps running.
			Crashlytics.log(Log.ERROR, TAG, e.getMessage());
			Crashlytics.logException(e);
			Log.e(TAG, "Exception", e);
		}
    }

	/**
	 * Dims the connection indicator and invalidates the menu, so onPrepareOptionsMenu runs again
	 * and dims the menu icon as well.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
		// 0: disconnected
		if(event.connectionStatus == DataLoggerInterface.STATE_DISCONNECTED) {
			findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(.5f);
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpstrip);

		((SmartConnectApp) getApplication()).getAppComponent().inject(this);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		EventBus.getDefault().register(this);

		TextView appBarTitle = toolbar.findViewById(R.id.appBarTitle);
		appBarTitle.setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", this));


		setSupportActionBar(toolbar);
		Objects.requireNonNull(getSupportActionBar()).setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		geocoder = new Geocoder(this, Locale.getDefault());

		// Both extras must be present and numeric, because Double.parseDouble throws on null or
		// malformed text before the map is set up.
		final String latitude = getIntent().getStringExtra(SmartConnectKeyConstants.INTENT_EXTRA_LATITUDE);
		final String longitude = getIntent().getStringExtra(SmartConnectKeyConstants.INTENT_EXTRA_LONGITUDE);
		final double latitudeValue = Double.parseDouble(latitude);
		final double longitudeValue = Double.parseDouble(longitude);

        // Created before the map request so that the callback and the event handler add points to
        // the same options object.
        polylineOptions = new PolylineOptions().color(Color.BLUE);
		latitudeTextViewGPSPopup = findViewById(R.id.dialogueBoxGpsLat);
		longitudeTextViewGPSPopup = findViewById(R.id.dialogueBoxGpsLong);
		gpsDecodedTextViewGPSPopup = findViewById(R.id.reverseGeoLocation);
		MapsInitializer.initialize(this);
		MapView mapView = findViewById(R.id.gpsMapView);
		// A MapView placed directly in a layout needs the activity's lifecycle passed on to it;
		// creation and resume happen here, and destruction happens in onDestroy.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Until this callback runs, mMap is null and the event handler cannot draw.
				mMap = googleMap;

				LatLng latLng = new LatLng(latitudeValue, longitudeValue);
				polylineOptions.add(latLng);
				mMap.addPolyline(polylineOptions);

				LatLng startPosition = new LatLng(latitudeValue, longitudeValue);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, ZOOM_LEVEL));
				mMap.addPolyline(polylineOptions);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((MapView) findViewById(R.id.gpsMapView)).onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home : {
				onBackPressed();
				return true;
			}
			default: return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on each invalidation so that the icon alpha starts
		// fresh.
		menu.clear();

		getMenuInflater().inflate(R.menu.settings_overflow_menu, menu);

		final int connectionStatus = DataLoggerInterface.getConnectionStatus();
		// 6: connected
		if (connectionStatus != DataLoggerInterface.STATE_CONNECTED) {
			// An alpha of 127 is about half of fully opaque 255; mutate() makes the change apply
			// to this icon only, not to a drawable shared with other views.
			menu.findItem(R.id.bluetoothConnectionStatusIndicator).getIcon().mutate().setAlpha(127);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The GPS set is active only while the activity is visible; onStop puts the original set
		// back.
		pidRegistrationManager.switchToGPSArray();
	}

	@Override
	public void onStop() {
		super.onStop();
		pidRegistrationManager.switchToOriginalArray();
	}

    /**
     * Updates the coordinate labels at once and fills the address label later from a background
     * lookup, which asks for at most one result.
     */
    public void updateUIWithAddress(double latitude, double longitude) {
        // The lookup may go to the network, so it runs off the main thread and its result is
        // shown back on it.
        new Thread(() -> {
            try {
                List<Address> found = geocoder.getFromLocation(latitude, longitude, 1);
                runOnUiThread(() -> {
                    addresses = found;
                    // A null or empty result hides the address label; otherwise the first address
                    // line is shown.
                    if (addresses != null && addresses.size() > 0) {
                        gpsDecodedTextViewGPSPopup.setVisibility(View.VISIBLE);
                        gpsDecodedTextViewGPSPopup.setText(addresses.get(0).getAddressLine(0));
                    } else {
                        gpsDecodedTextViewGPSPopup.setVisibility(View.GONE);
                    }
                });
            } catch (IOException e) {
                // When the lookup fails, the address label keeps whatever it showed before.
                e.printStackTrace();
            }
        }).start();

		// show at most six decimal places
		String latitudeString = String.valueOf(latitude);
		String longitudeString = String.valueOf(longitude);
		// The cut stops seven characters after the last dot; for example, "12.3456789" has its dot
		// at index 2, so it is cut at 9 to give "12.345678", while "12.5" is shorter than that and
		// is kept whole.
		latitudeTextViewGPSPopup.setText(latitudeString.substring(0, Math.min(latitudeString.length(), latitudeString.lastIndexOf(".") + 6 + 1)));
		longitudeTextViewGPSPopup.setText(longitudeString.substring(0, Math.min(longitudeString.length(), longitudeString.lastIndexOf(".") + 6 + 1)));
    }
}
