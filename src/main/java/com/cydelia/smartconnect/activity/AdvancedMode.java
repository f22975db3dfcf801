/*
 * Hosts the main connected-device screen. onCreate injects dependencies, registers on EventBus,
 * resolves the data logger interface and the connected device from the intent, then builds a
 * three-tab TabHost whose tabs swap the Connection, Dashboard and Timeline fragments into one
 * container. After setup, getConnected schedules a staggered series of PID registrations on the
 * main thread, and it runs again whenever a new intent arrives. Connection status events dim or
 * restore the Bluetooth indicator, and the options menu launches the other screens. Pressing back
 * while connected asks before disconnecting and returning to MainActivity as a fresh task.
 */
package com.cydelia.smartconnect.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.fragment.ConnectionFragment;
import com.cydelia.smartconnect.fragment.DashboardFragment;
import com.cydelia.smartconnect.fragment.TimelineFragment;
import com.cydelia.smartconnect.manager.PidRegistrationManager;
import com.cydelia.smartconnect.model.DataLogger;
import com.cydelia.smartconnect.util.AlertDialogUtil;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdvancedMode extends AppCompatActivity implements
        TabHost.OnTabChangeListener {
    public TabHost mTabHost;
    /**
     * Raw map from tab tag (Tab1 to Tab3) to TabInfo. It is filled in initialiseTabHost and read
     * in onTabChanged, which casts the values back to TabInfo.
     */
    public HashMap mapTabInfo = new HashMap();
    /**
     * Tab whose fragment is currently attached. It is null until the first onTabChanged, so the
     * first switch has nothing to detach.
     */
    public TabInfo mLastTab = null;
    public DataLoggerInterface dataLoggerInterface;
    public static final String TAG = AdvancedMode.class.getCanonicalName();
    public DataLogger connectedDevice;

    /**
     * TAB_ICONS and TAB_TITLES are parallel arrays indexed by tab position, so index 0 pairs
     * selector_icon_tab_03 with "Connection". Keep their length and order matching the tabs added
     * in initialiseTabHost.
     */
    public final int TAB_ICONS[] = { R.drawable.selector_icon_tab_03, R.drawable.selector_icon_tab_01, R.drawable.selector_icon_tab_02};
    public final String TAB_TITLES[] = {"Connection", "Dashboard", "Timeline"};

    @Inject public PidRegistrationManager pidRegistrationManager;

    /**
     * Binds a tab tag to the fragment class and arguments used to create its fragment lazily. The
     * fragment stays null until the tab is first shown or an existing fragment is found under the
     * same tag.
     */
    public class TabInfo {
        public String tag;
        public Class clazz;
        public Bundle args;
        public Fragment fragment;
        public TabInfo(String tag, Class clazz, Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }
    }

    /**
     * TabHost needs content for every tab, but the real content is a fragment placed in
     * realtabcontent, so each tab gets an empty zero-size View.
     */
    public class TabFactory implements TabHost.TabContentFactory {
        public final Context mContext;
        public TabFactory(Context context) {
            mContext = context;
        }
        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * After a configuration change the FragmentManager may already hold a fragment with this tag.
     * It is detached and the transaction executed at once, so no stale fragment stays visible and
     * onTabChanged can later re-attach it instead of creating a duplicate.
     */
    private void addTab(TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        tabSpec.setContent(new TabFactory(this));
        String tag = tabSpec.getTag();
        tabInfo.fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        mTabHost.addTab(tabSpec);
    }

    /**
     * Inflates custom_tab with no parent and fills its icon and label from the arrays above. A pos
     * outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private View createTabView(int pos) {
        View customView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tv = (TextView) customView.findViewById(R.id.custom_text);
        ImageView tabImageButton = (ImageView) customView.findViewById(R.id.tab_image_button);
        Drawable tabBackground = ContextCompat.getDrawable(this, TAB_ICONS[pos]);
        tabImageButton.setBackground(tabBackground);
        tv.setText(TAB_TITLES[pos]);
        return customView;
    }

    /**
     * Runs after all tabs are added, because only then does the widget have one child per tab to
     * receive the selector background.
     */
    private void initTabsAppearance(TabWidget tabWidget) {
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).setBackgroundResource(R.drawable.selector_tab_color);
        }
    }

    private void initialiseTabHost(Bundle args) {
        mTabHost = (TabHost) findViewById(R.id.tab_host);
        mTabHost.setup();
        TabInfo tabInfo = null;
        Bundle bundle = new Bundle();
        // Only the Connection tab receives the connected device, under the key
        // dataloggerSerialNumber. The other two tabs get the saved-state bundle passed in as args,
        // which is null on a fresh start.
        bundle.putParcelable(SmartConnectKeyConstants.INTENT_EXTRA_DATALOGGER_SERIAL_NUMBER, connectedDevice);
        TabHost.TabSpec connectionTab = mTabHost.newTabSpec("Tab1").setIndicator(createTabView(0));
        addTab(connectionTab, (tabInfo = new TabInfo("Tab1", ConnectionFragment.class, bundle)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        TabHost.TabSpec dashboardTab = mTabHost.newTabSpec("Tab2").setIndicator(createTabView(1));
        addTab(dashboardTab, (tabInfo = new TabInfo("Tab2", DashboardFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        TabHost.TabSpec timelineTab = mTabHost.newTabSpec("Tab3").setIndicator(createTabView(2));
        addTab(timelineTab, (tabInfo = new TabInfo("Tab3", TimelineFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // Default to first tab
        this.onTabChanged( args != null ? args.getString("tag") : "Tab1");
        // The listener is attached after the direct onTabChanged call, so adding tabs does not
        // trigger it. The start tab is the saved state's tag string when args exists, otherwise
        // Tab1.
        mTabHost.setOnTabChangedListener(this);
        initTabsAppearance(mTabHost.getTabWidget());
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SmartConnectApp) this.getApplication()).getAppComponent().inject(this);
        // Registration happens before any view exists. The subscriber method below reads
        // bluetoothConnectionStatusIndicator, and onDestroy balances this call by unregistering.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_advanced_mode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.appBarTitle);
        toolbarTitle.setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", this));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // getDataLoggerInterface can throw when BLE is unsupported or the SDK is not
        // authenticated. The exception is only printed, and dataLoggerInterface then keeps its
        // default null.
        try {
            dataLoggerInterface = ((SmartConnectApp) this.getApplication()).getDataLoggerInterface();
        } catch (BleNotSupportedException | SdkNotAuthenticatedException e) {
            e.printStackTrace();
        }
        // There are two entry paths. A launch carrying deviceName and deviceAddress builds a new
        // DataLogger and turns on log registration. Otherwise the DataLogger parcelable is read
        // from the dataloggerSerialNumber extra.
        if (getIntent().hasExtra("deviceName")){
            connectedDevice = new DataLogger(getIntent().getStringExtra("deviceName"), getIntent().getStringExtra("deviceAddress"));
            //On device changed
            dataLoggerInterface.registerForLogs(true, false);
        } else {
            connectedDevice = getIntent().getParcelableExtra(SmartConnectKeyConstants.INTENT_EXTRA_DATALOGGER_SERIAL_NUMBER);
        }
        // The saved state goes to initialiseTabHost to choose its start tab. After that, any tab
        // stored under the "tab" key is selected.
        initialiseTabHost(savedInstanceState);
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
        }
        // Reads the previous device name, defaulting to the current one so a first run counts as
        // unchanged, then stores the current name. Example: if last_device is A and the new device
        // is B, bleap_status is reset to the fota_default_message string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lastDevice = prefs.getString(SmartConnectKeyConstants.SHARED_PREF_LAST_CONNECTED_DEVICE, connectedDevice.getName());
        // commit writes synchronously, which the ApplySharedPref suppression on onCreate allows.
        prefs.edit().putString(SmartConnectKeyConstants.SHARED_PREF_LAST_CONNECTED_DEVICE, connectedDevice.getName()).commit();
        if (!lastDevice.equals(connectedDevice.getName())) {
            prefs.edit().putString(SmartConnectKeyConstants.SHARED_PREF_BLEAP_FOTA_STATUS, getString(R.string.fota_default_message)).commit();
        }
        try {
            getConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each new Handler binds to the calling thread's looper, the main thread here, so all
     * runnables run there in order of their delays. PIDs 4, 5, 8 and 9 register together at 250
     * ms. Then 14, 15, 43, 33 and 50 register one at a time every 150 ms up to 1000 ms. Each
     * failure is only printed, so one failed registration does not stop the later ones.
     */
    public void getConnected() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> eventPids = new ArrayList<>();
                eventPids.add(DataLoggerInterface.PID_EVENT_HARD_BRAKING);
                eventPids.add(DataLoggerInterface.PID_EVENT_HARD_ACCEL);
                eventPids.add(DataLoggerInterface.PID_EVENT_TRIP_START);
                eventPids.add(DataLoggerInterface.PID_EVENT_TRIP_END);
                try {
                    dataLoggerInterface.registerEventPid(eventPids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> eventPids = new ArrayList<>();
                eventPids.add(DataLoggerInterface.PID_EVENT_CONNECT_DISCONNECT);
                try {
                    dataLoggerInterface.registerEventPid(eventPids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 400);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> eventPids = new ArrayList<>();
                eventPids.add(DataLoggerInterface.PID_EVENT_DEVICE_HEALTH);
                try {
                    dataLoggerInterface.registerEventPid(eventPids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 550);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> eventPids = new ArrayList<>();
                eventPids.add(DataLoggerInterface.PID_EVENT_CORNERING);
                try {
                    dataLoggerInterface.registerEventPid(eventPids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 700);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> eventPids = new ArrayList<>();
                eventPids.add(DataLoggerInterface.PID_EVENT_BATTERY_METRICS);
                try {
                    dataLoggerInterface.registerEventPid(eventPids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 850);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> eventPids = new ArrayList<>();
                eventPids.add(DataLoggerInterface.PID_EVENT_MIL_INFO);
                try {
                    dataLoggerInterface.registerEventPid(eventPids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        // Runs last, at 1250 ms, after every individual PID registration, and registers for data
        // logger events through the injected manager.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    pidRegistrationManager.registerForEventsFromDataLogger();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1250);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a recreated screen shows the tab that was shown.
        outState.putString("tag", mTabHost.getCurrentTabTag());
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate, so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because it changes views. Status 0 dims the indicator to half
     * opacity and rebuilds the menu, status 6 restores full opacity, and every other value is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
        switch (event.connectionStatus) {
            case DataLoggerInterface.STATE_DISCONNECTED:
                findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(0.5f);
                invalidateOptionsMenu();
                break;
            case DataLoggerInterface.STATE_CONNECTED:
                findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(1f);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown or invalidated, so clearing first
        // keeps items from being added again on every call.
        menu.clear();
        getMenuInflater().inflate(R.menu.advanced_menu_release, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.custom_request:
                startActivity(new Intent(getApplicationContext(), CustomPIDsActivity.class));
                return true;
            case R.id.vehicleInfoPage:
                startActivity(new Intent(getApplicationContext(), VehicleInfoActivity.class));
                return true;
            case R.id.action_settings:
                // Settings receives the current device under the connectedDatalogger extra.
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class).putExtra(SmartConnectKeyConstants.INTENT_EXTRA_CONNECTED_DATALOGGER, connectedDevice));
                return true;
            case R.id.action_about:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                return true;
            case R.id.logs:
                startActivity(new Intent(getApplicationContext(), LogsActivity.class));
                return true;
            default:
                return false;
        }
    }

    /**
     * Switching detaches the old fragment rather than removing it, and the instance stays in
     * TabInfo, so returning to a tab re-attaches it. A tab's fragment is instantiated and added
     * under its tag only the first time. Selecting the current tab does nothing. An unknown tag
     * only detaches the current fragment and leaves mLastTab null.
     */
    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = (TabInfo) this.mapTabInfo.get(tag);
        if (mLastTab != newTab) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.detach(mLastTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this, newTab.clazz.getName(), newTab.args);
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            mLastTab = newTab;
            ft.commit();
            // Applies the transaction immediately rather than on a later pass of the main loop.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * While ConnectionFragment reports a connection, super is not called, so the activity stays
     * until the dialog is answered. Disconnect calls disconnect and starts MainActivity with
     * NEW_TASK and CLEAR_TASK, which clears this task's back stack. The cancel button is given no
     * listener.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed(){
        if(ConnectionFragment.dataloggerConnected){
            AlertDialogUtil alertDialogUtil = new AlertDialogUtil();
            alertDialogUtil.showAlertDialog(this, "Disconnect", null,
                    "Do you want to disconnect from DataLogger?",
                    null, "Disconnect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataLoggerInterface.disconnect();
                            startActivity(new Intent(AdvancedMode.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    }, this.getString(R.string.cancel), null, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent for this existing instance repeats the PID registration sequence. getIntent
        // still returns the original intent, so the connected device is not read again.
        super.onNewIntent(intent);
        try {
            getConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
