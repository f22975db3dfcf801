/*
 * Runs the app's settings screen: it sets the scan duration, toggles auto connect to a favorite
 * data logger, opens the tire pressure screen, manages the Wi-Fi networks stored on the data
 * logger, and checks for and downloads firmware (FOTA) updates. onCreate wires each row to its
 * dialog and picks which rows show from the SDK connection status and the isBleap flag. Results
 * arrive asynchronously by two routes: EventBus events delivered on the main thread for connection
 * changes and Wi-Fi list or add/delete outcomes, and FOTAHelper callbacks for availability,
 * download progress and completion. The latest FOTA status text is kept in default shared
 * preferences under bleap_status, so it is shown again on the next visit. Registration with
 * EventBus in onCreate is paired with unregistration in onDestroy.
 */
package com.cydelia.smartconnect.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.text.StringFormatter;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.adapter.WifiListAdapter;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.ScanFrequencyUpdateEvent;
import com.cydelia.smartconnect.events.WifiListReceivedEvent;
import com.cydelia.smartconnect.events.WifiRequestEvent;
import com.cydelia.smartconnect.model.DataLogger;
import com.cydelia.smartconnect.util.AlertDialogUtil;
import com.cydelia.smartconnect.util.FOTAHelper;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnect.util.WifiAdapterInterface;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends AppCompatActivity implements WifiAdapterInterface, FOTAHelper.FotaCallbacks {
    public SharedPreferences sharedPreferences;
    public LinearLayout batteryOptimizationContainer;
    public RelativeLayout scanContainer, fotaInfoContainer, tpmsInfoContainer;
    public TextView sliderHintLeft, sliderHintRight, status, scanSubText, wifiHeader, wifiSubText,
            fotaInfoHeader, fotaInfoSubText, tpmsInfoHeader, tpmsInfoSubText, settingsAutoConnectHeader, autoConnectHelp;
    public TickerView scanFreqText;
    /**
     * Raw slider progress from the scan dialog, in the range 0 to 55. The duration shown to the
     * user is this value plus 5, while save writes and posts this raw value.
     */
    public int scanFreq;
    public TextView settingsScanFrequencyHeader;
    public Button fotaUpdateButton;
    public DataLogger connectedDevice;
    public SharedPreferencesDao sharedPreferencesDao;
    /**
     * These dialogs are kept as fields so the EventBus handlers and later callbacks can update or
     * dismiss them after the click handler that built them has returned.
     */
    public Dialog fotaDialog, wifiListDialog, wifiAddDialog;
    /**
     * safeToChangeFotaStatusText decides whether fotaAvailability may overwrite the stored status
     * text. fotaWindowVisible tracks whether the FOTA dialog is showing, so download callbacks
     * touch its views only while it exists. connectedToDatalogger is set from the connection
     * status in onCreate and cleared by status events.
     */
    public boolean safeToChangeFotaStatusText, fotaWindowVisible, connectedToDatalogger;
    /**
     * Both bars belong to popups and stay null until the FOTA dialog or the Wi-Fi list dialog has
     * been built.
     */
    public ProgressBar fotaProgressBar, wifiListLoadingProgressIndicator;
    public FOTAHelper fotaHelper;
    public RelativeLayout wifiContainer;

    /**
     * Backing list for the Wi-Fi dialog. It is cleared in place before each request, then replaced
     * outright by the list carried in WifiListReceivedEvent.
     */
    public ArrayList<String> wifiList = new ArrayList<>();
    public WifiListAdapter wifiListAdapter;
    public ListView wifiListView;
    public TextView wifiInfoText;
    /**
     * Obtained from the application in onCreate. If that throws, the exception is only printed and
     * this stays null, so every later call on it depends on that lookup having succeeded.
     */
    public DataLoggerInterface dataLoggerInterface;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Registers before any view setup so that main-thread events for connection changes and
        // Wi-Fi results can reach this instance. onDestroy undoes the registration.
        EventBus.getDefault().register(this);

        TextView title = toolbar.findViewById(R.id.appBarTitle);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // this is the connected data logger which was passed in the Intent that started this activity
        connectedDevice = getIntent().getParcelableExtra(SmartConnectKeyConstants.INTENT_EXTRA_CONNECTED_DATALOGGER);
        try {
            dataLoggerInterface = ((SmartConnectApp)getApplication()).getDataLoggerInterface();
        } catch (BleNotSupportedException | SdkNotAuthenticatedException e) {
            e.printStackTrace();
        }


        title.setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", this));
        setSupportActionBar(toolbar);
        // The title is blanked because the toolbar shows its own title view, styled with the bold
        // font above.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The same default preferences as sharedPreferences, read through the application context.
        // The editor is shared by the scan dialog and the auto connect switch.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();

        sharedPreferencesDao = new SharedPreferencesDao(this);

        batteryOptimizationContainer = findViewById(R.id.batteryOptimizationContainer);

        tpmsInfoContainer = findViewById(R.id.tmpsInfoContainer);
        tpmsInfoContainer.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this, TpmsActivity.class)));

        wifiContainer = findViewById(R.id.wifiContainer);
        fotaInfoContainer = findViewById(R.id.fotaInfoContainer);
        // force the user to connect to the data logger if he wants to make changes to the
        // data logger related settings.
        if (DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_CONNECTED) {
            // Status 6 is the only value treated as connected here. Any other value dims the Wi-Fi
            // and FOTA rows and makes a Wi-Fi tap show a toast instead of opening the list.
            connectedToDatalogger = true;
        } else {
            connectedToDatalogger = false;
            wifiContainer.setAlpha(0.7f);
            fotaInfoContainer.setAlpha(0.7f);
            wifiContainer.setOnClickListener((View v) -> {
                Toast.makeText(SettingsActivity.this, "Datalogger must be connected to access this setting", Toast.LENGTH_SHORT).show();
            });
        }

        scanContainer = findViewById(R.id.scanContainer);
        scanContainer.setOnClickListener(v -> {
            // A fresh dialog is built on every tap, so the slider and ticker always start from the
            // stored preference, not from an earlier dialog's state.
            final Dialog dialog = new Dialog(getWindow().getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            dialog.setContentView(R.layout.scan_duration_popup);

            final Button cancel = dialog.findViewById(R.id.cancelKeyUpdate);
            final Button save = dialog.findViewById(R.id.saveKeyUpdate);
            // The stored value is the raw progress. With nothing stored, the slider starts at
            // progress 5 and the ticker shows 10.
            int storedScanFreq = settings.getInt("scanFreq", 5);

            sliderHintLeft = dialog.findViewById(R.id.sliderHintLeft);
            sliderHintLeft.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", SettingsActivity.this));

            sliderHintRight = dialog.findViewById(R.id.sliderHintRight);
            sliderHintRight.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", SettingsActivity.this));

            scanFreqText = dialog.findViewById(R.id.currentScanFreq);
            scanFreqText.setCharacterList(TickerUtils.getDefaultNumberList());
            scanFreqText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            SeekBar slider = dialog.findViewById(R.id.scanFrequencySlider);
            // The progress is set after the listener is attached, so onProgressChanged records
            // this initial value unless it is the slider's own 0; scanFreq is set from it below
            // either way. The max of 55 maps the slider's 0 to 55 range onto
            // displayed durations of 5 to 60; for example, progress 10 shows 15.
            slider.setMax(60 - 5);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    scanFreq = progress;
                    scanFreqText.setText(String.valueOf(scanFreq + 5));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            slider.setProgress(storedScanFreq);
            scanFreq = storedScanFreq;
            // Seeds the ticker from the current progress, because the listener only reports later
            // moves of the slider.
            scanFreqText.setText(String.valueOf(slider.getProgress() + 5));

            cancel.setOnClickListener(v2 -> dialog.dismiss());


            dialog.show();
            save.setOnClickListener(v1 -> {
                // Saves the raw progress and posts it as a sticky event, so a subscriber that
                // registers later still receives the most recent value.
                editor.putInt("scanFreq", this.scanFreq).apply();
                ScanFrequencyUpdateEvent event = new ScanFrequencyUpdateEvent();
                event.freq = this.scanFreq;
                EventBus.getDefault().postSticky(event);
                Toast.makeText(SettingsActivity.this, "Scan duration updated", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            });

            dialog.show();
        });

        settingsScanFrequencyHeader = findViewById(R.id.settingsScanFrequencyHeader);
        settingsScanFrequencyHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        scanSubText = findViewById(R.id.scanSubText);
        scanSubText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        wifiHeader = findViewById(R.id.wifiHeader);
        wifiHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        wifiSubText = findViewById(R.id.wifiSubText);
        wifiSubText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        fotaInfoHeader = findViewById(R.id.fotaInfoHeader);
        fotaInfoHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        fotaInfoSubText = findViewById(R.id.fotaInfoSubText);
        fotaInfoSubText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        tpmsInfoHeader = findViewById(R.id.tpmsInfoHeader);
        tpmsInfoHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        tpmsInfoSubText = findViewById(R.id.tpmsInfoSubText);
        tpmsInfoSubText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        // Restores the last FOTA status, for example the last-checked or in-progress text written
        // by the FOTA callbacks, falling back to the default message.
        fotaInfoSubText.setText(sharedPreferences.getString(SmartConnectKeyConstants.SHARED_PREF_BLEAP_FOTA_STATUS, getString(R.string.fota_default_message)));

        // The adapter gets this activity as its WifiAdapterInterface, so a delete tap on a row
        // arrives in onWifiDeletePressed.
        wifiListAdapter = new WifiListAdapter(SettingsActivity.this, wifiList, SettingsActivity.this);


        // Installs the Wi-Fi list dialog as the row's click handler, replacing the toast handler
        // set above. When not connected, the row is hidden further down in any case.
        showWifiSettings();
        wifiContainer.setVisibility(View.VISIBLE);

        settingsAutoConnectHeader = findViewById(R.id.settingsAutoConnectHeader);
        settingsAutoConnectHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        autoConnectHelp = findViewById(R.id.autoConnectHelp);
        autoConnectHelp.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        // Row choice: when connected to a device with isBleap set, only FOTA shows; when connected
        // to any other device, only Wi-Fi shows; when not connected, both are hidden along with
        // their separators.
        if (connectedToDatalogger) {
            if (DataLoggerInterface.isBleap) {
                fotaInfoContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.separator4).setVisibility(View.VISIBLE);

                wifiContainer.setVisibility(View.GONE);
                findViewById(R.id.separator5).setVisibility(View.GONE);
            } else {
                fotaInfoContainer.setVisibility(View.GONE);
                findViewById(R.id.separator4).setVisibility(View.GONE);
                wifiContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.separator5).setVisibility(View.VISIBLE);
            }
        } else {
            wifiContainer.setVisibility(View.GONE);
            findViewById(R.id.separator5).setVisibility(View.GONE);

            fotaInfoContainer.setVisibility(View.GONE);
            findViewById(R.id.separator4).setVisibility(View.GONE);
        }

        // Letter spacing needs API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settingsScanFrequencyHeader.setLetterSpacing(0.1f);
            settingsAutoConnectHeader.setLetterSpacing(0.1f);
            wifiHeader.setLetterSpacing(0.1f);
            fotaInfoHeader.setLetterSpacing(0.1f);
            tpmsInfoHeader.setLetterSpacing(0.1f);
        }

        final Switch saveAsFavSwitch = findViewById(R.id.saveAsFavSwitch);

        // The stored flag sets both the help text and the switch state before the listener is
        // attached, so restoring the state does not trigger the confirmation dialog.
        final boolean connectToFav = settings.getBoolean("connectToFavDevice", false);
        updateFavDeviceText(connectToFav);
        saveAsFavSwitch.setChecked(connectToFav);
        // Turning the switch on asks for confirmation first and changes nothing until Ok is
        // pressed. Turning it off takes effect at once.
        saveAsFavSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle("AUTO CONNECT")
                        .setCancelable(false)
                        .setMessage("Selecting Auto Connect enables the App to turn ON Bluetooth settings (if turned off) and connect to the last connected Datalogger automatically.")
                        .setPositiveButton("Ok", (dialogInterface, i) -> {
                            // commit writes synchronously, so the preference is stored before
                            // updateFavDeviceText reads the favorite.
                            editor.putBoolean("connectToFavDevice", true).commit();
                            updateFavDeviceText(true);
                            if (connectedToDatalogger) {
                                // The SDK favorite is set only while connected. Otherwise
                                // updateFavDeviceText reports that the next connected device will
                                // be used.
                                dataLoggerInterface.setFavoriteDevice(connectedDevice.getName(), connectedDevice.getAddress());
                            }
                        })
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            // Toggling back to off runs this same listener with false, which
                            // stores false, calls forgetDevice and resets the help text.
                            saveAsFavSwitch.toggle();// revert the switch
                        });
                builder.create().show();
            } else {
                // Switching off clears both the preference and the SDK's remembered device.
                editor.putBoolean("connectToFavDevice", false).commit();
                dataLoggerInterface.forgetDevice();
                updateFavDeviceText(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles only status 0. It disables the data-logger rows, dims the toolbar indicator and
     * closes any open Wi-Fi dialogs, because their actions need a live connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
        if (event.connectionStatus == DataLoggerInterface.STATE_DISCONNECTED) {
            connectedToDatalogger = false;
            fotaInfoContainer.setAlpha(0.7f);
            findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(0.5f);
            // Makes onPrepareOptionsMenu run again so the menu icon is redrawn from the current
            // status.
            invalidateOptionsMenu();
            // The add dialog is only ever built from inside the list dialog, so once wifiAddDialog
            // exists, wifiListDialog has also been created.
            if (wifiAddDialog != null) {
                if (wifiAddDialog.isShowing()) {
                    wifiAddDialog.dismiss();
                }
                if (wifiListDialog.isShowing()) {
                    wifiListDialog.dismiss();
                    Toast.makeText(SettingsActivity.this, "Disconnected from datalogger", Toast.LENGTH_SHORT).show();
                }
            }
            wifiContainer.setAlpha(0.7f);
            // Restores the toast handler, so a tap no longer opens the list dialog set up by
            // showWifiSettings.
            wifiContainer.setOnClickListener((View v) -> {
                Toast.makeText(SettingsActivity.this, "Datalogger must be connected to access this setting", Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The battery-optimization exemption exists from API 23. The row appears only on those
        // versions, and only when the app is not yet exempt; the check runs on every resume, so
        // the row hides once the user grants the exemption in system settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(packageName))
                batteryOptimizationContainer.setVisibility(View.VISIBLE);
            else {
                batteryOptimizationContainer.setVisibility(View.GONE);
            }
        } else {
            batteryOptimizationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler for the battery row. It first shows a toast with the path to follow in the
     * system screen, then opens the battery optimization settings list.
     */
    public void onBatteryOptimizationClicked(View view) {
        Toast.makeText(this, "All apps -> " + getResources().getString(R.string.app_name) + " -> Don't optimize", Toast.LENGTH_LONG).show();
        Intent intent = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing before inflating stops items from piling up each time invalidateOptionsMenu
        // rebuilds the menu.
        menu.clear();
        getMenuInflater().inflate(R.menu.settings_overflow_menu, menu);
        int connectionStatus = DataLoggerInterface.getConnectionStatus();
        if (connectionStatus != DataLoggerInterface.STATE_CONNECTED) {
            // 127 is about half of the full alpha of 255, so the status icon is greyed out for any
            // status other than 6.
            menu.findItem(R.id.bluetoothConnectionStatusIndicator).getIcon().mutate().setAlpha(127);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled; it behaves like back. Every other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Starts an availability check using the part of the device name after its last hyphen. For
     * example, "ABC-1234" gives "1234"; a name with no hyphen gives lastIndexOf -1, so the whole
     * name is used. The row stays disabled until fotaAvailability re-enables it, which blocks
     * repeated checks.
     */
    private void makeFotaCall() {
        fotaHelper = new FOTAHelper(this, this, connectedDevice.getName().substring(connectedDevice.getName().lastIndexOf("-") + 1, connectedDevice.getName().length()));
        fotaHelper.checkIfFotaAvailable();
        fotaInfoContainer.setAlpha(0.7f);
        fotaInfoContainer.setEnabled(false);
        fotaInfoContainer.setClickable(false);
    }

    /**
     * FOTAHelper callback with the check result. It always re-enables the row, refreshes the
     * last-checked status unless an update is in progress, then either offers the download or
     * shows the message in an alert.
     */
    @Override
    public void fotaAvailability(boolean isAvailable, String message) {
        fotaInfoContainer.setAlpha(1f);
        fotaInfoContainer.setEnabled(true);
        fotaInfoContainer.setClickable(true);
        if (safeToChangeFotaStatusText) {
            // The date uses a fixed US locale, so the stored status reads the same whatever the
            // device language.
            String lastChecked = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date().getTime());
            String info = StringFormatter.newBuilderWith("Tap to check for FOTA update.\nLast checked on ")
                    .append(lastChecked)
                    .toString();

            // Written with commit and shown at once, so the row and the next onCreate both show
            // the same text.
            sharedPreferences.edit().putString(SmartConnectKeyConstants.SHARED_PREF_BLEAP_FOTA_STATUS, info).commit();
            fotaInfoSubText.setText(info);
        }

        if (isAvailable) {
            fotaAvailable(message);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("FOTA Update")
                    .setCancelable(true)
                    .setMessage(message)
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
            builder.create().show();
        }
    }

    /**
     * Reports whether the phone itself is on Wi-Fi. The Wi-Fi dialog uses this to decide whether
     * adding a network is allowed, since the SSID to add is read from the phone's current
     * connection.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return Objects.requireNonNull(connManager).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }


    /**
     * Builds the download dialog and keeps its status text, button and progress bar in fields, so
     * onProgress and fotaDownloadComplete can update the same dialog. The download starts only
     * when the user presses the update button.
     */
    public void fotaAvailable(String message) {
        fotaWindowVisible = true;
        fotaDialog = new Dialog(this);
        fotaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fotaDialog.setContentView(R.layout.fota_popup);
        status = fotaDialog.findViewById(R.id.fotaInfoText);
        fotaProgressBar = fotaDialog.findViewById(R.id.fotaProgressBar);
        fotaProgressBar.setVisibility(View.INVISIBLE);
        status.setText("New Fota file (" + message + ") is available for your device. Would you like to download the file?");

        Button updateButton = fotaDialog.findViewById(R.id.updateFotaButton);
        // Kept as a field because fotaDownloadComplete relabels this button and gives it a new
        // action after the download ends.
        fotaUpdateButton = updateButton;
        updateButton.setOnClickListener(view -> {
            fotaHelper.downloadFota();
        });

        Button cancelButton = fotaDialog.findViewById(R.id.cancelFotaButton);
        // Clearing the flag on any dismissal, including back or an outside tap, stops the later
        // callbacks from writing to a dialog that is gone.
        fotaDialog.setOnDismissListener(dialogInterface -> fotaWindowVisible = false);
        cancelButton.setOnClickListener(view -> {
            fotaDialog.dismiss();
            fotaWindowVisible = false;
        });

        fotaDialog.setCancelable(true);
        fotaDialog.show();
    }

    /**
     * FOTAHelper callback when the download ends. On success it turns the dialog into an update
     * prompt, if the dialog is still open, and always passes the file path to the SDK. On failure
     * it stores a failure status and shows the message in the dialog, or in a separate alert when
     * the dialog is closed.
     */
    @Override
    public void fotaDownloadComplete(String path, boolean success) {
        if (success) {
            if (fotaWindowVisible) {
                status.setText("File download complete. Updating the device may take a while. Would you like to update now?");
                fotaUpdateButton.setText("Update");
                // Pressing Update only records the in-progress status and closes the dialog. The
                // SDK was already given the file just below, whether or not the dialog was open.
                fotaUpdateButton.setOnClickListener(v -> {
                    String progressText = getString(R.string.bleap_fota_update_in_progress);
                    // This text is what onFotaClicked later looks for, through the "Update in
                    // progress" check, to warn before a second session.
                    sharedPreferences.edit().putString(SmartConnectKeyConstants.SHARED_PREF_BLEAP_FOTA_STATUS, progressText).commit();
                    fotaInfoSubText.setText(progressText);
                    fotaDialog.dismiss();
                });
                fotaProgressBar.setVisibility(View.INVISIBLE);
            }
            try {
                // Exceptions from the SDK are printed and not shown to the user.
                dataLoggerInterface.notifyFotaAvailable(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // On failure, the path argument is used as the message text, with a retry note
            // appended.
            String message = StringFormatter.concatTwo(path, "\n\nPlease try again after some time, if the problem still persists, please contact mobile@vendor.example.");
            String failureText = getString(R.string.fota_update_failed);
            sharedPreferences.edit().putString(SmartConnectKeyConstants.SHARED_PREF_BLEAP_FOTA_STATUS, failureText).commit();
            fotaInfoSubText.setText(failureText);

            // Reuses the open dialog when there is one, so the user sees a single window rather
            // than a second alert on top of it.
            if (fotaWindowVisible) {
                status.setText(message);
                fotaUpdateButton.setText("Ok");
                fotaUpdateButton.setOnClickListener(view -> fotaDialog.dismiss());
                fotaProgressBar.setVisibility(View.INVISIBLE);
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Download Failed")
                        .setCancelable(true)
                        .setMessage(message)
                        .setPositiveButton("Ok", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        });
                builder.create().show();
            }
        }
    }


    /**
     * FOTAHelper progress callback. It updates the dialog only while it is showing; for example,
     * 42 shows "42% downloaded" and moves the bar to 42.
     */
    @Override
    public void onProgress(int percentage) {
        if (fotaWindowVisible) {
            String content = String.valueOf(percentage) + "% downloaded";
            status.setText(content);
            fotaProgressBar.setVisibility(View.VISIBLE);
            fotaProgressBar.setProgress(percentage);
        }
    }

    /**
     * Sets the auto connect help text. When the switch is on and no favorite is stored yet, it
     * saves the currently connected device as the favorite; if nothing is connected, it says the
     * next device will be used.
     */
    public void updateFavDeviceText(boolean connectToFav) {
        if (connectToFav) {
            String deviceName = sharedPreferencesDao.getFavoriteDeviceName();
            // A stored favorite wins over the connected device, so the text names the saved device
            // even when a different one is connected.
            if (deviceName == null) {
                if (connectedToDatalogger) {
                    sharedPreferencesDao.saveDevice(connectedDevice.getName(), connectedDevice.getAddress());
                    autoConnectHelp.setText(StringFormatter.newBuilderWith("Auto Connect is associated with the Device: ")
                            .append(connectedDevice.getName())
                            .toString());
                } else {
                    autoConnectHelp.setText("Auto Connect will be associated with the next connected device");
                }
            } else {
                autoConnectHelp.setText("Auto Connect is associated with the Device: " + deviceName);
            }
        } else {
            autoConnectHelp.setText("Automatically connect your smartphone and DataLogger when within range.");
        }
    }

    /**
     * Layout click handler for the FOTA row. It checks the device name and the connection, then
     * starts a check, asking first if the stored status shows an update already running.
     */
    public void onFotaClicked(View view) {
        if (connectedDevice.getName() != null) {
            if (connectedToDatalogger) {
                String currFotaStatus = sharedPreferences.getString(SmartConnectKeyConstants.SHARED_PREF_BLEAP_FOTA_STATUS, getString(R.string.fota_default_message));
                // Matches the stored bleap_status text, so the warning depends on the
                // update-in-progress string containing this phrase.
                if (currFotaStatus.contains("Update in progress")) {
                    // Blocks fotaAvailability from overwriting the in-progress status with a
                    // last-checked date if the user goes on with the check anyway.
                    safeToChangeFotaStatusText = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("FOTA Update")
                            .setCancelable(true)
                            .setMessage("An update is already in progress. Starting a new firmware update session while previous update session has not yet completed may result in unexpected behavior. Are you sure you want to update again?")
                            .setPositiveButton("Yes", (dialogInterface, i) -> {
                                makeFotaCall();
                                dialogInterface.dismiss();
                            })
                            .setNegativeButton("No", (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            });
                    builder.create().show();
                } else {
                    // With no update running, the check may replace the status with the new
                    // last-checked text.
                    safeToChangeFotaStatusText = true;
                    makeFotaCall();
                }
            } else {
                Toast.makeText(this, "Connection to datalogger was lost", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Datalogger not connected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter callback for a row's delete action. After confirmation it sends the delete request
     * and puts the list dialog into a loading state. The outcome arrives later as a
     * WifiRequestEvent, which reloads the list.
     */
    @Override
    public void onWifiDeletePressed(String network) {
        AlertDialogUtil alertDialogUtil = new AlertDialogUtil();
        alertDialogUtil.showAlertDialog(this, "Delete Wifi network", null, StringFormatter.concatThree("Are you sure you want to delete ", network, " ?"), null, "Delete", (dialog, which) -> {
            // Any exception from the SDK is ignored, and the loading state is still shown.
            try {
                dataLoggerInterface.deleteWifiNetwork(network, "");
            } catch (Exception e) {
            }
            wifiInfoText.setText("Deleting wifi...");
            wifiInfoText.setVisibility(View.VISIBLE);
            wifiListLoadingProgressIndicator.setVisibility(View.VISIBLE);
            wifiListView.setVisibility(View.GONE);
            dialog.dismiss();
        }, "Cancel", (dialog, which) -> dialog.dismiss(), false);

    }

    /**
     * Result of an add or delete request. The two flags choose one of four toast messages, then a
     * fresh list request starts; initiateWifiListRequest clears the current rows first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiRequestEvent(WifiRequestEvent event) throws Exception {
        String message;
        if (event.isWifiAddRequest) {
            if (event.isCompletedSuccessfully) {
                message = "Wifi network added";
            } else {
                message = "Failed to add Wifi network";
            }
        } else {
            if (event.isCompletedSuccessfully) {
                message = "Wifi network deleted";
            } else {
                message = "Failed to delete Wifi network";
            }
        }
        Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
        // update the list with the new wifi data.
        initiateWifiListRequest();
        wifiInfoText.setText("Fetching wifi list...");

    }

    /**
     * Clears the rows in place and notifies the adapter so stale entries disappear at once. The
     * new list comes back asynchronously in WifiListReceivedEvent.
     */
    public void initiateWifiListRequest() throws Exception {
        wifiList.clear();
        wifiListAdapter.notifyDataSetChanged();

        dataLoggerInterface.getWifiList();
    }

    /**
     * Replaces the list and builds a new adapter around it, then shows either the rows or a "No
     * Wifi is added." message and hides the spinner. It relies on the list dialog views created in
     * showWifiSettings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiListReceivedEvent(WifiListReceivedEvent event) {
        // After this assignment, initiateWifiListRequest clears the event's list object, not the
        // one created with the field.
        wifiList = event.wifiList;
        wifiListAdapter = new WifiListAdapter(SettingsActivity.this, wifiList, SettingsActivity.this);
        wifiListAdapter.notifyDataSetChanged();
        wifiListView.setAdapter(wifiListAdapter);
        if (wifiList.size() < 1) {
            wifiListView.setVisibility(View.GONE);
            wifiInfoText.setText("No Wifi is added.");
            wifiInfoText.setVisibility(View.VISIBLE);
        } else {
            wifiListView.setVisibility(View.VISIBLE);
            wifiInfoText.setVisibility(View.GONE);
        }
        wifiListLoadingProgressIndicator.setVisibility(View.GONE);
    }

    /**
     * Sets the Wi-Fi row's click handler. Each tap starts a list request and builds a new list
     * dialog, so the field views always point at the dialog currently on screen.
     */
    public void showWifiSettings() {
        wifiContainer.setOnClickListener(view -> {

            // initiate a request
            try {
                // The request is sent before the dialog views exist. The received event is
                // delivered through the main thread, so in the usual case it runs after this click
                // handler has finished assigning the views.
                initiateWifiListRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }

            wifiListDialog = new Dialog(getWindow().getContext());
            wifiListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            wifiListDialog.setCancelable(true);
            wifiListDialog.setContentView(R.layout.wifi_list_popup);

            wifiListView = wifiListDialog.findViewById(R.id.wifiListView);
            wifiListLoadingProgressIndicator = wifiListDialog.findViewById(R.id.wifiListLoadingProgressIndicator);
            wifiListLoadingProgressIndicator.setVisibility(View.VISIBLE);

            wifiInfoText = wifiListDialog.findViewById(R.id.wifiInfoText);
            wifiInfoText.setText("Fetching wifi list...");
            wifiListView.setVisibility(View.GONE);
            // Starts with the list hidden and the spinner showing until onWifiListReceivedEvent
            // switches them over.
            wifiListView.setAdapter(wifiListAdapter);


            Button cancelButton = wifiListDialog.findViewById(R.id.cancelWifiButton);
            final Button addButton = wifiListDialog.findViewById(R.id.addWifiButton);


            cancelButton.setOnClickListener(v2 -> wifiListDialog.dismiss());

            wifiListDialog.show();

            // Adding is allowed only while the phone is on Wi-Fi, since the network offered is the
            // phone's current SSID. Otherwise the button is dimmed and only shows a toast.
            if (isWifiConnected()) {
                addButton.setOnClickListener(v3 -> {
                    final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    String netName = wifi.getConnectionInfo().getSSID();
                    // The SSID comes back wrapped in double quotes; each quote is removed
                    // separately, so "\"Home\"" becomes Home, and a name without quotes is left as
                    // it is.
                    if (netName.endsWith("\"")) {
                        netName = netName.substring(0, netName.length() - 1);
                    }
                    if (netName.startsWith("\"")) {
                        netName = netName.substring(1, netName.length());
                    }
                    wifiAddDialog = new Dialog(getWindow().getContext());
                    wifiAddDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    wifiAddDialog.setCancelable(true);
                    wifiAddDialog.setContentView(R.layout.wifi_add_popup);

                    TextView textView = wifiAddDialog.findViewById(R.id.ssidName);
                    textView.setText(netName);

                    final EditText pwd = wifiAddDialog.findViewById(R.id.wifiPasswordEditText);
                    final Button closeWifiAdd = wifiAddDialog.findViewById(R.id.cancelWifiButton);
                    final Button addWifi = wifiAddDialog.findViewById(R.id.addWifiButton);

                    final String finalNetName = netName;
                    closeWifiAdd.setOnClickListener(v4 -> wifiAddDialog.dismiss());
                    addWifi.setOnClickListener(v6 -> {
                        try {
                            // The password is sent as typed, with no checks, and any exception is
                            // ignored. Success or failure is reported later through
                            // WifiRequestEvent.
                            dataLoggerInterface.addWifiNetwork(finalNetName, pwd.getText().toString(), "");
                        } catch (Exception e1) {
                        }
                        Toast.makeText(SettingsActivity.this, "Wifi Add request sent", Toast.LENGTH_SHORT).show();
                        wifiAddDialog.dismiss();
                        // Puts the list dialog into its loading state until the result event
                        // triggers a reload.
                        wifiListLoadingProgressIndicator.setVisibility(View.VISIBLE);
                        wifiListView.setVisibility(View.GONE);
                        wifiInfoText.setText("Adding new wifi network...");
                        wifiInfoText.setVisibility(View.VISIBLE);
                    });

                    wifiAddDialog.show();

                });
            } else {
                addButton.setAlpha(0.5f);
                addButton.setOnClickListener(v3 -> {
                    Toast.makeText(SettingsActivity.this, "Not connected to wifi", Toast.LENGTH_SHORT).show();
                });
            }

            wifiListDialog.show();
        });
    }
}
