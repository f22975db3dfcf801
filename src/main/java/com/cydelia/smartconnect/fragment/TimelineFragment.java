/*
 * Shows a scrolling timeline of data-logger events kept in the injected DataTransferInfoFacade,
 * above a row of category containers whose badges count each list and whose clicks swap the list
 * the adapter shows. Event-bus handlers, live from onCreateView to onDestroyView, refresh the
 * badges, the date header and the scroll position as events arrive. The static
 * SmartConnectApp.isUDPTimeline flag picks which of two event feeds they react to. When
 * DataLoggerInterface.isBleap is set, a live/history toggle calls toggleTimeline, which rebuilds
 * the adapter and shows or hides three extra categories. showEventDialog opens a per-type detail
 * dialog and turns the event's coordinates into an address and map marker on a background thread.
 */
package com.cydelia.smartconnect.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.adapter.AdvancedEventsAdapter;
import com.cydelia.smartconnect.events.BleapUDPDataEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.EPidDataReceivedEvent;
import com.cydelia.smartconnect.manager.DataTransferInfoFacade;
import com.cydelia.smartconnect.model.AdvancedEventItem;
import com.cydelia.smartconnect.util.AlertDialogUtil;
import com.cydelia.smartconnect.util.DateFormatHelper;
import com.cydelia.smartconnect.util.HeartBeat;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryMetrics;
import com.cydelia.smartconnectsdk.datalogger.model.Connect_DisconnectEvent;
import com.cydelia.smartconnectsdk.datalogger.model.DTCEvent;
import com.cydelia.smartconnectsdk.datalogger.model.GPSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.HardAccelerationData;
import com.cydelia.smartconnectsdk.datalogger.model.HardBrakingData;
import com.cydelia.smartconnectsdk.datalogger.model.HealthEvent;
import com.cydelia.smartconnectsdk.datalogger.model.ImpactEvent;
import com.cydelia.smartconnectsdk.datalogger.model.MILEvent;
import com.cydelia.smartconnectsdk.datalogger.model.TPMSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.TripEnd;
import com.cydelia.smartconnectsdk.datalogger.model.TripStart;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.nex3z.notificationbadge.NotificationBadge;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most fields are public and hold views that onViewCreated looks up, so they stay null until it
 * has run; the event handlers and click listeners all assume it has.
 */
public class TimelineFragment extends BaseFragment {
    public static final String TAG = TimelineFragment.class.getSimpleName();
    /**
     * Filled by the app component in onAttach, which must happen before onViewCreated reads any of
     * its lists.
     */
    @Inject
    public DataTransferInfoFacade dataTransferInfoFacade;
    /**
     * Created anew in each onViewCreated; the scroll listener reads its last visible position to
     * pick the header date.
     */
    public LinearLayoutManager mLayoutManager;
    /**
     * Uses the default locale and gives an abbreviated month, two-digit day and four-digit year;
     * it sets the header only before any event supplies a date.
     */
    public SimpleDateFormat dateFormatForTimelineView = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * Built in onViewCreated only while null, so it outlives a recreated view; toggleTimeline
     * replaces it each time the feed switches.
     */
    public AdvancedEventsAdapter realtimeAdvancedEventsAdapter = null;
    public RecyclerView eventsListView;
    public TextView dateTextView;

    /**
     * Looked up only when DataLoggerInterface.isBleap is set; otherwise both stay null.
     */
    public MaterialButton liveEvents, deviceHistory;
    public MaterialButtonToggleGroup udpToggleButton;

    public LinearLayout allEventsContainer, hardBreakContainer, hardAccelContainer, tripStartEndContainer,
            connectDisconnectContainer, deviceHealthContainer, batteryMetricsContainer, corneringContainer, milInfoContainer, gpsContainer, dtcContainer, tpmsContainer;

    public NotificationBadge allEventsBadge, hardBreakBadge, hardAccelBadge, tripStartEndBadge, connectDisconnectBadge,
            deviceHealthBadge, batteryMetricsBadge, corneringBadge, milInfoBadge, gpsBadge, dtcBadge, tpmsBadge;

    /**
     * Holds the map handed to the most recent dialog's getMapAsync callback.
     */
    public GoogleMap mMap;
    public View gpsLine, dtcLine, tpmsLine;
    /**
     * lat and lon are set by showEventDialog's switch from the event's udpMessageHeader and read
     * later by the geocoder thread and the map callback. An event type with no case there leaves
     * the previous dialog's values in place.
     */
    public double lat;
    public double lon;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SmartConnectApp) getActivity().getApplication()).getAppComponent().inject(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    @DebugLog
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment returns no view and returns before registering on the
        // event bus.
        if (container == null) {
            return null;
        }
        // Paired with unregisterEventBus in onDestroyView, so event handlers run only while this
        // fragment's view exists.
        registerEventBus();
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    @DebugLog
    public void onDestroyView() {
        // Unregistering before the view is torn down stops later events from reaching badges and
        // lists that belong to a view being destroyed.
        unregisterEventBus();
        super.onDestroyView();
    }

    /**
     * Reacts only in history mode (isUDPTimeline true); passing false refreshes the all-events
     * badge and the badge of the newest event's type, not every badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void onBleapDataReceived(BleapUDPDataEvent event) {
        if (SmartConnectApp.isUDPTimeline) {
            updateBadgeCount(false);
        }
    }


    /**
     * The counterpart of onBleapDataReceived: it acts only when isUDPTimeline is false, so at most
     * one of the two feeds updates the timeline at a time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void onEventDataReceived(EPidDataReceivedEvent event) {
        if (!SmartConnectApp.isUDPTimeline) {
            updateBadgeCount(false);
        }
    }

    /**
     * With updateAllLists true every badge is reset from its facade list, as toggleTimeline needs
     * after a feed switch; with false only the all-events badge and the newest item's category
     * badge change. It then sets the header from the newest item, scrolls to the adapter's last
     * position, and redraws. Example: with 10 items whose last has eventType 9, the all-events
     * badge shows 10 and the trip start/end badge shows the size of getTripStartEndList.
     */
    private void updateBadgeCount(boolean updateAllLists) {
        int listSize = dataTransferInfoFacade.getEventItems().size();
        allEventsBadge.setNumber(listSize);
        if (updateAllLists) {
            hardBreakBadge.setNumber(dataTransferInfoFacade.getHardBreakList().size());
            hardAccelBadge.setNumber(dataTransferInfoFacade.getHardAccelList().size());
            tripStartEndBadge.setNumber(dataTransferInfoFacade.getTripStartEndList().size());
            connectDisconnectBadge.setNumber(dataTransferInfoFacade.getConnectDisconnectList().size());
            deviceHealthBadge.setNumber(dataTransferInfoFacade.getDeviceHealthList().size());
            batteryMetricsBadge.setNumber(dataTransferInfoFacade.getBatteryMetricsList().size());
            corneringBadge.setNumber(dataTransferInfoFacade.getCorneringList().size());
            milInfoBadge.setNumber(dataTransferInfoFacade.getMilInfoList().size());
            dtcBadge.setNumber(dataTransferInfoFacade.getDtcListUDP().size());
            gpsBadge.setNumber(dataTransferInfoFacade.getGpsListUDP().size());
            tpmsBadge.setNumber(dataTransferInfoFacade.getTpmsListUDP().size());

        } else if (listSize > 0) {
            // The code treats the last entry of getEventItems as the newest one; the guard on
            // listSize keeps this index from going negative on an empty list.
            int eventType = dataTransferInfoFacade.getEventItems().get(listSize - 1).eventType;

            // only the badge of the newest event's type changes
            switch (eventType) {
                case 4:
                    hardBreakBadge.setNumber(dataTransferInfoFacade.getHardBreakList().size());
                    break;
                case 5:
                    hardAccelBadge.setNumber(dataTransferInfoFacade.getHardAccelList().size());
                    break;
                // Types 8 and 9 share one badge, just as showEventDialog titles them Trip Start
                // and Trip End. A type with no case leaves every category badge unchanged.
                case 8:
                case 9:
                    tripStartEndBadge.setNumber(dataTransferInfoFacade.getTripStartEndList().size());
                    break;
                case 14:
                    connectDisconnectBadge.setNumber(dataTransferInfoFacade.getConnectDisconnectList().size());
                    break;
                case 15:
                    deviceHealthBadge.setNumber(dataTransferInfoFacade.getDeviceHealthList().size());
                    break;
                case 33:
                    batteryMetricsBadge.setNumber(dataTransferInfoFacade.getBatteryMetricsList().size());
                    break;
                case 43:
                    corneringBadge.setNumber(dataTransferInfoFacade.getCorneringList().size());
                    break;
                case 50:
                    milInfoBadge.setNumber(dataTransferInfoFacade.getMilInfoList().size());
                    break;
                case 1:
                    gpsBadge.setNumber(dataTransferInfoFacade.getGpsListUDP().size());
                    break;
                case 18:
                    dtcBadge.setNumber(dataTransferInfoFacade.getDtcListUDP().size());
                    break;
                case 34:
                    tpmsBadge.setNumber(dataTransferInfoFacade.getTpmsListUDP().size());
                    break;
            }
        }
        // On an empty event list the header, scroll and badges other than all-events are left
        // alone. A ParseException is only logged, so the header keeps its previous text.
        if (listSize > 0) {
            AdvancedEventItem item = dataTransferInfoFacade.getEventItems().get(listSize - 1);
            try {
                dateTextView.setText(DateFormatHelper.getDateHeaderForTimeLine(item.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The adapter may hold a filtered category list, so its count can differ from
            // listSize, and be 0. Scrolling uses the adapter's own count to stay in range.
            if (Objects.requireNonNull(eventsListView.getAdapter()).getItemCount() > 0) {
                eventsListView.smoothScrollToPosition(eventsListView.getAdapter().getItemCount() - 1);
            }
        }
        // Redraws the adapter's current list, whichever category it holds, after every update,
        // even when the list is empty.
        realtimeAdvancedEventsAdapter.notifyDataSetChanged();
    }

    /**
     * The six listed states, connecting or already connected, are ignored; every other status is
     * handled as a dropped connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent connectionStatusChangeEvent) {
        switch (connectionStatusChangeEvent.connectionStatus) {
            case DataLoggerInterface.STATE_VALIDATING:
            case DataLoggerInterface.STATE_CONNECTING:
            case DataLoggerInterface.STATE_INITIATING:
            case DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS:
            case DataLoggerInterface.STATE_AUTHENTICATING:
            case DataLoggerInterface.STATE_CONNECTED:
                break;
            default:
                // A dropped connection shows the dialog, clears ConnectionFragment's static flag,
                // and then sends a heartbeat with false, in that order.
                AlertDialogUtil.connectionDroppedDialog(getContext());
                //update the context variable in connectionFragment to indicate that it is disconnected
                ConnectionFragment.dataloggerConnected = false;

                // app is disconnected from the data logger
                HeartBeat heartBeat = new HeartBeat(getContext());
                heartBeat.sendHeartbeatMessage(false);

                break;
        }
    }

    /**
     * Sets up in a fixed order: adapter and list first, then badges and containers, then the
     * default selection, then the Bleap toggle. The toggle may call toggleTimeline, which needs
     * every view above to be already looked up.
     */
    @Override
    public void onViewCreated(@NonNull View mRootView, Bundle savedInstanceState) {
        // Reusing an existing adapter keeps its current list across view recreation; a new one
        // starts on the full event list.
        if (realtimeAdvancedEventsAdapter == null) {
            realtimeAdvancedEventsAdapter = new AdvancedEventsAdapter(getContext(), dataTransferInfoFacade.getEventItems(), this);
        }
        // 1. get a reference to recyclerView
        eventsListView = (RecyclerView) mRootView.findViewById(R.id.timeline_listview);

        // 2. set layoutManger
        mLayoutManager = new LinearLayoutManager(getContext());
        // Both flags are set together. updateBadgeCount and updateEventSelection scroll to the
        // last adapter position as the newest item, so changing these flags changes where new
        // events appear.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        eventsListView.setLayoutManager(mLayoutManager);

        // 3. set adapter
        eventsListView.setAdapter(realtimeAdvancedEventsAdapter);
        // Redraws right away so the reused adapter's data fills the new RecyclerView.
        realtimeAdvancedEventsAdapter.notifyDataSetChanged();

        // 4. set listener
        eventsListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skips the header update when the adapter is empty or nothing is laid out yet,
                // because findLastVisibleItemPosition has no position to give then.
                if (Objects.requireNonNull(eventsListView.getAdapter()).getItemCount() > 0 && mLayoutManager.getChildCount() > 0) {

                    int lastVisibleRecord = mLayoutManager.findLastVisibleItemPosition();

                    // Position 0 and NO_POSITION (-1) both fail this test, so the header stays
                    // unchanged for them.
                    if (lastVisibleRecord > 0) {
                        // Reads from the adapter, which holds the selected category list rather
                        // than getEventItems, so positions refer to what is on screen.
                        AdvancedEventItem item = realtimeAdvancedEventsAdapter.get(lastVisibleRecord);
                        try {
                            dateTextView.setText(DateFormatHelper.getDateHeaderForTimeLine(item.date));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The GPS, TPMS and DTC containers, badges and divider lines are shown only in history
        // mode. Their badges get no count here; updateBadgeCount(true), reached through
        // toggleTimeline, sets them.
        gpsContainer = mRootView.findViewById(R.id.timeLineGPSContainer);
        tpmsContainer = mRootView.findViewById(R.id.timeLineTpmsContainer);
        dtcContainer = mRootView.findViewById(R.id.timeLineDtcContainer);
        dtcBadge = mRootView.findViewById(R.id.dtcEventCounterBadge);
        gpsBadge = mRootView.findViewById(R.id.gpsEventCounterBadge);
        tpmsBadge = mRootView.findViewById(R.id.tpmsEventCounterBadge);
        gpsLine = mRootView.findViewById(R.id.gpsLine);
        dtcLine = mRootView.findViewById(R.id.dtcLine);
        tpmsLine = mRootView.findViewById(R.id.tpmsLine);
        udpToggleButton = mRootView.findViewById(R.id.udpToggleButton);

        dateTextView = mRootView.findViewById(R.id.timeline_date_text_view);
        // The header starts at the current date until an event or a scroll gives it an event's
        // date.
        dateTextView.setText(dateFormatForTimelineView.format(new Date()));

        // set the event counters
        allEventsBadge = mRootView.findViewById(R.id.allEventsCounterBadge);
        // Initial counts read the facade lists directly; later events update them through
        // updateBadgeCount.
        allEventsBadge.setNumber(dataTransferInfoFacade.getEventItems().size());
        hardBreakBadge = mRootView.findViewById(R.id.hardBreakCounterBadge);
        hardBreakBadge.setNumber(dataTransferInfoFacade.getHardBreakList().size());

        hardAccelBadge = mRootView.findViewById(R.id.hardAccelCounterBadge);
        hardAccelBadge.setNumber(dataTransferInfoFacade.getHardAccelList().size());

        tripStartEndBadge = mRootView.findViewById(R.id.tripStartEndCounterBadge);
        tripStartEndBadge.setNumber(dataTransferInfoFacade.getTripStartEndList().size());

        connectDisconnectBadge = mRootView.findViewById(R.id.connectDisconnectEventCounterBadge);
        connectDisconnectBadge.setNumber(dataTransferInfoFacade.getConnectDisconnectList().size());

        deviceHealthBadge = mRootView.findViewById(R.id.deviceHealthEventCounterBadge);
        deviceHealthBadge.setNumber(dataTransferInfoFacade.getDeviceHealthList().size());

        batteryMetricsBadge = mRootView.findViewById(R.id.batteryMetricsEventCounterBadge);
        batteryMetricsBadge.setNumber(dataTransferInfoFacade.getBatteryMetricsList().size());

        corneringBadge = mRootView.findViewById(R.id.corneringEventCounterBadge);
        corneringBadge.setNumber(dataTransferInfoFacade.getCorneringList().size());

        milInfoBadge = mRootView.findViewById(R.id.milInfoEventCounterBadge);
        milInfoBadge.setNumber(dataTransferInfoFacade.getMilInfoList().size());

        allEventsContainer = mRootView.findViewById(R.id.timeLineAllEventsContainer);
        // Every container click takes the same three steps: clear all highlights, point the
        // adapter at that container's facade list, then highlight and scroll. updateEventList must
        // come before updateEventSelection, because the latter reads the adapter's item count.
        allEventsContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getEventItems());
            updateEventSelection(view);
        });

        hardBreakContainer = mRootView.findViewById(R.id.timeLineHardBrakeContainer);
        hardBreakContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getHardBreakList());
            updateEventSelection(view);
        });

        hardAccelContainer = mRootView.findViewById(R.id.timeLineHardAccelContainer);
        hardAccelContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getHardAccelList());
            updateEventSelection(view);
        });

        tripStartEndContainer = mRootView.findViewById(R.id.timeLineTripStartEndContainer);
        tripStartEndContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getTripStartEndList());
            updateEventSelection(view);
        });

        connectDisconnectContainer = mRootView.findViewById(R.id.timeLineConnectDisconnectContainer);
        connectDisconnectContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getConnectDisconnectList());
            updateEventSelection(view);
        });

        deviceHealthContainer = mRootView.findViewById(R.id.timeLineDeviceHealthContainer);
        deviceHealthContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getDeviceHealthList());
            updateEventSelection(view);
        });

        batteryMetricsContainer = mRootView.findViewById(R.id.timeLineBatteryMetricsContainer);
        batteryMetricsContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getBatteryMetricsList());
            updateEventSelection(view);
        });

        corneringContainer = mRootView.findViewById(R.id.timeLineCorneringContainer);
        corneringContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getCorneringList());
            updateEventSelection(view);
        });

        milInfoContainer = mRootView.findViewById(R.id.timeLineMilInfoContainer);
        milInfoContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getMilInfoList());
            updateEventSelection(view);
        });


        // GPS, TPMS and DTC containers use the UDP lists, matching the badges updateBadgeCount
        // sets for types 1, 34 and 18.
        gpsContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getGpsListUDP());
            updateEventSelection(view);
        });


        tpmsContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getTpmsListUDP());
            updateEventSelection(view);
        });


        dtcContainer.setOnClickListener(view -> {
            clearAllSelection();
            realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getDtcListUDP());
            updateEventSelection(view);
        });
        // By Default, All Events should be selected.

        updateEventSelection(allEventsContainer);
        // Starts on the all-events list. clearAllSelection is not needed here because nothing has
        // been highlighted yet in this view.
        realtimeAdvancedEventsAdapter.updateEventList(dataTransferInfoFacade.getEventItems());


        // if we are connected to bleap, we will show the buttons
        if (DataLoggerInterface.isBleap) {
            // The two buttons are looked up only in this branch, so their listeners and the toggle
            // setup exist only for Bleap connections.
            liveEvents = mRootView.findViewById(R.id.liveEventsButton);
            deviceHistory = mRootView.findViewById(R.id.deviceHistoryButton);

            // Live mode turns the UDP flag off via toggleTimeline, then paints this button as
            // selected and the history button as unselected.
            liveEvents.setOnClickListener(view -> {
                toggleTimeline(false);

                liveEvents.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                liveEvents.setTextColor(Color.WHITE);
                deviceHistory.setBackgroundColor(Color.WHITE);
                deviceHistory.setTextColor(getResources().getColor(R.color.colorPrimary));
            });

            // History mode turns the UDP flag on, then swaps the two buttons' colors the other way
            // round.
            deviceHistory.setOnClickListener(view -> {
                toggleTimeline(true);

                deviceHistory.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                deviceHistory.setTextColor(Color.WHITE);
                liveEvents.setBackgroundColor(Color.WHITE);
                liveEvents.setTextColor(getResources().getColor(R.color.colorPrimary));
            });

            udpToggleButton.setVisibility(View.VISIBLE);
            udpToggleButton.setSingleSelection(true);
            // Live is checked first; the branch below overrides it when the static flag says
            // history mode was last in use, so the chosen mode survives view recreation.
            udpToggleButton.check(R.id.liveEventsButton);

            if (SmartConnectApp.isUDPTimeline) {
                udpToggleButton.check(R.id.deviceHistoryButton);
                // callOnClick runs the listener directly. That calls toggleTimeline, which
                // replaces the adapter built above, recounts every badge and reselects all events.
                deviceHistory.callOnClick();
            } else {
                liveEvents.callOnClick();
            }

        } else {
            // Without Bleap the toggle is hidden and toggleTimeline is not called from here, so
            // isUDPTimeline keeps its previous value and the three UDP containers keep their
            // layout visibility.
            udpToggleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all twelve containers to the background color, hidden ones included, so only the
     * container highlighted next stands out.
     */
    public void clearAllSelection() {
        allEventsContainer.setBackgroundColor(getResources().getColor(R.color.background));
        hardBreakContainer.setBackgroundColor(getResources().getColor(R.color.background));
        hardAccelContainer.setBackgroundColor(getResources().getColor(R.color.background));
        tripStartEndContainer.setBackgroundColor(getResources().getColor(R.color.background));
        connectDisconnectContainer.setBackgroundColor(getResources().getColor(R.color.background));
        deviceHealthContainer.setBackgroundColor(getResources().getColor(R.color.background));
        batteryMetricsContainer.setBackgroundColor(getResources().getColor(R.color.background));
        corneringContainer.setBackgroundColor(getResources().getColor(R.color.background));
        milInfoContainer.setBackgroundColor(getResources().getColor(R.color.background));

        gpsContainer.setBackgroundColor(getResources().getColor(R.color.background));
        dtcContainer.setBackgroundColor(getResources().getColor(R.color.background));
        tpmsContainer.setBackgroundColor(getResources().getColor(R.color.background));
    }

    @SuppressLint("SetTextI18n")
    public void showEventDialog(AdvancedEventItem item) throws ParseException {

        // The dialog is built on the activity window's context rather than the fragment's.
        Dialog dialog = new Dialog(getActivity().getWindow().getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_timeline);

        ImageView closeButton = dialog.findViewById(R.id.dialogueCloseButton);
        ImageView dialogueBoxImage = dialog.findViewById(R.id.dialogueBoxImage);
        TextView dialogueBoxTitle = dialog.findViewById(R.id.dialogueBoxTitle);
        TextView dialogueBoxValue = dialog.findViewById(R.id.dialogueBoxValue);
        TextView dialogueBoxTimeValue = dialog.findViewById(R.id.dialogueBoxTimeValue);
        TextView dialogueBoxInitialSpeedTitle = dialog.findViewById(R.id.timelineDialogueBoxInitialText);
        TextView dialogueBoxFinalSpeedTitle = dialog.findViewById(R.id.timelineDialogueBoxFinalText);
        TextView dialogueBoxInitialSpeedValue = dialog.findViewById(R.id.timelineDialogueBoxInitialValue);
        TextView dialogueBoxFinalSpeedValue = dialog.findViewById(R.id.timelineDialogueBoxFinalValue);
        TextView reverseGeoLocationView = dialog.findViewById(R.id.reverseGeoLocation);

        dialogueBoxTimeValue.setText(DateFormatHelper.getDateFromDatalogger(item.date));

        // A type with no case keeps the layout's default image and texts, and the map uses the lat
        // and lon left by the previous dialog.
        switch (item.eventType) {
            case 18:
                DTCEvent dtcEvent = (DTCEvent) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dtc));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("DTC");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = dtcEvent.udpMessageHeader.latitude;
                lon = dtcEvent.udpMessageHeader.longitude;
                break;
            case 1:
                GPSEvent gpsEvent = (GPSEvent) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.gps));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("GPS");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = gpsEvent.udpMessageHeader.latitude;
                lon = gpsEvent.udpMessageHeader.longitude;
                break;
            case 4:
                HardBrakingData hardBrakingData = (HardBrakingData) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hard_brake_png));
                // The text reads the max-decel label, two spaces, the maxBraking value, a space
                // and the unit string.
                dialogueBoxValue.setText(getResources().getString(R.string.max_decel) + "  " + hardBrakingData.maxBraking + " " + getResources().getString(R.string.unit_mphs));
                dialogueBoxTitle.setText(getResources().getString(R.string.hard_brake));
                dialogueBoxInitialSpeedTitle.setText(getResources().getString(R.string.initial_speed));
                dialogueBoxInitialSpeedValue.setText(String.valueOf(hardBrakingData.initialSpeed));
                dialogueBoxFinalSpeedTitle.setText(getResources().getString(R.string.ending_speed));
                dialogueBoxFinalSpeedValue.setText(String.valueOf(hardBrakingData.finalSpeed));
                lat = hardBrakingData.udpMessageHeader.latitude;
                lon = hardBrakingData.udpMessageHeader.longitude;
                break;
            case 5:
                HardAccelerationData hardAccelerationData = (HardAccelerationData) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hard_accel_png));
                dialogueBoxValue.setText(getResources().getString(R.string.max_accel) + "  " + hardAccelerationData.maxAcceleration + " " + getResources().getString(R.string.unit_mphs));
                dialogueBoxTitle.setText(getResources().getString(R.string.hard_acceleration));
                dialogueBoxInitialSpeedTitle.setText(getResources().getString(R.string.initial_speed));
                dialogueBoxInitialSpeedValue.setText(String.valueOf(hardAccelerationData.initialSpeed));
                dialogueBoxFinalSpeedTitle.setText(getResources().getString(R.string.ending_speed));
                dialogueBoxFinalSpeedValue.setText(String.valueOf(hardAccelerationData.finalSpeed));
                lat = hardAccelerationData.udpMessageHeader.latitude;
                lon = hardAccelerationData.udpMessageHeader.longitude;
                break;
            case 34:
                TPMSEvent tpmsEvent = (TPMSEvent) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.modal_tpms));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("TPMS");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = tpmsEvent.udpMessageHeader.latitude;
                lon = tpmsEvent.udpMessageHeader.longitude;
                break;
            case 33:
                BatteryMetrics batteryMetrics = (BatteryMetrics) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.battery_png));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("Battery Metrics");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = batteryMetrics.udpMessageHeader.latitude;
                lon = batteryMetrics.udpMessageHeader.longitude;
                break;
            case 14:
                Connect_DisconnectEvent connect_disconnectEvent = (Connect_DisconnectEvent) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.connect_disconnect_png));
                dialogueBoxValue.setVisibility(View.GONE);
                // Sub-types 0 to 6 each get a title; any other value leaves the title from the
                // layout.
                switch (connect_disconnectEvent.eventType) {
                    case 0:
                        dialogueBoxTitle.setText("Connect");
                        break;
                    case 1:
                        dialogueBoxTitle.setText("Disconnect");
                        break;
                    case 2:
                        dialogueBoxTitle.setText("Firmware Update");
                        break;
                    case 3:
                        dialogueBoxTitle.setText("External Reset");
                        break;
                    case 4:
                        dialogueBoxTitle.setText("Watchdog Reset");
                        break;
                    case 5:
                        dialogueBoxTitle.setText("Brownout Reset");
                        break;
                    case 6:
                        dialogueBoxTitle.setText("Software Reset");
                        break;
                }
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = connect_disconnectEvent.udpMessageHeader.latitude;
                lon = connect_disconnectEvent.udpMessageHeader.longitude;

                break;
            case 43:
                ImpactEvent impactEvent = (ImpactEvent) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cornering_png));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("Cornering");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = impactEvent.udpMessageHeader.latitude;
                lon = impactEvent.udpMessageHeader.longitude;
                break;
            case 15:
                HealthEvent healthEvent = (HealthEvent) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.device_health_png));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("Device Health");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = healthEvent.udpMessageHeader.latitude;
                lon = healthEvent.udpMessageHeader.longitude;
                break;
            case 50:
                MILEvent milEvent = (MILEvent) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mil_info_png));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("MIL Info");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = milEvent.udpMessageHeader.latitude;
                lon = milEvent.udpMessageHeader.longitude;
                break;
            case 8:
                TripStart tripStartEvent = (TripStart) item.eventValue;
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.trip_start_png));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("Trip Start");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = tripStartEvent.udpMessageHeader.latitude;
                lon = tripStartEvent.udpMessageHeader.longitude;
                break;
            case 9:
                TripEnd tripEndEvent = (TripEnd) item.eventValue;
                // Trip end reuses the trip-start drawable and differs only in its title.
                dialogueBoxImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.trip_start_png));
                dialogueBoxValue.setVisibility(View.GONE);
                dialogueBoxTitle.setText("Trip End");
                dialogueBoxInitialSpeedTitle.setVisibility(View.GONE);
                dialogueBoxInitialSpeedValue.setVisibility(View.GONE);
                dialogueBoxFinalSpeedTitle.setVisibility(View.GONE);
                dialogueBoxFinalSpeedValue.setVisibility(View.GONE);
                lat = tripEndEvent.udpMessageHeader.latitude;
                lon = tripEndEvent.udpMessageHeader.longitude;

                break;
        }
        // Initializes the Maps library before the MapView in the dialog is created and resumed.
        MapsInitializer.initialize(getActivity());
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());

        MapView mapView = dialog.findViewById(R.id.timelineMap);

        // The MapView is inside a dialog rather than a fragment layout, so its lifecycle calls are
        // forwarded here by hand, with onCreate taking the dialog's saved state.
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();
        // The reverse lookup may go to the network, so it runs off the main thread and asks for
        // at most one address. The address row and the map's marker are set once it answers, on
        // the main thread through the map's view; when no address is found, or the lookup fails,
        // the row is hidden and the marker falls back to "Location".
        new Thread(() -> {
            List<Address> addresses = null;
            try {
                // An IOException is only logged, leaving addresses null, which the branch below
                // treats like an empty result.
                addresses = geocoder.getFromLocation(lat, lon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            List<Address> found = addresses;
            mapView.post(() -> {
                String adr = null;
                if (found != null && found.size() > 0) {
                    reverseGeoLocationView.setVisibility(View.VISIBLE);
                    adr = found.get(0).getAddressLine(0);
                    reverseGeoLocationView.setText(found.get(0).getAddressLine(0));
                } else {
                    reverseGeoLocationView.setVisibility(View.GONE);
                }
                String finalAdr = adr;
                // The marker title falls back to "Location" when no address line was found.
                mapView.getMapAsync(googleMap -> {
                    mMap = googleMap;
                    LatLng point1 = new LatLng(lat, lon);
                    MarkerOptions marker = new MarkerOptions()
                            .alpha(0.7f)
                            .position(point1)
                            .title(null == finalAdr ? "Location" : finalAdr);


                    mMap.addMarker(marker);
                    // Centers on the point at zoom level 15, whether or not an address was found.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point1, 15));
                    // Both coordinates being exactly zero triggers a long toast from a string
                    // resource; the marker and camera move still happen.
                    if (lat == 0 && lon == 0) {
                        Toast.makeText(getContext(), R.string.make_ocean_joke, Toast.LENGTH_LONG).show();
                    }
                });
            });
        }).start();
        // The dialog is shown right away while the lookup thread may still be running; the address
        // row and marker appear when it posts back.
        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

    }

    /**
     * Sets the static flag first so the event handlers switch feeds at once. It then builds a
     * fresh adapter on the full event list, shows or hides the three UDP containers with their
     * lines, recounts every badge, and reselects all events.
     */
    public void toggleTimeline(boolean isUDP) {
        SmartConnectApp.isUDPTimeline = isUDP;

        realtimeAdvancedEventsAdapter = new AdvancedEventsAdapter(getContext(), dataTransferInfoFacade.getEventItems(), this);
        eventsListView.setAdapter(realtimeAdvancedEventsAdapter);

        if (isUDP) {
            gpsContainer.setVisibility(View.VISIBLE);
            tpmsContainer.setVisibility(View.VISIBLE);
            dtcContainer.setVisibility(View.VISIBLE);
            gpsLine.setVisibility(View.VISIBLE);
            dtcLine.setVisibility(View.VISIBLE);
            tpmsLine.setVisibility(View.VISIBLE);
        } else {
            gpsContainer.setVisibility(View.GONE);
            tpmsContainer.setVisibility(View.GONE);
            dtcContainer.setVisibility(View.GONE);
            gpsLine.setVisibility(View.GONE);
            dtcLine.setVisibility(View.GONE);
            tpmsLine.setVisibility(View.GONE);
        }
        // Must run after the new adapter is attached, because it scrolls and redraws through
        // eventsListView and realtimeAdvancedEventsAdapter.
        updateBadgeCount(true);
        // callOnClick runs the all-events listener, so this container is highlighted, other
        // highlights are cleared, and the list scrolls to the newest event.
        allEventsContainer.callOnClick();
    }

    /**
     * Highlights the given view, redraws the adapter, then scrolls to its last position and shows
     * that item's date in the header. Example: with 7 items it scrolls to position 6 and reads
     * adapter.get(6).date. On an empty list it only highlights and redraws.
     */
    public void updateEventSelection(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.dashed_line));
        realtimeAdvancedEventsAdapter.notifyDataSetChanged();
        if (eventsListView.getAdapter().getItemCount() > 0) {
            //scroll to latest item
            eventsListView.smoothScrollToPosition(eventsListView.getAdapter().getItemCount() - 1);
            try {
                // The header reads the item the scroll targets, the newest one.
                dateTextView.setText(DateFormatHelper.getDateHeaderForTimeLine(realtimeAdvancedEventsAdapter.get(eventsListView.getAdapter().getItemCount() - 1).date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
