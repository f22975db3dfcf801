/*
 * Shows live vehicle readings as a grid of selectable PID tiles. onAttach injects
 * pidRegistrationManager and, after 300 ms, fetches the vehicle's supported PIDs;
 * initializeDashboard then builds the selectable list once through setupPidUI, or retries every
 * 400 ms while connected and the list is still null. Main-thread EventBus handlers cast each
 * event's data, format it and write it into the shared pidGridList through
 * updateValueAndRefreshGridView, which refreshes the grid. The floating button's popup saves a new
 * selection, re-registers it and persists it in SharedPreferences. A GPS popup shows a map marker
 * with an address and follows new GPS events while it is open.
 */
package com.cydelia.smartconnect.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.text.StringFormatter;

import com.crashlytics.android.Crashlytics;
import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.activity.GPSTrip;
import com.cydelia.smartconnect.adapter.PidGridAdapter;
import com.cydelia.smartconnect.adapter.PidListAdapter;
import com.cydelia.smartconnect.events.BasicDataReceivedEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.DPidDataReceivedEvent;
import com.cydelia.smartconnect.manager.PidRegistrationManager;
import com.cydelia.smartconnect.model.CheckablePidListItem;
import com.cydelia.smartconnect.model.PidGridItem;
import com.cydelia.smartconnect.util.AlertDialogUtil;
import com.cydelia.smartconnect.util.HeartBeat;
import com.cydelia.smartconnect.util.PidInitializationHelper;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.model.AbsoluteLoadValue;
import com.cydelia.smartconnectsdk.datalogger.model.AmbientAirTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.AuxiliaryInputStatus;
import com.cydelia.smartconnectsdk.datalogger.model.BarometricPressure;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryVoltage;
import com.cydelia.smartconnectsdk.datalogger.model.CatalystTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.CommandedSecondaryAirStatus;
import com.cydelia.smartconnectsdk.datalogger.model.ControlModuleVoltage;
import com.cydelia.smartconnectsdk.datalogger.model.DistanceCodesCleared;
import com.cydelia.smartconnectsdk.datalogger.model.DistanceMIL;
import com.cydelia.smartconnectsdk.datalogger.model.EGR;
import com.cydelia.smartconnectsdk.datalogger.model.EngineCoolantTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.EngineFuelRate;
import com.cydelia.smartconnectsdk.datalogger.model.EngineLoad;
import com.cydelia.smartconnectsdk.datalogger.model.EngineOilTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.EngineRPM;
import com.cydelia.smartconnectsdk.datalogger.model.EngineRunTime;
import com.cydelia.smartconnectsdk.datalogger.model.EvapSystemVaporPressure;
import com.cydelia.smartconnectsdk.datalogger.model.EvaporativePurge;
import com.cydelia.smartconnectsdk.datalogger.model.FuelAirCommandedEquivalenceRatio;
import com.cydelia.smartconnectsdk.datalogger.model.FuelLevel;
import com.cydelia.smartconnectsdk.datalogger.model.FuelPressure;
import com.cydelia.smartconnectsdk.datalogger.model.FuelRailGaugePressure;
import com.cydelia.smartconnectsdk.datalogger.model.FuelRailPressure;
import com.cydelia.smartconnectsdk.datalogger.model.FuelSystem;
import com.cydelia.smartconnectsdk.datalogger.model.FuelTrim;
import com.cydelia.smartconnectsdk.datalogger.model.FuelType;
import com.cydelia.smartconnectsdk.datalogger.model.FuelairCurrentOxygenSensor;
import com.cydelia.smartconnectsdk.datalogger.model.FuelairVoltageOxygenSensor;
import com.cydelia.smartconnectsdk.datalogger.model.GPS;
import com.cydelia.smartconnectsdk.datalogger.model.HybridBatteryPackRemainingLife;
import com.cydelia.smartconnectsdk.datalogger.model.IntakeAirTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.IntakeManifoldPressure;
import com.cydelia.smartconnectsdk.datalogger.model.MAFRate;
import com.cydelia.smartconnectsdk.datalogger.model.MilStatusAndDTC;
import com.cydelia.smartconnectsdk.datalogger.model.MonitorStatus;
import com.cydelia.smartconnectsdk.datalogger.model.OBDStandard;
import com.cydelia.smartconnectsdk.datalogger.model.OxygenSensor;
import com.cydelia.smartconnectsdk.datalogger.model.OxygenSensorsPresent;
import com.cydelia.smartconnectsdk.datalogger.model.OxygenSensorsPresent_4Banks;
import com.cydelia.smartconnectsdk.datalogger.model.RelativeThrottlePosition;
import com.cydelia.smartconnectsdk.datalogger.model.ThrottlePosition;
import com.cydelia.smartconnectsdk.datalogger.model.TimeRunWithMilOn;
import com.cydelia.smartconnectsdk.datalogger.model.TimeSinceTroubleCodesCleared;
import com.cydelia.smartconnectsdk.datalogger.model.TimingAdvance;
import com.cydelia.smartconnectsdk.datalogger.model.VehicleSpeed;
import com.cydelia.smartconnectsdk.datalogger.model.WarmUps;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hugo.weaving.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends BaseFragment implements PidListAdapter.PidListAdapterInterface {

    /**
     * Tag for Logcat, Crashlytics and FileLog entries written by the event handlers and by
     * savePidSelection.
     */
    public static final String TAG = DashboardFragment.class.getSimpleName();
    /**
     * These static texts hold the last formatted reading of their kind and are shared by every
     * instance of the fragment; GENERAL_DISPLAY_TEXT is overwritten by many different PID cases,
     * so it only reflects whichever of them arrived last.
     */
    public static String BATTERY_DISPLAY_TEXT = null;
    public static String GENERAL_DISPLAY_TEXT = null;
    public static String DTC_DISPLAY_TEXT = null;
    public static String GPS_LAT_DISPLAY_TEXT = null;
    public static String GPS_LONG_DISPLAY_TEXT = null;
    public static String COOLANT_DISPLAY_TEXT = null;
    public static String FUEL_DISPLAY_TEXT = null;
    public static String THROTTLE_DISPLAY_TEXT = null;
    public static String ENGINELOAD_DISPLAY_TEXT = null;
    public static String MAF_DISPLAY_TEXT = null;
    /**
     * Written by both onBasicData and the DPid handler, so it holds the speed from whichever event
     * came last.
     */
    public VehicleSpeed speed = null;
    /**
     * Assigned in showGPS from the popup layout; addMarkerToMap shows or hides it depending on the
     * geocoder result.
     */
    public TextView gpsDecodedTextViewGPSPopup;
    /**
     * Filled by the injection in onAttach, which must happen before the delayed runnables there
     * and in initializeDashboard call getVehicleSupportedPids.
     */
    @Inject
    public PidRegistrationManager pidRegistrationManager;

    /**
     * Each of these keeps the latest decoded object of its type; types shared by several PIDs,
     * such as fuelTrim for PIDs 6 to 9 or oxygenSensor for 20 to 27, keep only the most recent
     * one.
     */
    public EngineRPM engineRPM = null;
    public FuelLevel fuelLevel = null;
    public EngineCoolantTemperature coolantTemperature = null;
    public ThrottlePosition throttlePosition = null;
    public MAFRate mafRate = null;
    public EngineLoad engineLoad = null;
    public BatteryVoltage batteryVoltage = null;
    public FuelTrim fuelTrim = null;
    public FuelPressure fuelPressure = null;
    public IntakeManifoldPressure intakeManifoldPressure = null;
    public TimingAdvance timingAdvance = null;
    public IntakeAirTemperature intakeAirTemperature = null;
    public GPS gps = null;
    public MilStatusAndDTC milStatusAndDTC = null;
    public OxygenSensor oxygenSensor = null;
    public FuelairVoltageOxygenSensor fuelairVoltageOxygenSensor = null;
    public FuelairCurrentOxygenSensor fuelairCurrentOxygenSensor = null;
    public CatalystTemperature catalystTemperature = null;
    /**
     * The progress views, button and grid are assigned in onCreateView and read by
     * initializeDashboard.
     */
    public RelativeLayout progressContainer;
    public ProgressBar progressBar;
    public FloatingActionButton floatingActionButton;
    /**
     * Rebuilt on each initializeDashboard call over pidGridList; until then it is null, which is
     * what onCreateView first binds to the grid.
     */
    public PidGridAdapter gridAdapter;
    public GridView gridView;
    /**
     * Every PID the popup can offer, with its checked state; setupPidUI appends to it and
     * updateDisplayList swaps it for the adapter's list.
     */
    public ArrayList<CheckablePidListItem> checkablePidList = new ArrayList<>();
    public PidListAdapter pidListAdapter;
    /**
     * Null means the supported list has not been fetched yet and drives the retry loop; an empty
     * list means the vehicle reported none, which selects the fixed non-OBD set in setupPidUI.
     */
    public ArrayList<Integer> vehicleSupportedPids = null;
    /**
     * Set by setupPidUI so the list is built once per instance; it also ends the retry loop in
     * initializeDashboard.
     */
    public boolean uiSetup = false;
    /**
     * Belongs to the selection popup and is reassigned each time the floating button opens it.
     */
    public TextView counterView;
    /**
     * Keeps at most two fraction digits and drops trailing zeros, with the decimal separator of
     * the default locale: 13.5 shows as "13.5", 14.0 as "14" and 0.126 as "0.13".
     */
    public DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Maps a PID number to its tile; only PIDs present as keys get values written, and the grid
     * adapter reads this same map.
     */
    public HashMap<Integer, PidGridItem> pidGridList = new HashMap<>();
    /**
     * True from showGPS until the popup is cancelled; while true, GPS events in onBasicData redraw
     * the marker on mMap.
     */
    public boolean isGpsPopupVisible;
    public TextView progressText;
    public TextView latitudeTextViewGPSPopup;
    public TextView longitudeTextViewGPSPopup;
    /**
     * Assigned in onAttach; setupPidUI reads saved PIDs from it and savePidSelection writes them.
     */
    public SharedPreferences sharedPreferences;
    /**
     * Set in the map-ready callback of showGPS and reused for later GPS updates.
     */
    public GoogleMap mMap;

    /**
     * Reverse-geocodes the numeric position to fill the address line, writes the shortened
     * coordinate texts, then drops a marker and centres the camera on it. getFromLocation runs
     * synchronously on the calling thread, which for the EventBus and map callbacks here is the
     * main thread.
     */
    public void addMarkerToMap(String latitude, String longitude, double latitude1, double longitude1) {
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        try {
            // Asks for at most one result, so only the first address line of the first match is
            // shown.
            List<Address> addresses = geocoder.getFromLocation(latitude1, longitude1, 1);
            if (addresses != null && addresses.size() > 0) {
                gpsDecodedTextViewGPSPopup.setVisibility(View.VISIBLE);
                gpsDecodedTextViewGPSPopup.setText(addresses.get(0).getAddressLine(0));
            } else {
                // With no match the address row is hidden rather than left showing an earlier
                // address.
                gpsDecodedTextViewGPSPopup.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            // On a geocoder IOException the address row keeps its previous state and the
            // coordinates and marker are still set below.
            e.printStackTrace();
        }

        // The coordinate text is cut to six digits after the last decimal point before display;
        // for "42.3314829" the end index is 2 + 6 + 1 = 9, giving "42.331482", and a shorter
        // text is kept whole. The numeric
        // latitude1 and longitude1, not these strings, place the marker.
        latitudeTextViewGPSPopup.setText(latitude.substring(0, Math.min(latitude.length(), latitude.lastIndexOf(".") + 6 + 1)));
        // A text without a point gives lastIndexOf -1, so the end index becomes 6 and only its
        // first six characters show.
        longitudeTextViewGPSPopup.setText(longitude.substring(0, Math.min(longitude.length(), longitude.lastIndexOf(".") + 6 + 1)));
        LatLng position = new LatLng(latitude1, longitude1);
        MarkerOptions markerOptions = new MarkerOptions().alpha(.7f).position(position);
        // Markers are added, not replaced; the GPS case in onBasicData clears the map first so
        // only one marker stays.
        mMap.addMarker(markerOptions);
        // Zoom level 15 is applied with an immediate move, not an animation.
        mMap.moveCamera((CameraUpdateFactory.newLatLngZoom(position, 15)));
    }

    /**
     * Called by PidListAdapter as selections change; shows the count against the fixed limit of
     * 14, for example "Pids Selected: 3/14".
     */
    @Override
    public void currentCount(int currentCount) {
        counterView.setText(StringFormatter.newBuilderWith("Pids Selected: ")
                .append(String.valueOf(currentCount))
                .append("/14").toString());
    }

    /**
     * Has three outcomes: with a fetched list it builds the UI and shows the grid; with no list
     * and no connection it shows an error and stops; with no list while connected it schedules
     * itself again after 400 ms.
     */
    public void initializeDashboard(Context context) {
        if (vehicleSupportedPids != null) {
            // A non-empty list switches setupPidUI to the vehicle's own PIDs; an empty list falls
            // back to the fixed non-OBD set.
            boolean supported = vehicleSupportedPids.size() > 0;
            // setupPidUI appends to checkablePidList, so running it again would duplicate entries;
            // uiSetup keeps it to one run.
            if (!uiSetup) {
                setupPidUI(supported);
            }
            progressContainer.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // A new adapter is made on every call, all over the same pidGridList map, so later
            // value writes reach it through notifyDataSetChanged.
            gridAdapter = new PidGridAdapter(context, pidGridList, this);
            gridView.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();
            gridView.invalidateViews();

            // The selection button is offered only when the vehicle reported supported PIDs; with
            // the fallback set it stays hidden.
            if (supported)
                floatingActionButton.show();
            else
                floatingActionButton.hide();
        } else {
            // The static connection flag is cleared by onConnectionStatusChangeEvent; when false
            // the retry chain ends here with a message.
            if (!ConnectionFragment.dataloggerConnected) {
                progressBar.setVisibility(View.INVISIBLE);
                progressText.setText("Connection lost, failed to get data.");
            } else {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                progressText.setText("Retrieving Data");

                // Retries on the main thread; the runnable re-fetches the list and re-enters this
                // method, repeating every 400 ms until the list is non-null, the connection flag
                // drops, or uiSetup becomes true through another path.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the other initialization path has already finished setup, this
                        // pending retry does nothing.
                        if (!uiSetup) {
                            vehicleSupportedPids = pidRegistrationManager.getVehicleSupportedPids();
                            initializeDashboard(context);
                        }
                    }
                }, 400);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SmartConnectApp) getActivity().getApplication()).getAppComponent().inject(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // This first fetch runs 300 ms later on the main thread; initializeDashboard reads views
        // assigned in onCreateView, so it depends on those being set by then. onCreateView also
        // calls initializeDashboard, so both paths can run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                vehicleSupportedPids = pidRegistrationManager.getVehicleSupportedPids();
                initializeDashboard(context);
            }
        }, 300);
    }

    /**
     * Receives single-PID readings on the main thread. Only responseCode 0 is handled; the switch
     * casts event.data to the model type for that PID, formats it and passes it on. PIDs not
     * listed fall to default and are ignored, and updateValueAndRefreshGridView drops any PID
     * without a tile. Any exception, such as a cast failing on unexpected data, is logged rather
     * than thrown to EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("DefaultLocale")
    @DebugLog
    public void onBasicData(BasicDataReceivedEvent event) {
        try {
            if (event.responseCode == 0x00) {
                switch (event.pid) {
                    case 3:
                        // Two readings go to one tile, labelled by the unit strings passed as
                        // unit1 and unit2.
                        updateValueAndRefreshGridView(3, String.valueOf(((FuelSystem) event.data).system1), String.valueOf(((FuelSystem) event.data).system2), " (System 1)", " (System 2)", null);
                        break;
                    case 1:
                        // The tile shows "On" or "Off" for the MIL flag and the flagged DTC count
                        // as its second value.
                        updateValueAndRefreshGridView(1, (((MonitorStatus) event.data).checkEngineLightOn ? "On" : "Off"),
                                String.valueOf(((MonitorStatus) event.data).numberOfDtcFlagged), " (MIL)", " (DTC count)", null);
                        break;
                    case 4:
                        engineLoad = (EngineLoad) event.data;
                        // The static text is kept in step with the tile value.
                        ENGINELOAD_DISPLAY_TEXT = String.valueOf(engineLoad.value);
                        updateValueAndRefreshGridView(4, ENGINELOAD_DISPLAY_TEXT, null, null, null, null);
                        break;
                    case 13:
                        // The same speed tile is also fed by the DPid handler below.
                        speed = ((VehicleSpeed) event.data);

                        updateValueAndRefreshGridView(13, String.valueOf(speed.value), null, null, null, null);//SPEEDOMETER VALUE
                        break;

                    case 14:
                        timingAdvance = ((TimingAdvance) event.data);
                        GENERAL_DISPLAY_TEXT = String.valueOf(timingAdvance.value);
                        updateValueAndRefreshGridView(14, GENERAL_DISPLAY_TEXT, null, null, null, null); //ADVANCE TIME
                        break;

                    case 6:
                        fuelTrim = ((FuelTrim) event.data);
                        // PIDs 6 to 9 all decode as FuelTrim and are formatted to two decimals.
                        GENERAL_DISPLAY_TEXT = decimalFormat.format(fuelTrim.value);
                        updateValueAndRefreshGridView(6, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 7:
                        fuelTrim = ((FuelTrim) event.data);
                        GENERAL_DISPLAY_TEXT = decimalFormat.format(fuelTrim.value);
                        updateValueAndRefreshGridView(7, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 261:
                        // The data is turned to text directly, so its toString output is shown;
                        // null data shows as "null".
                        updateValueAndRefreshGridView(261, String.valueOf(event.data), null, null, null, null);
                        break;

                    case 5:
                        coolantTemperature = (EngineCoolantTemperature) event.data;
                        COOLANT_DISPLAY_TEXT = String.valueOf(coolantTemperature.value);
                        updateValueAndRefreshGridView(5, COOLANT_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 8:
                        fuelTrim = (FuelTrim) event.data;
                        GENERAL_DISPLAY_TEXT = decimalFormat.format(fuelTrim.value);
                        updateValueAndRefreshGridView(8, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;
                    case 9:
                        fuelTrim = (FuelTrim) event.data;
                        GENERAL_DISPLAY_TEXT = decimalFormat.format(fuelTrim.value);
                        updateValueAndRefreshGridView(9, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;
                    case 47:
                        fuelLevel = (FuelLevel) event.data;
                        // A level of zero or below is skipped, so the tile keeps its previous
                        // value.
                        if (fuelLevel.currentFuelLevel > 0) {
                            FUEL_DISPLAY_TEXT = String.valueOf(fuelLevel.currentFuelLevel);
                            updateValueAndRefreshGridView(47, FUEL_DISPLAY_TEXT, null, null, null, null);
                        }
                        break;   //CALLED PID 2F(DEC47)
                    case 10:
                        fuelPressure = (FuelPressure) event.data;
                        GENERAL_DISPLAY_TEXT = String.valueOf(fuelPressure.value);
                        updateValueAndRefreshGridView(10, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 11:
                        intakeManifoldPressure = (IntakeManifoldPressure) event.data;
                        GENERAL_DISPLAY_TEXT = String.valueOf(intakeManifoldPressure.value);
                        updateValueAndRefreshGridView(11, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 17:
                        throttlePosition = (ThrottlePosition) event.data;
                        THROTTLE_DISPLAY_TEXT = String.valueOf(throttlePosition.value);
                        updateValueAndRefreshGridView(17, THROTTLE_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 16:
                        mafRate = (MAFRate) event.data;
                        MAF_DISPLAY_TEXT = String.valueOf(mafRate.value);
                        updateValueAndRefreshGridView(16, MAF_DISPLAY_TEXT, null, null, null, null);
                        break;
                    case 15:
                        intakeAirTemperature = (IntakeAirTemperature) event.data;
                        GENERAL_DISPLAY_TEXT = String.valueOf(intakeAirTemperature.value);
                        updateValueAndRefreshGridView(15, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 262:
                        batteryVoltage = (BatteryVoltage) event.data;
                        // Formatted to two decimals, for example 12.6 as "12.6" and 14.0 as "14".
                        BATTERY_DISPLAY_TEXT = decimalFormat.format(batteryVoltage.value);
                        updateValueAndRefreshGridView(262, BATTERY_DISPLAY_TEXT, null, null, null, null);
                        break;
                    case 310:
                        gps = (GPS) event.data;
                        // The full double text goes to the tile; addMarkerToMap shortens it only
                        // for the popup.
                        GPS_LAT_DISPLAY_TEXT = String.valueOf(gps.latitude);
                        GPS_LONG_DISPLAY_TEXT = String.valueOf(gps.longitude);
                        updateValueAndRefreshGridView(310, GPS_LAT_DISPLAY_TEXT, GPS_LONG_DISPLAY_TEXT, null, null, null);
                        // While the popup is open each new fix clears all markers and adds one at
                        // the new position, keeping a single marker.
                        if (isGpsPopupVisible) {
                            mMap.clear();
                            addMarkerToMap(GPS_LAT_DISPLAY_TEXT, GPS_LONG_DISPLAY_TEXT, gps.latitude, gps.longitude);
                        }
                        break;
                    case 323:
                        // This PID carries a list, so the tile's value is set to null and the list
                        // is stored as customObject.
                        updateValueAndRefreshGridView(323, null, null, null, null, (ArrayList) event.data);
                        break;
                    case 258:
                        milStatusAndDTC = ((MilStatusAndDTC) event.data);

                        // The DTC text comes from the first entry of dtcInfoList, and is null when
                        // the list is empty. When the event carries null, DTC_DISPLAY_TEXT keeps
                        // its previous static value, and the null data leaves customObject
                        // unchanged.
                        if (milStatusAndDTC != null) {
                            // dtcCode is read only from the first entry, so further codes do not
                            // appear in the tile text.
                            DTC_DISPLAY_TEXT = milStatusAndDTC.dtcInfoList.isEmpty() ? null : milStatusAndDTC.dtcInfoList.get(0).dtcCode;
                        }

                        // The whole MilStatusAndDTC object goes along as customObject for the
                        // tile.
                        updateValueAndRefreshGridView(258, DTC_DISPLAY_TEXT, null, null, null, milStatusAndDTC);

                        break;
                    case 260:
                        // This event's data is a plain String, cast and shown unchanged.
                        String vin = (String) event.data;

                        updateValueAndRefreshGridView(260, vin, null, null, null, null);

                        break;

                    // PIDs - Master List

                    case 19:
                        OxygenSensorsPresent oxygenSensorsPresent = (OxygenSensorsPresent) event.data;
                        // Counts the eight bank/sensor flags that are true: with bank1 sensors 1
                        // and 2 and bank2 sensor 1 set, the tile shows "3".
                        int sensorsPresent = 0;
                        if (oxygenSensorsPresent.bank1_sensor1) {
                            sensorsPresent = sensorsPresent + 1;
                        }
                        if (oxygenSensorsPresent.bank1_sensor2) {
                            sensorsPresent = sensorsPresent + 1;
                        }
                        if (oxygenSensorsPresent.bank1_sensor3) {
                            sensorsPresent = sensorsPresent + 1;
                        }
                        if (oxygenSensorsPresent.bank1_sensor4) {
                            sensorsPresent = sensorsPresent + 1;
                        }
                        if (oxygenSensorsPresent.bank2_sensor1) {
                            sensorsPresent = sensorsPresent + 1;
                        }
                        if (oxygenSensorsPresent.bank2_sensor2) {
                            sensorsPresent = sensorsPresent + 1;
                        }
                        if (oxygenSensorsPresent.bank2_sensor3) {
                            sensorsPresent = sensorsPresent + 1;
                        }
                        if (oxygenSensorsPresent.bank2_sensor4) {
                            sensorsPresent = sensorsPresent + 1;
                        }

                        GENERAL_DISPLAY_TEXT = String.valueOf(sensorsPresent);
                        updateValueAndRefreshGridView(19, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 18:
                        GENERAL_DISPLAY_TEXT = String.valueOf(((CommandedSecondaryAirStatus) event.data).value);
                        updateValueAndRefreshGridView(18, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 20:
                        oxygenSensor = (OxygenSensor) event.data;

                        // PIDs 20 to 27 share one layout: fuel trim first, voltage second, each
                        // with the unit string the model supplies.
                        updateValueAndRefreshGridView(20, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 21:
                        oxygenSensor = (OxygenSensor) event.data;

                        updateValueAndRefreshGridView(21, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 22:
                        oxygenSensor = (OxygenSensor) event.data;

                        updateValueAndRefreshGridView(22, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 23:
                        oxygenSensor = (OxygenSensor) event.data;

                        updateValueAndRefreshGridView(23, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 24:
                        oxygenSensor = (OxygenSensor) event.data;

                        updateValueAndRefreshGridView(24, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 25:
                        oxygenSensor = (OxygenSensor) event.data;

                        updateValueAndRefreshGridView(25, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 26:
                        oxygenSensor = (OxygenSensor) event.data;

                        updateValueAndRefreshGridView(26, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 27:
                        oxygenSensor = (OxygenSensor) event.data;

                        updateValueAndRefreshGridView(27, decimalFormat.format(oxygenSensor.shortTrimFuelTrim), decimalFormat.format(oxygenSensor.voltage), oxygenSensor.unitFuelTrim, oxygenSensor.unitVoltage, null);
                        break;

                    case 28:
                        updateValueAndRefreshGridView(28, String.valueOf(((OBDStandard) event.data).value), null, null, null, null);
                        break;

                    case 29:
                        // Same counting as PID 19 over eight flags spread across four banks of two
                        // sensors.
                        OxygenSensorsPresent_4Banks oxygenSensorsPresent_4Banks = (OxygenSensorsPresent_4Banks) event.data;
                        int sensorsPresent_4Banks = 0;
                        if (oxygenSensorsPresent_4Banks.bank1_sensor1) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }
                        if (oxygenSensorsPresent_4Banks.bank1_sensor2) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }
                        if (oxygenSensorsPresent_4Banks.bank2_sensor1) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }
                        if (oxygenSensorsPresent_4Banks.bank2_sensor2) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }
                        if (oxygenSensorsPresent_4Banks.bank3_sensor1) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }
                        if (oxygenSensorsPresent_4Banks.bank3_sensor2) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }
                        if (oxygenSensorsPresent_4Banks.bank4_sensor1) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }
                        if (oxygenSensorsPresent_4Banks.bank4_sensor2) {
                            sensorsPresent_4Banks = sensorsPresent_4Banks + 1;
                        }

                        GENERAL_DISPLAY_TEXT = String.valueOf(sensorsPresent_4Banks);
                        updateValueAndRefreshGridView(29, GENERAL_DISPLAY_TEXT, null, null, null, null);
                        break;

                    case 30:
                        // The boolean shows as "true" or "false".
                        updateValueAndRefreshGridView(30, String.valueOf(((AuxiliaryInputStatus) event.data).PTOActive), null, null, null, null);
                        break;

                    case 31:
                        updateValueAndRefreshGridView(31, String.valueOf(((EngineRunTime) event.data).value), null, null, null, null);
                        break;

                    case 33:
                        updateValueAndRefreshGridView(33, String.valueOf(((DistanceMIL) event.data).value), null, null, null, null);
                        break;

                    case 34:
                        updateValueAndRefreshGridView(34, String.valueOf(((FuelRailPressure) event.data).value), null, null, null, null);
                        break;

                    case 35:
                        updateValueAndRefreshGridView(35, String.valueOf(((FuelRailGaugePressure) event.data).value), null, null, null, null);
                        break;

                    case 36:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        // PIDs 36 to 43 show the equivalence ratio and voltage with their model
                        // units.
                        updateValueAndRefreshGridView(36, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 37:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        updateValueAndRefreshGridView(37, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 38:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        updateValueAndRefreshGridView(38, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 39:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        updateValueAndRefreshGridView(39, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 40:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        updateValueAndRefreshGridView(40, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 41:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        updateValueAndRefreshGridView(41, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 42:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        updateValueAndRefreshGridView(42, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 43:
                        fuelairVoltageOxygenSensor = (FuelairVoltageOxygenSensor) event.data;

                        updateValueAndRefreshGridView(43, decimalFormat.format(fuelairVoltageOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairVoltageOxygenSensor.voltage), fuelairVoltageOxygenSensor.unitRatio, fuelairVoltageOxygenSensor.unitVoltage, null);
                        break;

                    case 44:
                        updateValueAndRefreshGridView(44, String.valueOf(((EGR) event.data).value), null, null, null, null);
                        break;

                    case 45:
                        // PIDs 44 and 45 both decode as EGR and show its value.
                        updateValueAndRefreshGridView(45, String.valueOf(((EGR) event.data).value), null, null, null, null);
                        break;

                    case 46:
                        updateValueAndRefreshGridView(46, String.valueOf(((EvaporativePurge) event.data).value), null, null, null, null);
                        break;

                    case 48:
                        updateValueAndRefreshGridView(48, String.valueOf(((WarmUps) event.data).value), null, null, null, null);
                        break;

                    case 49:
                        updateValueAndRefreshGridView(49, String.valueOf(((DistanceCodesCleared) event.data).value), null, null, null, null);
                        break;

                    case 50:
                        updateValueAndRefreshGridView(50, String.valueOf(((EvapSystemVaporPressure) event.data).value), null, null, null, null);
                        break;

                    case 51:
                        updateValueAndRefreshGridView(51, String.valueOf(((BarometricPressure) event.data).value), null, null, null, null);
                        break;

                    case 52:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        // PIDs 52 to 59 show the equivalence ratio and current with their model
                        // units.
                        updateValueAndRefreshGridView(52, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 53:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        updateValueAndRefreshGridView(53, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 54:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        updateValueAndRefreshGridView(54, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 55:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        updateValueAndRefreshGridView(55, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 56:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        updateValueAndRefreshGridView(56, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 57:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        updateValueAndRefreshGridView(57, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 58:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        updateValueAndRefreshGridView(58, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 59:
                        fuelairCurrentOxygenSensor = (FuelairCurrentOxygenSensor) event.data;

                        updateValueAndRefreshGridView(59, decimalFormat.format(fuelairCurrentOxygenSensor.fuelAirEquivalenceRatio), decimalFormat.format(fuelairCurrentOxygenSensor.current), fuelairCurrentOxygenSensor.unitRatio, fuelairCurrentOxygenSensor.unitCurrent, null);
                        break;

                    case 60:
                        catalystTemperature = (CatalystTemperature) event.data;

                        // PIDs 60 to 63 all decode as CatalystTemperature and each fills its own
                        // tile.
                        updateValueAndRefreshGridView(60, String.valueOf(catalystTemperature.value), null, null, null, null);
                        break;

                    case 61:
                        catalystTemperature = (CatalystTemperature) event.data;

                        updateValueAndRefreshGridView(61, String.valueOf(catalystTemperature.value), null, null, null, null);
                        break;

                    case 62:
                        catalystTemperature = (CatalystTemperature) event.data;

                        updateValueAndRefreshGridView(62, String.valueOf(catalystTemperature.value), null, null, null, null);
                        break;

                    case 63:
                        catalystTemperature = (CatalystTemperature) event.data;

                        updateValueAndRefreshGridView(63, String.valueOf(catalystTemperature.value), null, null, null, null);
                        break;

                    case 66:
                        updateValueAndRefreshGridView(66, String.valueOf(((ControlModuleVoltage) event.data).value), null, null, null, null);
                        break;

                    case 67:
                        updateValueAndRefreshGridView(67, String.valueOf(((AbsoluteLoadValue) event.data).value), null, null, null, null);
                        break;

                    case 68:
                        // The ratio and relative throttle position use the two-decimal format; the
                        // other single values here use String.valueOf.
                        updateValueAndRefreshGridView(68, decimalFormat.format(((FuelAirCommandedEquivalenceRatio) event.data).value), null, null, null, null);
                        break;

                    case 69:
                        updateValueAndRefreshGridView(69, decimalFormat.format(((RelativeThrottlePosition) event.data).value), null, null, null, null);
                        break;

                    case 70:
                        updateValueAndRefreshGridView(70, String.valueOf(((AmbientAirTemperature) event.data).value), null, null, null, null);
                        break;

                    case 77:
                        updateValueAndRefreshGridView(77, String.valueOf(((TimeRunWithMilOn) event.data).value), null, null, null, null);
                        break;

                    case 78:
                        updateValueAndRefreshGridView(78, String.valueOf(((TimeSinceTroubleCodesCleared) event.data).value), null, null, null, null);
                        break;

                    case 81:
                        // The numeric fuel type code maps to a label; codes 0 to 23 each have one,
                        // and any other code falls to "unknown".
                        String fuel_type = "unknown";

                        switch (((FuelType) event.data).value) {
                            case 0:
                                fuel_type = "Not available";
                                break;
                            case 1:
                                fuel_type = "Gasoline";
                                break;
                            case 2:
                                fuel_type = "Methanol";
                                break;
                            case 3:
                                fuel_type = "Ethanol";
                                break;
                            case 4:
                                fuel_type = "Diesel";
                                break;
                            case 5:
                                fuel_type = "LPG";
                                break;
                            case 6:
                                fuel_type = "CNG";
                                break;
                            case 7:
                                fuel_type = "Propane";
                                break;
                            case 8:
                                fuel_type = "Electric";
                                break;
                            case 9:
                                fuel_type = "Bifuel running Gasoline";
                                break;
                            case 10:
                                fuel_type = "Bifuel running Methanol";
                                break;
                            case 11:
                                fuel_type = "Bifuel running Ethanol";
                                break;
                            case 12:
                                fuel_type = "Bifuel running LPG";
                                break;
                            case 13:
                                fuel_type = "Bifuel running CNG";
                                break;
                            case 14:
                                fuel_type = "Bifuel running Propane";
                                break;
                            case 15:
                                fuel_type = "Bifuel running Electricity";
                                break;
                            case 16:
                                fuel_type = "Bifuel running electric and combustion engine";
                                break;
                            case 17:
                                fuel_type = "Hybrid gasoline";
                                break;
                            case 18:
                                fuel_type = "Hybrid Ethanol";
                                break;
                            case 19:
                                fuel_type = "Hybrid Diesel";
                                break;
                            case 20:
                                fuel_type = "Hybrid Electric";
                                break;
                            case 21:
                                fuel_type = "Hybrid running electric and combustion engine";
                                break;
                            case 22:
                                fuel_type = "Hybrid Regenerative";
                                break;
                            case 23:
                                fuel_type = "Bifuel running diesel";
                                break;
                            default:
                                fuel_type = "unknown";
                                break;
                        }

                        // Only the label is shown; the numeric code is not kept.
                        updateValueAndRefreshGridView(81, fuel_type, null, null, null, null);
                        break;

                    case 91:
                        updateValueAndRefreshGridView(91, String.valueOf(((HybridBatteryPackRemainingLife) event.data).value), null, null, null, null);
                        break;

                    case 92:
                        updateValueAndRefreshGridView(92, String.valueOf(((EngineOilTemperature) event.data).value), null, null, null, null);
                        break;

                    case 94:
                        updateValueAndRefreshGridView(94, String.valueOf(((EngineFuelRate) event.data).value), null, null, null, null);
                        break;
                    // PIDs without a case leave the grid untouched.
                    default:

                        break;
                }
            }
        } catch (Exception e) {
            // Errors go to Crashlytics as both a log line and a non-fatal exception, and to
            // Logcat, so one bad event does not stop later ones.
            Crashlytics.log(Log.ERROR, TAG, e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The six listed states count as a live or forming connection and do nothing; any other status
     * shows the dropped-connection dialog, clears the shared connected flag that
     * initializeDashboard checks, and sends a heartbeat marked false. Each such event shows its
     * own dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
        switch (event.connectionStatus) {
            case DataLoggerInterface.STATE_VALIDATING:
            case DataLoggerInterface.STATE_CONNECTING:
            case DataLoggerInterface.STATE_INITIATING:
            case DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS:
            case DataLoggerInterface.STATE_AUTHENTICATING:
            case DataLoggerInterface.STATE_CONNECTED:
                break;
            default:
                AlertDialogUtil.connectionDroppedDialog(getContext());
                ConnectionFragment.dataloggerConnected = false;
                new HeartBeat(getContext()).sendHeartbeatMessage(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is made, and the EventBus registration below is
        // skipped too.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        gridView = (GridView) view.findViewById(R.id.gridView);
        // gridAdapter may still be null here; initializeDashboard sets the real adapter.
        gridView.setAdapter(gridAdapter);

        // Paired with unregisterEventBus in onDestroyView, so events reach this fragment only
        // while its view exists.
        registerEventBus();
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fabAddPid);
        progressContainer = (RelativeLayout) view.findViewById(R.id.progressContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.pidLoadingProgress);
        progressText = (TextView) view.findViewById(R.id.progressText);

        // Each click builds a fresh selection dialog with new adapter and button handlers.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog builder = new Dialog(v.getContext());
                builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                builder.setContentView(R.layout.pid_selection_popup);

                ListView pidListView = (ListView) builder.findViewById(R.id.pidListView);
                counterView = (TextView) builder.findViewById(R.id.counterView);
                Button save = (Button) builder.findViewById(R.id.savePidSelection);
                Button defaultSelection = (Button) builder.findViewById(R.id.defaultPidSelection);
                Button cancel = (Button) builder.findViewById(R.id.cancelPidSelection);
                Button clearAllButton = (Button) builder.findViewById(R.id.clearAll);

                // updateSelectedList runs first so getSelectedPidList reflects the current checks;
                // a registration failure is only printed, and the grid is still rebuilt and the
                // choice saved.
                save.setOnClickListener(clickedView -> {
                    pidListAdapter.updateSelectedList();
                    Toast.makeText(getContext(), "Registering Selected PID(s)", Toast.LENGTH_SHORT).show();
                    try {
                        pidRegistrationManager.updatePidRegistration(pidListAdapter.getSelectedPidList());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateGridViewListSelection(pidListAdapter.getSelectedPidList());
                    builder.dismiss();
                });

                // Restores the adapter's default selection; the counter is left for the adapter to
                // update through currentCount.
                defaultSelection.setOnClickListener(clickedView -> pidListAdapter.resetToDefaultList());

                clearAllButton.setOnClickListener(clickedView -> {
                    pidListAdapter.clearSelectedPids();
                    // Clearing sets the counter text directly to zero.
                    counterView.setText("Pids Selected: 0/14");
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });

                // Sorted in CheckablePidListItem's natural order before each showing, since
                // updateDisplayList may have replaced the list.
                Collections.sort(checkablePidList);
                // Passing this fragment lets the adapter call back into currentCount and
                // updateDisplayList.
                pidListAdapter = new PidListAdapter(getContext(), checkablePidList, DashboardFragment.this);
                pidListView.setAdapter(pidListAdapter);
                builder.setCancelable(true);
                // Shows the count already selected when the popup opens.
                counterView.setText(StringFormatter.newBuilderWith("Pids Selected: ")
                        .append(String.valueOf(pidListAdapter.getCurrentSelectionCount()))
                        .append("/14").toString());
                builder.show();
            }
        });

        // Runs alongside the delayed call from onAttach; whichever sees a fetched list first
        // builds the UI.
        initializeDashboard(view.getContext());
        return view;
    }

    @Override
    @DebugLog
    public void onDestroyView() {
        // Unregistering before super keeps events from reaching views that are being torn down.
        unregisterEventBus();
        super.onDestroyView();
    }

    /**
     * Handles grouped readings on the main thread: for DPid 13 the speed and for DPid 12 the RPM
     * are read from PID_Data under keys 0x0D and 0x0C, which equal 13 and 12. Other DPid values
     * and nonzero response codes are ignored, and exceptions go to FileLog with the response code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void on_speed_rpm_coolant_fuel_throttle_list_Received(DPidDataReceivedEvent event) {
        try {
            if (event.responseCode == 0x00) {
                switch (event.DPid) {
                    case 13:
                        speed = ((VehicleSpeed) event.PID_Data.get(0x0D));
                        updateValueAndRefreshGridView(13, String.valueOf(speed.value), null, null, null, null);//SPEEDOMETER VALUE
                        break;
                    case 12:
                        engineRPM = (EngineRPM) event.PID_Data.get(0x0C);
                        updateValueAndRefreshGridView(12, String.valueOf(engineRPM.value), null, null, null, null);//ENGINE RPM VALUE
                }

            }
        } catch (Exception e) {
            FileLog.e(TAG, StringFormatter.newBuilderWith("response code error:")
                    .append(event.responseCode).toString(), e);
        }
    }

    /**
     * Serializes the list with Java object serialization, Base64-encodes the bytes and stores them
     * under the saved-PIDs key; apply writes asynchronously. setupPidUI reads saved PIDs from the
     * same preferences through PidInitializationHelper.getSavedPids.
     */
    public void savePidSelection(ArrayList<Integer> selectedPidList) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            ObjectOutputStream objOs = new ObjectOutputStream(byteArrayOutputStream);

            objOs.writeObject(selectedPidList);
        } catch (IOException e1) {
            // After an IOException the write below still runs with whatever bytes the stream
            // holds.
            FileLog.e(TAG, "IOException", e1);
        }

        sharedPreferences.edit()
                .putString(SmartConnectKeyConstants.SHARED_PREF_SAVED_PIDS_KEY, Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT))
                .apply();
    }

    /**
     * With supported PIDs, an item is added for each PID both the app and the vehicle support,
     * checked if it was saved, then each data-logger PID is added whatever the vehicle reports.
     * For app [4, 5, 12], vehicle [5, 12, 47] and saved [12], items are 5 unchecked and 12
     * checked. Only checked items get grid tiles. Without supported PIDs every non-OBD PID plus
     * PID 13 is added checked and given a tile.
     */
    public void setupPidUI(boolean supported) {
        if (supported) {
            ArrayList<Integer> persistedPidList = PidInitializationHelper.getSavedPids(sharedPreferences);
            ArrayList<Integer> currentlySupportedPids = PidInitializationHelper.currentlySupportedPids();
            for (int i = 0; i < currentlySupportedPids.size(); i++) {
                // PIDs the vehicle lacks are left out of the popup entirely, not shown unchecked.
                if (vehicleSupportedPids.contains(currentlySupportedPids.get(i))) {
                    if (persistedPidList.contains(currentlySupportedPids.get(i))) {
                        checkablePidList.add(new CheckablePidListItem(currentlySupportedPids.get(i), true, PidInitializationHelper.getPidName(currentlySupportedPids.get(i))));
                    } else {
                        checkablePidList.add(new CheckablePidListItem(currentlySupportedPids.get(i), false, PidInitializationHelper.getPidName(currentlySupportedPids.get(i))));
                    }
                }
            }

            // Data-logger PIDs skip the vehicle check because they are added regardless of
            // vehicleSupportedPids.
            ArrayList<Integer> dataLoggerPids = PidInitializationHelper.dataloggerPids();
            for (int i = 0; i < dataLoggerPids.size(); i++) {
                if (persistedPidList.contains(dataLoggerPids.get(i))) {
                    checkablePidList.add(new CheckablePidListItem(dataLoggerPids.get(i), true, PidInitializationHelper.getPidName(dataLoggerPids.get(i))));
                } else {
                    checkablePidList.add(new CheckablePidListItem(dataLoggerPids.get(i), false, PidInitializationHelper.getPidName(dataLoggerPids.get(i))));
                }
            }

            // The grid map is rebuilt from scratch, so it holds exactly the checked items.
            pidGridList.clear();
            for (int i = 0; i < checkablePidList.size(); i++) {
                if (checkablePidList.get(i).isSelected) {
                    pidGridList.put(checkablePidList.get(i).pidID, new PidGridItem(checkablePidList.get(i).pidID));
                }
            }
        } else {
            ArrayList<Integer> basicPids = PidInitializationHelper.getNonOBDPids();
            for (int i = 0; i < basicPids.size(); i++) {
                checkablePidList.add(new CheckablePidListItem(basicPids.get(i), true, PidInitializationHelper.getPidName(basicPids.get(i))));
            }
            // PID 13 is added on its own, so the fallback grid always includes the speed tile.
            checkablePidList.add(new CheckablePidListItem(13, true, PidInitializationHelper.getPidName(13)));
            pidGridList.clear();
            for (int i = 0; i < checkablePidList.size(); i++) {
                pidGridList.put(checkablePidList.get(i).pidID, new PidGridItem(checkablePidList.get(i).pidID));
            }
        }
        // Marks setup done, which stops the retry chain and keeps this method from appending
        // again.
        uiSetup = true;
    }

    /**
     * Builds a map popup for a position given as text; parseDouble throws NumberFormatException on
     * non-numeric text before the dialog is shown. The cancel listener clears isGpsPopupVisible,
     * and the close button calls cancel so that listener also runs on close.
     */
    public void showGPS(final String lat, final String longitude, int pidID) {
        final Dialog dialog = new Dialog(getActivity().getWindow().getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dashboard_gps);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isGpsPopupVisible = false;
            }
        });
        ImageView btnCloseDialog = (ImageView) dialog.findViewById(R.id.dialogueCloseButton);
        ImageView dialogueBoxImage = (ImageView) dialog.findViewById(R.id.dialogueBoxImage);
        Context context = getContext();
        // The header image is chosen by pidID through PidInitializationHelper.
        Drawable drawable = ContextCompat.getDrawable(context, PidInitializationHelper.getDrawableForPopup(pidID));
        dialogueBoxImage.setImageDrawable(drawable);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // These views are kept in fields so later GPS events can update the open popup through
        // addMarkerToMap.
        latitudeTextViewGPSPopup = (TextView) dialog.findViewById(R.id.dialogueBoxGpsLat);
        longitudeTextViewGPSPopup = (TextView) dialog.findViewById(R.id.dialogueBoxGpsLong);
        gpsDecodedTextViewGPSPopup = (TextView) dialog.findViewById(R.id.reverseGeoLocation);

        double latitude = Double.parseDouble(lat);
        double longitude1 = Double.parseDouble(longitude);
        // The Maps library is initialized before the MapView is used.
        MapsInitializer.initialize(getActivity().getWindow().getContext());
        MapView mapView = (MapView) dialog.findViewById(R.id.gpsMapView);
        // A MapView inside a Dialog gets no lifecycle calls of its own, so onCreate and onResume
        // are forwarded here by hand.
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        // The marker and address appear only when the map is ready; mMap is stored then for later
        // updates.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                addMarkerToMap(lat, longitude, latitude, longitude1);
            }
        });
        // Set before show so GPS events arriving while the popup is open move the marker.
        isGpsPopupVisible = true;
        dialog.show();
    }

    /**
     * Opens GPSTrip with the latitude and longitude texts as extras; pidID is not passed on.
     */
    public void takeToNewScreen(String latitude, String longitude, int pidID) {
        Intent intent = new Intent(getContext(), GPSTrip.class);
        intent.putExtra(SmartConnectKeyConstants.INTENT_EXTRA_LATITUDE, latitude);
        intent.putExtra(SmartConnectKeyConstants.INTENT_EXTRA_LONGITUDE, longitude);
        startActivity(intent);
    }

    /**
     * Adapter callback; the popup's list becomes the fragment's list, so the next opening shows
     * those checked states.
     */
    @Override
    public void updateDisplayList(ArrayList<CheckablePidListItem> selectedPidList) {
        checkablePidList = selectedPidList;
    }

    /**
     * Rebuilds the grid map from the chosen PIDs with fresh tiles, so earlier readings vanish
     * until new events arrive; repeated PIDs collapse into one key. The list is then persisted.
     */
    public void updateGridViewListSelection(ArrayList<Integer> list) {
        pidGridList.clear();
        for (int i = 0; i < list.size(); i++) {
            pidGridList.put(list.get(i), new PidGridItem(list.get(i)));
        }

        gridAdapter.updateSelectionList();
        savePidSelection(list);
    }

    /**
     * Writes only to PIDs that have a tile. The primary value is always overwritten, even with
     * null, while value2, units and customObject change only when a non-null argument is given, so
     * they keep older values otherwise; for PID 4 with "35" only value changes. Each call
     * refreshes the whole grid.
     */
    public void updateValueAndRefreshGridView(int pid, String updatedValue, String secondaryValue, String unit1, String unit2, Object data) {
        if (pidGridList.containsKey(pid)) {
            pidGridList.get(pid).value = updatedValue;

            if (secondaryValue != null) {
                pidGridList.get(pid).value2 = secondaryValue;
            }
            if (data != null) {
                pidGridList.get(pid).customObject = data;
            }
            if (unit1 != null) {
                pidGridList.get(pid).unit1 = unit1;
            }
            if (unit2 != null) {
                pidGridList.get(pid).unit2 = unit2;
            }
            gridAdapter.notifyDataSetChanged();
        }
    }
}
