/*
 * Drives the data logger discovery and connection screen: it checks runtime permissions, builds
 * the views and gets the SDK interfaces, runs a Bluetooth scan, lists the loggers it finds, lets
 * the user pick one and connect, and then opens AdvancedMode. All screen changes go through
 * updateScreenAccordingToStatus, a state switch keyed by the STATUS_ constants. User clicks and
 * EventBus subscribers on the main thread both call it. They share the devices and foundDeviceNames lists,
 * the selection index and several flags (tryingToConnect, dataloggerHasBeenSelected,
 * connectingToFavDevice). initializeApp must run before any status update, because it assigns
 * every view those updates touch.
 */
package com.cydelia.smartconnect.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.crashlytics.android.Crashlytics;
import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.adapter.DeviceListAdapter;
import com.cydelia.smartconnect.events.AutoConnectingEvent;
import com.cydelia.smartconnect.events.BluetoothEnabledEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.OBDDevicesFoundEvent;
import com.cydelia.smartconnect.events.ScanFrequencyUpdateEvent;
import com.cydelia.smartconnect.events.ScanStoppedEvent;
import com.cydelia.smartconnect.model.DataLogger;
import com.cydelia.smartconnect.util.AlertDialogUtil;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    /**
     * Used as the log tag when onRequestPermissionsResult gets an unknown request code.
     */
    public final String TAG = MainActivity.class.getCanonicalName();
    /**
     * Passed to requestPermissions in onCreate and matched again in onRequestPermissionsResult to
     * recognise the answer.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

    /**
     * onCreate checks each of these and requests only the ones not yet granted.
     */
    public static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Status codes accepted by updateScreenAccordingToStatus; the negative values are the failure
     * screens, the others are steps from scanning to connected.
     */
    public final int STATUS_START_SCAN = 0;
    public final int STATUS_NO_DATALOGGERS_FOUND = -1;
    public final int STATUS_ONE_DATALOGGER_FOUND = 1;
    public final int STATUS_ALL_DATALOGGERS_FOUND = 2;
    public final int STATUS_DATALOGGER_SELECTED = 3;
    public final int STATUS_CONNECTION_IN_PROGRESS = 4;
    public final int STATUS_CONNECTED = 5;
    public final int STATUS_CONNECTION_FAILED = -2;
    public ArrayList<Integer> vehicleSupportedPids = null;
    public LottieAnimationView lottieAnimationView;
    public LottieAnimationView secondaryAnimationView;
    public TextView mainText;
    public TextView subText;
    public TextView gpsEnableReminder;
    /**
     * Set true once the user touches the list; while true, onScanStoppedEvent ignores scan stops
     * so a running selection is not replaced by a scan result screen.
     */
    public boolean dataloggerHasBeenSelected = false;
    /**
     * Set by onAutoConnectingEvent; while true the connection screens use favDatalogger and skip
     * list card highlighting, and a failure clears it again.
     */
    public boolean connectingToFavDevice = false;
    public Button scanButton;
    public ImageView helpButton;
    public ImageView connectionStatusStaticImageView;
    public ImageView bluetoothImageView;
    public ListView listView;
    /**
     * Derived as (stored preference + 5) * 1000, so the default preference 5 gives 10000; passed
     * to setScanTime before each scan.
     */
    public int scanFrequency;
    public DataLoggerInterface dataLoggerInterface;
    public BluetoothInterface bluetoothInterface;
    /**
     * Backs devicesAdapter directly, so it is cleared and appended in place and never reassigned,
     * followed by notifyDataSetChanged.
     */
    public ArrayList<DataLogger> devices = new ArrayList<>();
    /**
     * Names already added to devices; a found logger whose name is already here is dropped, even
     * if its address differs.
     */
    public Set<String> foundDeviceNames = new HashSet<>();
    /**
     * The logger passed to connect, and later sent to AdvancedMode; set from the list on Connect
     * or from an auto-connect event.
     */
    public DataLogger selectedDatalogger;
    public DataLogger favDatalogger;
    /**
     * Set only in STATUS_CONNECTED and sent to SettingsActivity, so it is null until a connection
     * completes.
     */
    public DataLogger connectedDatalogger;
    public DeviceListAdapter devicesAdapter;
    /**
     * While true, list taps only show a toast, so the selection cannot change during a connection
     * attempt.
     */
    public boolean tryingToConnect = false;
    /**
     * True only when both SDK interfaces were obtained without exception; onResume starts a scan
     * only then.
     */
    public boolean isAppInitialized = false;
    /**
     * List position of the highlighted logger, or -1 when nothing is selected.
     */
    public int selectedDevice = -1;
    /**
     * Copied from the static DataLoggerInterface.isBleap when the connection completes.
     */
    public boolean isBleap;
    /**
     * Created in initializeApp and used for the exit confirmation in onBackPressed.
     */
    public AlertDialogUtil alertDialogUtil;

    /**
     * Builds the screen and wires the list, then gets the Bluetooth and data logger interfaces
     * from the application and pushes the scan settings. It runs from onCreate when all
     * permissions are already held, or from onRequestPermissionsResult after a grant. If the SDK
     * throws, an exit dialog is shown instead and isAppInitialized stays false.
     */
    public void initializeApp() {
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.appBarTitle)).setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", this));
        setSupportActionBar(toolbar);
        // The title is blanked because the toolbar shows its own appBarTitle text view with a
        // custom font.
        getSupportActionBar().setTitle("");

        ((LinearLayout) findViewById(R.id.mainContainer)).getLayoutTransition()
                .enableTransitionType(7);

        alertDialogUtil = new AlertDialogUtil();
        scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setTypeface(FontCache.get("fonts/OpenSans-SemiBold.ttf", this));
        // The scan button stays hidden until a status that offers Rescan or Connect shows it.
        scanButton.setVisibility(View.INVISIBLE);

        helpButton = (ImageView) findViewById(R.id.helpButton);
        helpButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.questionmark, null));

        connectionStatusStaticImageView = (ImageView) findViewById(R.id.connectionStatusStaticImage);
        bluetoothImageView = (ImageView) findViewById(R.id.bluetoothLogo);

        lottieAnimationView = (LottieAnimationView) findViewById(R.id.animation_view);
        secondaryAnimationView = (LottieAnimationView) findViewById(R.id.secondary_animation_view);

        mainText = (TextView) findViewById(R.id.mainText);
        mainText.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        subText = (TextView) findViewById(R.id.subText);
        subText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        gpsEnableReminder = (TextView) findViewById(R.id.gpsEnableReminder);
        gpsEnableReminder.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        // setLetterSpacing exists only from API 21 on, so older devices keep default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainText.setLetterSpacing((float) 0.1);
        }

        listView = (ListView) findViewById(R.id.devicesList);
        // The list stays hidden until STATUS_START_SCAN shows it.
        listView.setVisibility(View.GONE);

        devices.clear();
        devicesAdapter = new DeviceListAdapter(getApplicationContext(), devices);
        listView.setAdapter(devicesAdapter);
        // Reset together with the cleared list so no stale position points past the empty devices
        // list.
        selectedDevice = -1;

        // Toggles the selection: tapping the selected row clears it, tapping another row moves the
        // dark highlight. For example, with row 2 selected, tapping row 4 resets row 2 to
        // colorPrimary, darkens row 4 and sets selectedDevice to 4. Both paths end in
        // STATUS_DATALOGGER_SELECTED, which shows Connect or Rescan depending on whether
        // selectedDevice is -1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                if (!tryingToConnect) {
                    CardView currentCardView = view.findViewById(R.id.deviceCardView);
                    // A second tap on the same row deselects it, so the selected screen takes its
                    // Rescan branch.
                    if (selectedDevice == position) {
                        currentCardView.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                        selectedDevice = -1;
                        updateScreenAccordingToStatus(STATUS_DATALOGGER_SELECTED);
                    } else {
                        if (selectedDevice != -1) {
                            // The list holds views for its visible rows alone, counted from the
                            // first visible position, so the old highlight is only reset when its
                            // row is on screen.
                            CardView previousCardView = ((CardView) listView.getChildAt(selectedDevice - listView.getFirstVisiblePosition()));
                            if (previousCardView != null)
                                previousCardView.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                            currentCardView.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                        } else {
                            currentCardView.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                        }
                        selectedDevice = position;
                        updateScreenAccordingToStatus(STATUS_DATALOGGER_SELECTED);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Connection in progress", Toast.LENGTH_SHORT).show();
                }
            }
        });

        try {
            bluetoothInterface = ((SmartConnectApp) getApplication()).getBluetoothInterface();
            dataLoggerInterface = ((SmartConnectApp) getApplication()).getDataLoggerInterface();
            ((SmartConnectApp) getApplication()).getBleapInterface();

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored value is offset by 5 and scaled by 1000, e.g. a stored 5 becomes 10000;
            // the same formula is used in onScanFrequencyUpdateEvent.
            int freq = (sharedPrefs.getInt("scanFreq", 5));
            scanFrequency = (freq + 5) * 1000;

            dataLoggerInterface.registerForLogs(true, false);

            dataLoggerInterface.setScanTime(scanFrequency);
            // Reached only if neither interface getter threw, so a failed start never enables the
            // scan in onResume.
            isAppInitialized = true;
        } catch (BleNotSupportedException bleE) {
            // Without BLE the app cannot scan, so the only button ends the activity and the
            // process.
            new AlertDialogUtil().showAlertDialog(this, "BLE NOT SUPPORTED", null, "BLE is NOT supported in this mobile device. Please install the app in a mobile device that supports BLE",
                    null, "Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                            System.exit(0);
                        }
                    }, null, null, false);
        } catch (SdkNotAuthenticatedException e) {
            // The title carries the validation result code and the body carries the SDK's message;
            // the failure is also sent to Crashlytics.
            new AlertDialogUtil().showAlertDialog(this, "SDK AUTHENTICATION ERROR:" + e.lastKnownValidationResultCode, null, e.lastKnownValidationResultMessage,
                    null, "Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                            System.exit(0);
                        }
                    }, null, null, false);
            Crashlytics.log("Crash when trying to get datalogger / bluetooth interface.");
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Injection happens before super.onCreate, and EventBus registers before the permission check,
     * so subscribers are live before initializeApp runs. Missing permissions are gathered and
     * requested; initializeApp then waits for onRequestPermissionsResult. If everything is already
     * granted, it runs at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((SmartConnectApp) getApplication()).getAppComponent().inject(this);

        // Set before initializeApp inflates the layout, so vector drawables in it can load on
        // older APIs.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so the bus holds no reference to a destroyed
        // activity.
        EventBus.getDefault().register(this);

        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : REQUIRED_SDK_PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(this.getApplicationContext(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            // The array is sized from the list, so toArray fills it without allocating again.
            String[] permissionsArray = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
            // Activity.requestPermissions exists only from M on; before M, permissions are granted
            // at install, so checkSelfPermission normally reports them granted and this branch is
            // not reached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsArray, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            initializeApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu:
        //this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Asks the user to turn Bluetooth on; enableBluetooth's outcome comes back as a
     * BluetoothEnabledEvent, which restarts the scan, while Exit ends the process.
     */
    private void showBluetoothDialog() {
        new AlertDialogUtil().showAlertDialog(this, getString(R.string.check_bluetooth_title), null, getString(R.string.check_bluetooth_message), null,
                getString(R.string.turn_on), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bluetoothInterface.enableBluetooth();
                    }
                }, getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                }, false);
    }

    /**
     * Back never just closes the screen; it asks first and, on Exit, disconnects the data logger
     * before finishing and exiting the process.
     */
    @Override
    public void onBackPressed() {
        alertDialogUtil.showAlertDialog(this, getString(R.string.exit), null, getString(R.string.exit_app_message),
                null, getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataLoggerInterface.disconnect();
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                }, getString(R.string.cancel), null, true);
    }

    /**
     * Opens the chosen secondary screen; ids not handled here return false so the framework can
     * process them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                return true;
            case R.id.action_settings:
                // Settings receives the connected logger, which is null before any connection has
                // completed.
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class)
                        .putExtra(SmartConnectKeyConstants.INTENT_EXTRA_CONNECTED_DATALOGGER, connectedDatalogger));
                return true;
            case R.id.vehicleInfoPage:
                startActivity(new Intent(getApplicationContext(), VehicleInfoActivity.class));
                return true;
            case R.id.logs:
                startActivity(new Intent(getApplicationContext(), LogsActivity.class));
                return true;
            case R.id.custom_request:
                startActivity(new Intent(getApplicationContext(), CustomPIDsActivity.class));
                return true;
        }

        return false;
    }

    /**
     * Restarts scanning from a view click by going to STATUS_START_SCAN.
     */
    public void onScanButtonClicked(View view) {
        updateScreenAccordingToStatus(STATUS_START_SCAN);
    }

    @Override
    public void onResume() {
        // Every return to this screen, including from AdvancedMode or Settings, starts a fresh
        // scan, but only after a successful initializeApp.
        super.onResume();
        if (isAppInitialized)
            updateScreenAccordingToStatus(STATUS_START_SCAN);
    }

    /**
     * Applies one screen state. It first hides the reminder, secondary animation, help button and
     * Bluetooth logo, so each case re-shows only what it needs. Other views keep whatever the
     * previous state left. Some cases also change flags or start SDK calls: a scan in START_SCAN,
     * a connect from the Connect button, and the AdvancedMode launch in CONNECTED.
     */
    public void updateScreenAccordingToStatus(int status) {
        gpsEnableReminder.setVisibility(View.GONE);
        secondaryAnimationView.setVisibility(View.GONE);
        helpButton.setVisibility(View.GONE);
        bluetoothImageView.setVisibility(View.GONE);

        switch (status) {
            case STATUS_START_SCAN:

                // The help listener is attached again on each scan start; it builds an untitled
                // dialog from popup_help that its own button dismisses.
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(MainActivity.this.getWindow().getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_help);
                        // A transparent window background lets the popup layout's own shape show
                        // instead of the default dialog frame.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView helpText = dialog.findViewById(R.id.popupHelpText);
                        helpText.setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", v.getContext()));
                        helpText.setText(R.string.popupText);

                        Button dismissButton = dialog.findViewById(R.id.dismissButton);
                        dismissButton.setTypeface(FontCache.get("fonts/OpenSans-SemiBold.ttf", v.getContext()));
                        dismissButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                });

                helpButton.setVisibility(View.VISIBLE);

                bluetoothImageView.setVisibility(View.VISIBLE);
                // With Bluetooth off nothing else happens here; the scan starts later through
                // onBluetoothEnabledEvent once the user enables it.
                if (!bluetoothInterface.isBluetoothEnabled()) {
                    showBluetoothDialog();
                } else {
                    // Both flags are cleared so list taps work again and the next scan stop is
                    // reported on screen.
                    tryingToConnect = false;
                    dataloggerHasBeenSelected = false;
                    listView.setVisibility(View.VISIBLE);

                    mainText.setText(R.string.scanMainText);

                    connectionStatusStaticImageView.setVisibility(View.VISIBLE);
                    connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.picologger_only, null));

                    subText.setText(R.string.scanHelpSubText);
                    subText.setVisibility(View.VISIBLE);

                    // devices and foundDeviceNames are cleared together so loggers found in an earlier scan
                    // can be added again by name; the selection goes with the old list.
                    devices.clear();
                    foundDeviceNames.clear();
                    selectedDevice = -1;
                    devicesAdapter.notifyDataSetChanged();

                    lottieAnimationView.setVisibility(View.VISIBLE);
                    lottieAnimationView.setAnimation("SearchingForDataLoggersCirclesOnly.json");
                    lottieAnimationView.playAnimation();

                    // Scan time is pushed before every scan so a frequency changed since the last
                    // scan is used.
                    dataLoggerInterface.setScanTime(scanFrequency);
                    dataLoggerInterface.scanForDataLoggers(true);

                    // The button stays hidden during the scan; the scan-stopped states show it
                    // again as Rescan.
                    scanButton.setVisibility(View.INVISIBLE);
                }
                break;

            // Reached from onScanStoppedEvent when the scan timed out with an empty list.
            case STATUS_NO_DATALOGGERS_FOUND:

                dataloggerHasBeenSelected = false;

                lottieAnimationView.setVisibility(View.VISIBLE);
                lottieAnimationView.setAnimation("LargeWarning.json");
                lottieAnimationView.playAnimation();

                mainText.setText(R.string.noDataloggersFoundMainText);
                subText.setText(R.string.noDataloggersFoundSubText);
                subText.setVisibility(View.VISIBLE);

                // INVISIBLE keeps the image's layout space while the warning drawable is set on
                // it.
                connectionStatusStaticImageView.setVisibility(View.INVISIBLE);
                connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.warning, null));

                scanButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.green_button, null));

                gpsEnableReminder.setVisibility(View.VISIBLE);

                scanButton.setText("Rescan");
                scanButton.setOnClickListener(this::onScanButtonClicked);
                scanButton.setVisibility(View.VISIBLE);
                break;

            // Shown by onOBDDevicesFoundEvent whenever the list holds exactly one logger, while
            // the scan keeps running.
            case STATUS_ONE_DATALOGGER_FOUND:

                bluetoothImageView.setVisibility(View.VISIBLE);

                mainText.setText(R.string.scanMainText);
                subText.setText("Select a device to continue");
                subText.setVisibility(View.VISIBLE);

                connectionStatusStaticImageView.setVisibility(View.VISIBLE);
                connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.picologger_only, null));

                scanButton.setVisibility(View.INVISIBLE);
                break;

            // Reached when the scan timed out with at least one logger listed; the search
            // animation stops and Rescan is offered.
            case STATUS_ALL_DATALOGGERS_FOUND:

                lottieAnimationView.setVisibility(View.INVISIBLE);

                mainText.setText("SCANNING COMPLETE");
                subText.setText("Select a device or rescan to continue");
                subText.setVisibility(View.VISIBLE);

                scanButton.setText("Rescan");
                scanButton.setOnClickListener(this::onScanButtonClicked);
                connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.picologger_only, null));
                scanButton.setBackground(getResources().getDrawable(R.drawable.green_button));
                scanButton.setVisibility(View.VISIBLE);
                break;

            // Entered from list taps. With a row selected it offers Connect; with selectedDevice
            // at -1 it offers Rescan.
            case STATUS_DATALOGGER_SELECTED:

                dataloggerHasBeenSelected = true;

                lottieAnimationView.setVisibility(View.INVISIBLE);

                secondaryAnimationView.setVisibility(View.VISIBLE);
                secondaryAnimationView.setAnimation("DataLoggerSelected.json");
                secondaryAnimationView.playAnimation();

                subText.setText(null);
                subText.setVisibility(View.INVISIBLE);

                connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.picologger_only, null));

                if (selectedDevice != -1) {
                    secondaryAnimationView.setAnimation("DataLoggerSelected.json");
                    secondaryAnimationView.playAnimation();

                    connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.picologger_only, null));

                    mainText.setText("GET CONNECTED");
                    subText.setText("Press connect to continue");
                    subText.setVisibility(View.VISIBLE);

                    scanButton.setText("Connect");
                    // The logger is read from devices at click time, not when the listener is
                    // attached. If the connectToFavDevice preference is on, it is saved as the
                    // favourite before connect. Progress then arrives as
                    // ConnectionStatusChangeEvents.
                    scanButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedDatalogger = devices.get(selectedDevice);

                            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            boolean autoConnect = prefs.getBoolean("connectToFavDevice", false);
                            if(autoConnect){
                                //Set the selected device as the fav device if the auto connect is enabled
                                dataLoggerInterface.setFavoriteDevice(selectedDatalogger.getName(), selectedDatalogger.getAddress());
                            }

                            dataLoggerInterface.connect(selectedDatalogger.getAddress());
                            tryingToConnect = true;
                        }
                    });
                } else {
                    secondaryAnimationView.setVisibility(View.INVISIBLE);
                    connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.picologger_only, null));

                    mainText.setText("GET CONNECTED");
                    subText.setText("Select a device or rescan to continue");
                    subText.setVisibility(View.VISIBLE);

                    scanButton.setText("Rescan");
                    scanButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateScreenAccordingToStatus(STATUS_START_SCAN);
                        }
                    });
                }
                scanButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.green_button, null));
                scanButton.setVisibility(View.VISIBLE);
                break;

            // Clears the connection flags so the list and Rescan work again, and marks the failed
            // row with colorAccent. An auto-connect has no row, so that step is skipped for it.
            // connectingToFavDevice is cleared last so the next attempt is treated as a manual
            // one.
            case STATUS_CONNECTION_FAILED:

                tryingToConnect = false;
                dataloggerHasBeenSelected = false;
                lottieAnimationView.setAnimation("AnimatedLines.json");
                lottieAnimationView.playAnimation();

                mainText.setText("FAILED TO CONNECT");
                subText.setText("Select a device or press\nrescan to continue");
                subText.setVisibility(View.VISIBLE);

                scanButton.setText("Rescan");
                scanButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.green_button, null));
                connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connection_failed_no_cloud, null));


                if (!connectingToFavDevice && listView.getChildAt(selectedDevice - listView.getFirstVisiblePosition()) != null) {
                    CardView failedCardView = listView.getChildAt(selectedDevice - listView.getFirstVisiblePosition()).findViewById(R.id.deviceCardView);
                    failedCardView.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                }
                scanButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateScreenAccordingToStatus(STATUS_START_SCAN);
                    }
                });
                scanButton.setVisibility(View.VISIBLE);
                connectingToFavDevice = false;
                break;

            // Sets tryingToConnect so list taps are refused, and shows the favourite's name only
            // for an auto-connect.
            case STATUS_CONNECTION_IN_PROGRESS:

                tryingToConnect = true;

                lottieAnimationView.setVisibility(View.VISIBLE);
                lottieAnimationView.setAnimation("lines.json");
                lottieAnimationView.playAnimation();

                mainText.setText("CONNECTING");
                if (connectingToFavDevice) {
                    subText.setText("Please wait, connecting to device " + favDatalogger.getName());
                } else {
                    subText.setText("Please wait");
                }
                subText.setVisibility(View.VISIBLE);

                scanButton.setVisibility(View.INVISIBLE);

                connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connect_to_phone, null));

                // Only a manual connection has a selected list row to darken, and only while the
                // row is on screen: the list holds views for its visible rows alone.
                if (!connectingToFavDevice && listView.getChildAt(selectedDevice - listView.getFirstVisiblePosition()) != null) {
                    CardView connectingCardView = listView.getChildAt(selectedDevice - listView.getFirstVisiblePosition()).findViewById(R.id.deviceCardView);
                    connectingCardView.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                }
                break;

            // Records which logger is connected, from the favourite or the list row, and opens
            // AdvancedMode with selectedDatalogger under the dataloggerSerialNumber key.
            case STATUS_CONNECTED:
                tryingToConnect = false;

                if (connectingToFavDevice) {
                    connectedDatalogger = favDatalogger;
                } else {
                    connectedDatalogger = devices.get(selectedDevice);
                }

                Intent advModeIntent = new Intent(this, AdvancedMode.class)
                        .putExtra(SmartConnectKeyConstants.INTENT_EXTRA_DATALOGGER_SERIAL_NUMBER, selectedDatalogger);
                startActivity(advModeIntent);
                break;
        }
    }

    /**
     * Adds a found logger unless its name was seen in this scan, then checks the list size on
     * every event until the user touches the list. For example: first A gives [A] and the
     * one-found screen; A again adds nothing but re-applies that screen, unless a row was
     * selected since; then B makes the size 2 and leaves the screen unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOBDDevicesFoundEvent(OBDDevicesFoundEvent obdDevicesFoundEvent) {
        DataLogger foundDataLogger = new DataLogger(obdDevicesFoundEvent.deviceName, obdDevicesFoundEvent.deviceAddress);
        if (!foundDeviceNames.contains(obdDevicesFoundEvent.deviceName)) {
            foundDeviceNames.add(obdDevicesFoundEvent.deviceName);
            devices.add(foundDataLogger);
            devicesAdapter.notifyDataSetChanged();
        }
        if (devices.size() == 1 && !dataloggerHasBeenSelected) {
            updateScreenAccordingToStatus(STATUS_ONE_DATALOGGER_FOUND);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent connectionEvent) throws Exception {
        // Statuses 1 to 5 are intermediate connection steps, 6 means the connection is complete
        switch (connectionEvent.connectionStatus) {
            case DataLoggerInterface.STATE_VALIDATING:
            case DataLoggerInterface.STATE_CONNECTING:
            case DataLoggerInterface.STATE_INITIATING:
            case DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS:
            case DataLoggerInterface.STATE_AUTHENTICATING:
                updateScreenAccordingToStatus(STATUS_CONNECTION_IN_PROGRESS);
                break;
            case DataLoggerInterface.STATE_CONNECTED:
                // Basic PID data is requested before the screen changes, and isBleap is read after
                // that call.
                dataLoggerInterface.readBasicPidData(DataLoggerInterface.PID_SUPPORTED_PIDS);
                isBleap = DataLoggerInterface.isBleap;
                updateScreenAccordingToStatus(STATUS_CONNECTED);
                break;
            default:
                // Any status outside 1 to 6 is shown as a failed connection.
                updateScreenAccordingToStatus(STATUS_CONNECTION_FAILED);
                break;
        }
    }

    /**
     * Reports the end of a scan unless the user has already touched the list. A timeout leads to
     * the no-loggers or all-loggers screen depending on the list size. A stop without timeout is
     * shown as a connection in progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanStoppedEvent(ScanStoppedEvent scanStoppedEvent) {
        if (!dataloggerHasBeenSelected) {
            if (scanStoppedEvent.scanTimeOut) {
                if (devices.size() == 0) {
                    updateScreenAccordingToStatus(STATUS_NO_DATALOGGERS_FOUND);
                } else {
                    updateScreenAccordingToStatus(STATUS_ALL_DATALOGGERS_FOUND);
                }
            } else {
                updateScreenAccordingToStatus(STATUS_CONNECTION_IN_PROGRESS);
            }
        }
    }

    /**
     * Sticky, so the last posted frequency is delivered at registration as well as on later posts.
     * It uses the same formula as initializeApp, e.g. freq 3 gives 8000, and takes effect at the
     * next scan start.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onScanFrequencyUpdateEvent(ScanFrequencyUpdateEvent scanFrequencyUpdateEvent) {
        scanFrequency = (scanFrequencyUpdateEvent.freq + 5) * 1000;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEnabledEvent(BluetoothEnabledEvent bluetoothEnabledEvent) {
        // Only a switch to enabled restarts the scan; a disable event changes nothing here.
        if (bluetoothEnabledEvent.isEnabled) {
            updateScreenAccordingToStatus(STATUS_START_SCAN);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAutoConnectingEvent(AutoConnectingEvent autoConnectingEvent) {
        connectingToFavDevice = true;
        favDatalogger = new DataLogger(autoConnectingEvent.deviceName, autoConnectingEvent.deviceAddress);
        selectedDatalogger = favDatalogger;
        updateScreenAccordingToStatus(STATUS_CONNECTION_IN_PROGRESS);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Initialization runs only if the first result is a grant; an empty result array, as when
        // the request is interrupted, leads to the exit dialog.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeApp();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Permissions must be granted for the app to function. The app will exit now.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.finish();
                                    System.exit(0);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                break;
            default:
                // Any other request code is only logged.
                Log.e(TAG, "onRequestPermissionsResult for" + permissions);
        }
    }
}
