/*
 * Shows tire pressure, sensor voltage and temperature for four tire positions by matching incoming
 * sensor readings against sensor IDs that the user stored in default shared preferences, one key
 * per position. onCreate builds the key-to-card map and the ordered key list, then sets each card
 * to show or hide its data depending on whether an ID is stored, then draws any readings passed in
 * the launching intent. Later readings arrive as event bus posts on the main thread and go through
 * the same updateTPMSData path. The edit dialog saves a new ID and then reruns the visibility
 * pass. A reading is drawn only on a card whose stored ID matches it.
 */
package com.cydelia.smartconnect.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.events.BasicDataReceivedEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.model.TPMS;
import com.google.firebase.crash.FirebaseCrash;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TpmsActivity extends AppCompatActivity {
    /**
     * These colors are resolved once in onCreate, and updateTPMSData needs them set before it
     * runs, which is why the intent readings are drawn at the end of onCreate.
     */
    public int colorBLUE, colorRED, colorGREEN;
    public SharedPreferences defaultSharedPreferences;

    public final String TAG = "TPMS activity";

    /**
     * Each string is both the preference key that holds the user-entered sensor ID for a position
     * and the key into containerViews; showTpmsPopup uses them as switch labels, which works
     * because they are final fields initialised with literals.
     */
    public final String TPMS_FL = "tpms_fl",
            TPMS_FR = "tpms_fr",
            TPMS_RL = "tpms_rl",
            TPMS_RR = "tpms_rr";

    /**
     * Readings strictly below a threshold turn red: 27 psi is red and 28 is green; 2.89 V is red
     * and 2.9 V is green.
     */
    public final int TPMS_THRESHOLD = 28; // psi
    public final float VOLT_THRESHOLD = 2.9f; // V

    /**
     * containerViews maps a position key to its card view; tpmsIDs fixes the order FL, FR, RL, RR
     * that both the matching loop and the visibility pass walk.
     */
    public HashMap<String, View> containerViews = new HashMap<>();
    public ArrayList<String> tpmsIDs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpms);
        // Paired with the unregister in onDestroy; without it neither subscriber method below
        // receives events.
        EventBus.getDefault().register(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.appBarTitle);
        Typeface myTypeface = FontCache.get("fonts/Montserrat-Bold.ttf", this);
        mTitle.setTypeface(myTypeface);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // shared preferences for storing TPMS ids in local storage
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // assigning colors from color resources
        colorRED = getResources().getColor(R.color.red);
        colorGREEN = getResources().getColor(R.color.green);
        colorBLUE = getResources().getColor(R.color.light_blue_background);

        // tire cards; tapping the info text opens the ID editor
        containerViews.put(TPMS_FL, findViewById(R.id.tpmsFLCard));
        // The lambda captures this card's position key, so tapping the info text opens the dialog
        // for that tire only.
        findViewById(R.id.tpmsFLCard).findViewById(R.id.info_text).setOnClickListener((view) -> showTpmsPopup(TPMS_FL));

        containerViews.put(TPMS_FR, findViewById(R.id.tpmsFRCard));
        findViewById(R.id.tpmsFRCard).findViewById(R.id.info_text).setOnClickListener((view) -> showTpmsPopup(TPMS_FR));

        containerViews.put(TPMS_RL, findViewById(R.id.tpmsRLCard));
        findViewById(R.id.tpmsRLCard).findViewById(R.id.info_text).setOnClickListener((view) -> showTpmsPopup(TPMS_RL));

        containerViews.put(TPMS_RR, findViewById(R.id.tpmsRRCard));
        findViewById(R.id.tpmsRRCard).findViewById(R.id.info_text).setOnClickListener((view) -> showTpmsPopup(TPMS_RR));

        // If the same sensor ID is stored under two positions, this order decides which card shows
        // it, because the matching loop breaks at the first match.
        tpmsIDs.add(TPMS_FL);
        tpmsIDs.add(TPMS_FR);
        tpmsIDs.add(TPMS_RL);
        tpmsIDs.add(TPMS_RR);

        // This must run after containerViews is filled, since it looks up every key in that map.
        onTpmsIdUpdate();

        // Readings gathered before this screen opened may come in the intent; with no extra the
        // cards stay empty until an event arrives.
        ArrayList list = (ArrayList) this.getIntent().getSerializableExtra(SmartConnectKeyConstants.INTENT_EXTRA_TPMS);
        if (list != null) {
            updateTPMSData(list);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.settings_overflow_menu, menu);

        // menu.clear above stops repeated invalidations from stacking items; any status other than
        // 6 dims the icon to alpha 127 of 255, about half.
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
    @DebugLog

    public void onBasicData(BasicDataReceivedEvent event) {
        // Any exception, including a ClassCastException from the unchecked cast of event.data, is
        // sent to logcat and Firebase crash reporting instead of ending the activity.
        try {
            // Only response code 0 changes the screen, and of those responses only pid 323 is
            // handled; other pids fall through the switch with no effect.
            if (event.responseCode == IDataLoggerCallback.RESPONSE_SUCCESS) {
                switch (event.pid) {
                    case DataLoggerInterface.PID_TPMS: // TPMS data
                        updateTPMSData((ArrayList<TPMS>) event.data);
                        break;
                }
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, ex.getMessage());
            FirebaseCrash.report(ex);
            Log.e(TAG, "Exception", ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
        // Status 0 dims the indicator view and invalidates the menu so that onPrepareOptionsMenu
        // rebuilds it with the dimmed icon.
        if (event.connectionStatus == DataLoggerInterface.STATE_DISCONNECTED) {
            findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(0.5f);
            invalidateOptionsMenu();
        }
    }

    /**
     * Each reading is compared with every position's stored ID, and both sides are upper-cased, so
     * a stored "ab12" matches a reading "AB12". A position with no stored ID gets null, which
     * never equals a string, so it is skipped. A reading whose ID is stored nowhere is dropped,
     * and an empty list changes nothing.
     */
    public void updateTPMSData(ArrayList<TPMS> data) {
        int length = data.size();
        if (length > 0) {

            for (int i = 0; i < length; i++) {
                for (int j = 0; j < tpmsIDs.size(); j++) {
                    String key = tpmsIDs.get(j);
                    String tpmsID = this.defaultSharedPreferences.getString(key, null);
                    if (tpmsID != null) tpmsID = tpmsID.toUpperCase();
                    if (!data.get(i).tpmsID.toUpperCase().equals(tpmsID)) continue;
                    TextView tpmsView = containerViews.get(key).findViewById(R.id.tpms);
                    // For example, a pressure of 30 is shown as "30" in green and 25 as "25" in
                    // red.
                    int tpmsValue = data.get(i).pressure;
                    tpmsView.setText(String.valueOf(tpmsValue));
                    if (tpmsValue < TPMS_THRESHOLD) tpmsView.setTextColor(colorRED);
                    else tpmsView.setTextColor(colorGREEN);

                    TextView voltView = containerViews.get(key).findViewById(R.id.volt);
                    float voltValue = data.get(i).voltage;
                    // For example, a voltage of 3.1 is shown as "3.1" in green and 2.5 in red.
                    voltView.setText(String.valueOf(voltValue));
                    if (voltValue < VOLT_THRESHOLD) voltView.setTextColor(colorRED);
                    else voltView.setTextColor(colorGREEN);

                    TextView tempView = containerViews.get(key).findViewById(R.id.temp);
                    // Temperature has no threshold and is always drawn in the blue background
                    // color.
                    tempView.setText(String.valueOf(data.get(i).temperature));
                    tempView.setTextColor(colorBLUE);
                    // Stops after the first matching position so one reading fills at most one
                    // card.
                    break;
                }
            }
        }
    }

    /**
     * With no stored ID the card shows its info prompt and makes the data block INVISIBLE, which
     * keeps its space; with a stored ID the prompt is GONE and the data shows. Only null counts as
     * unset, so a saved empty string still shows the data block.
     */
    public void onTpmsIdUpdate() {
        for (int i = 0; i < tpmsIDs.size(); i++) {
            String key = tpmsIDs.get(i);
            String tpmsID = this.defaultSharedPreferences.getString(key, null);
            View containerLayout = containerViews.get(key);
            if (tpmsID == null) {
                containerLayout.findViewById(R.id.info_text).setVisibility(View.VISIBLE);
                containerLayout.findViewById(R.id.data_container).setVisibility(View.INVISIBLE);
            } else {
                containerLayout.findViewById(R.id.info_text).setVisibility(View.GONE);
                containerLayout.findViewById(R.id.data_container).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both the edit icon and the title of each card open the dialog for that card's position; any
     * other view ID does nothing.
     */
    public void onEditTpmsClicked(View v) {
        switch (v.getId()) {
            case R.id.flEditImage:
            case R.id.titleTextFL: {
                showTpmsPopup(TPMS_FL);
                break;
            }
            case R.id.frEditImage:
            case R.id.titleTextFR: {
                showTpmsPopup(TPMS_FR);
                break;
            }
            case R.id.rlEditImage:
            case R.id.titleTextRL: {
                showTpmsPopup(TPMS_RL);
                break;
            }
            case R.id.rrEditImage:
            case R.id.titleTextRR: {
                showTpmsPopup(TPMS_RR);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The field is prefilled with the stored ID, or "NA" when none is stored, and the cursor is
     * placed at the end. Cancel closes the dialog without writing; Save writes the trimmed text
     * under the position key and refreshes card visibility.
     */
    public void showTpmsPopup(String tpmsKey) {
        final Dialog dialog = new Dialog(getWindow().getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.update_tpms_id);
        EditText editText = dialog.findViewById(R.id.keyEditText);
        TextView infoTextView = dialog.findViewById(R.id.info);
        String tpmsIdValue = null;
        switch (tpmsKey) {
            case TPMS_FL:
                tpmsIdValue = this.defaultSharedPreferences.getString(TPMS_FL, "NA");
                infoTextView.setText("Please enter TPMS ID for Front Left Tire");
                break;
            case TPMS_FR:
                tpmsIdValue = this.defaultSharedPreferences.getString(TPMS_FR, "NA");
                infoTextView.setText("Please enter TPMS ID for Front Right Tire");
                break;
            case TPMS_RL:
                tpmsIdValue = this.defaultSharedPreferences.getString(TPMS_RL, "NA");
                infoTextView.setText("Please enter TPMS ID for Rear Left Tire");
                break;
            case TPMS_RR:
                tpmsIdValue = this.defaultSharedPreferences.getString(TPMS_RR, "NA");
                infoTextView.setText("Please enter TPMS ID for Rear Right Tire");
                break;
            default:
                break;
        }
        // An unknown key leaves tpmsIdValue null, so the field stays empty and no selection is
        // set.
        editText.setText(tpmsIdValue);
        if (tpmsIdValue != null)
            editText.setSelection(tpmsIdValue.length());
        // The save listener reads this final copy to know which preference key to write.
        final String finalTpmsKey = tpmsKey;
        Button btnCancel = dialog.findViewById(R.id.cancelKeyUpdate);
        Button btnSave = dialog.findViewById(R.id.saveKeyUpdate);
        btnCancel.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             dialog.dismiss(); // close the popup
                                         }
                                     }
        );
        dialog.show();

        btnSave.setOnClickListener(new View.OnClickListener() {
                                       @SuppressLint("ApplySharedPref")
                                       @Override
                                       public void onClick(View view) {
                                           Toast.makeText(TpmsActivity.this, "ID Updated", Toast.LENGTH_SHORT).show();
                                           // Input is trimmed, so " ab12 " is saved as "ab12";
                                           // blank input is saved as an empty string, and the
                                           // toast appears before the write in every case.
                                           String updatedTpmsID = editText.getText().toString().trim();
                                           switch (finalTpmsKey) {
                                               case TPMS_FL:
                                                   // commit writes synchronously, so the onTpmsIdUpdate
                                                   // call after it already reads the new value; the
                                                   // SuppressLint annotation silences the lint warning
                                                   // about using commit.
                                                   TpmsActivity.this.defaultSharedPreferences.edit().putString(TPMS_FL, updatedTpmsID).commit();
                                                   break;
                                               case TPMS_FR:
                                                   TpmsActivity.this.defaultSharedPreferences.edit().putString(TPMS_FR, updatedTpmsID).commit();
                                                   break;
                                               case TPMS_RL:
                                                   TpmsActivity.this.defaultSharedPreferences.edit().putString(TPMS_RL, updatedTpmsID).commit();
                                                   break;
                                               case TPMS_RR:
                                                   TpmsActivity.this.defaultSharedPreferences.edit().putString(TPMS_RR, updatedTpmsID).commit();
                                                   break;
                                           }
                                           dialog.dismiss(); // close the popup
                                           // refresh card visibility for the saved ids
                                           onTpmsIdUpdate();
                                       }
                                   }
        );
        dialog.show();
    }
}
