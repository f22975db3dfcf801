/*
 * Shows the vehicle's VIN, make, model and year, last known location and battery voltage, all
 * taken from cached values in default shared preferences. onCreate fills the cached fields and
 * starts a vehicle info lookup by VIN; the result comes back through onVehicleInfoReceived. It
 * then reverse-geocodes the cached coordinates to choose between showing an address line or raw
 * latitude and longitude. A map marker is placed once the map is ready. Connection status changes
 * arrive through the event bus on the main thread.
 */
package com.cydelia.smartconnect.activity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.text.StringFormatter;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.cydelia.smartconnectsdk.nhtsa.INHTSACallback;
import com.cydelia.smartconnectsdk.nhtsa.NHTSAInterface;
import com.cydelia.smartconnectsdk.nhtsa.model.VehicleInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VehicleInfoActivity extends AppCompatActivity implements INHTSACallback {

    /**
     * makeModelYear is kept as a field because the lookup callback writes to it after onCreate
     * returns; mMap is set only once the map is ready.
     */
    public TextView makeModelYear;
    public GoogleMap mMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_info);
        EventBus.getDefault().register(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.appBarTitle);
        Typeface myTypeface = FontCache.get("fonts/Montserrat-Bold.ttf", this);
        mTitle.setTypeface(myTypeface);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView vinTag = findViewById(R.id.vin);
        TextView batStatTag = findViewById(R.id.batStat);
        TextView geoTag = findViewById(R.id.geoLocation);
        vinTag.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));
        batStatTag.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));
        geoTag.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        TextView latitude = findViewById(R.id.latitude);
        TextView longitude = findViewById(R.id.longitude);
        TextView battery = findViewById(R.id.batteryValue);
        TextView address = findViewById(R.id.address);
        makeModelYear = findViewById(R.id.mmy);

        address.setVisibility(View.GONE);
        latitude.setVisibility(View.GONE);
        longitude.setVisibility(View.GONE);

        // use shared preferences to cache the data
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String vinString = sharedPref.getString(SmartConnectKeyConstants.SHARED_PREF_VIN, null);
        String decodedAddress = null;

        if (vinString != null) {
            vinTag.setText(vinString);
            try {
                // The activity itself is passed as the callback; if the SDK is not authenticated
                // the stack trace is printed and the make/model/year text stays as the layout left
                // it.
                NHTSAInterface.getInstance(this, this).getVehicleInfo(vinString);
            } catch (SdkNotAuthenticatedException e) {
                e.printStackTrace();
            }
        } else {
            vinTag.setText("VIN Unknown");
            makeModelYear.setText("Can't get make, model and year of the vehicle.");
        }

        // Coordinates are cached as the raw long bits of a double; a missing key gives bits 0,
        // which decodes to 0.0, so an empty cache yields position 0,0.
        double latitudeDouble = Double.longBitsToDouble(sharedPref.getLong(SmartConnectKeyConstants.SHARED_PREF_GPS_LATITUDE, 0));
        double longitudeDouble = Double.longBitsToDouble(sharedPref.getLong(SmartConnectKeyConstants.SHARED_PREF_GPS_LONGITUDE, 0));
        // A missing battery value reads as 0, which is later shown as "Not Available".
        float batteryFloat = sharedPref.getFloat(SmartConnectKeyConstants.SHARED_PREF_BATTERY_VOLTAGE, 0);

        latitude.setText(StringFormatter.newBuilderWith("lat: ").append(String.valueOf(latitudeDouble)).toString());
        longitude.setText("long: " + String.valueOf(longitudeDouble));

        final LatLng latLng = new LatLng(latitudeDouble, longitudeDouble);

        // The maps library is initialised before use, and the MapView's onCreate and onResume are
        // forwarded by hand so the map draws.
        MapsInitializer.initialize(this);
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        MapView mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            // At most one result is requested. If one is found, the address line is shown and
            // latitude and longitude are hidden; if none is found, latitude and longitude are
            // shown, as they are when the lookup fails with an IOException.
            addresses = geocoder.getFromLocation(latitudeDouble, longitudeDouble, 1);
            if (addresses != null && addresses.size() > 0) {
                address.setVisibility(View.VISIBLE);
                latitude.setVisibility(View.GONE);
                longitude.setVisibility(View.GONE);
                decodedAddress = addresses.get(0).getAddressLine(0);
                address.setText(addresses.get(0).getAddressLine(0));
            } else {
                address.setVisibility(View.GONE);
                latitude.setVisibility(View.VISIBLE);
                longitude.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            latitude.setVisibility(View.VISIBLE);
            longitude.setVisibility(View.VISIBLE);
        }

        // Final copy for the map callback; it is null when geocoding found nothing or failed, and
        // the marker title then falls back to "Location".
        final String finalDecodedAddress = decodedAddress;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                final MarkerOptions markerOptions = new MarkerOptions().alpha(0.7f).position(latLng).title(finalDecodedAddress != null ? finalDecodedAddress : "Location");
                mMap.addMarker(markerOptions);
                // For zooming automatically to the location of the marker
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

                // Exactly 0,0 is the value produced by an empty cache, so a toast is shown in that
                // case.
                if (latitudeDouble == 0.0 && longitudeDouble == 0.0)
                    Toast.makeText(VehicleInfoActivity.this, R.string.make_ocean_joke, Toast.LENGTH_LONG).show();
            }
        });

        // For example, 12.6 is shown as "12.6 V", and exactly 0 is shown as "Not Available".
        if (batteryFloat != 0.0) {
            battery.setText(String.valueOf(batteryFloat) + " V");
        } else battery.setText("Not Available");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The MapView's onCreate and onResume were forwarded by hand in onCreate; it is released
        // with the screen.
        ((MapView) findViewById(R.id.mapView)).onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.settings_overflow_menu, menu);
        // Any status other than 6 dims the menu icon to alpha 127 of 255, about half.
        if (DataLoggerInterface.getConnectionStatus() != DataLoggerInterface.STATE_CONNECTED) {
            MenuItem bluetoothMenuItem = menu.findItem(R.id.bluetoothConnectionStatusIndicator);
            bluetoothMenuItem.getIcon().mutate().setAlpha(127);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: { // back button
                onBackPressed();
                return true;
            }
            default:
                break;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
        // Status 0 dims the indicator and invalidates the menu so that onPrepareOptionsMenu
        // rebuilds it.
        if (event.connectionStatus == DataLoggerInterface.STATE_DISCONNECTED) {
            findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(0.5f);
            invalidateOptionsMenu();
            // Show message to user about the disconnection
            Toast.makeText(this, "Disconnected from datalogger", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onVehicleInfoReceived(VehicleInfo vehicleInfo) {
        // A year of -1 and a make or model equal to the literal text "null" are each replaced by
        // an "Unavailable" label; the three parts are joined one per line, for example
        // "2015\n(Make) Unavailable\n" followed by the model.
        String yearString = vehicleInfo.year == -1 ? "(Year) Unavailable" : vehicleInfo.year.toString();
        String makeString = vehicleInfo.make.equals("null") ? "(Make) Unavailable" : vehicleInfo.make;
        String modelString = vehicleInfo.model.equals("null") ? "(Model) Unavailable" : vehicleInfo.model;
        String vehicleInfoString = yearString + "\n" + makeString + "\n" + modelString;
        makeModelYear.setText(vehicleInfoString);
    }
}
