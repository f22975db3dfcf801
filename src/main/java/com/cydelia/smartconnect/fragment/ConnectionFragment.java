/*
 * Shows whether the data logger is connected, plus four byte counters, and keeps them current from
 * EventBus events. onAttach reads the connected DataLogger from the arguments and fetches the
 * shared DataLoggerInterface. onCreateView subscribes to the bus; onViewCreated binds the views,
 * fills the counters from DataTransferInfoFacade and, based on the static dataloggerConnected
 * flag, draws either the connected or the dropped state. A ConnectionStatusChangeEvent flips that
 * flag and redraws, and a DataTransferredEvent refreshes only the counter its type belongs to.
 * onDestroyView unsubscribes, so events are handled only while the view exists.
 */
package com.cydelia.smartconnect.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.activity.MainActivity;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.DataTransferredEvent;
import com.cydelia.smartconnect.manager.DataTransferInfoFacade;
import com.cydelia.smartconnect.model.DataLogger;
import com.cydelia.smartconnect.util.AlertDialogUtil;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.HeartBeat;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import hugo.weaving.DebugLog;

import java.text.DecimalFormat;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/***********************************************************************************************************************
 * File Description
 **********************************************************************************************************************/

/**
  <br>
  <b> This file is used to show connection status of datalogger, user can scan for datalogger, and viewable data received and sent on interface. </b>
  <br>
  <p>
*/

// ConnectionFragment
public class ConnectionFragment extends BaseFragment {

	/***********************************************************************************************************************
	 * Constants
	 **********************************************************************************************************************/
	public static final String TAG = ConnectionFragment.class.getSimpleName();

	/***********************************************************************************************************************
	 * Global Data
	 **********************************************************************************************************************/
	@Inject
	public DataTransferInfoFacade dataTransferInfoFacade; //common variable
	/**
	 * Static, so every instance shares it and it keeps its value after the fragment is destroyed;
	 * onAttach sets it true when arguments exist, status events and the Disconnect button change
	 * it, and onViewCreated reads it to pick the first screen.
	 */
	public static boolean dataloggerConnected=false;
	/**
	 * mainText shows the device and connection message; subText shows the rescan hint only in the
	 * dropped state.
	 */
	public TextView mainText, subText;
	public Button scanButton;
	/**
	 * Plays AnimatedLines.json in the dropped state and lines.json in the connected state.
	 */
	public LottieAnimationView lottieAnimationView;
	/**
	 * Shows connection_failed_no_cloud when dropped; when connected it shows connect_to_phone or
	 * picologger_connecting, depending on isBleap.
	 */
	public ImageView connectionStatusStaticImageView;
	/**
	 * connectedCardView holds the data logger counters and is visible in both states;
	 * connectedCardView2 holds the cloud counters and is hidden whenever isBleap is true.
	 */
	public CardView connectedCardView, connectedCardView2;
	/**
	 * Obtained from the application in onAttach; both button handlers call disconnect on it.
	 */
	public DataLoggerInterface dataLoggerInterface;
	/**
	 * Copied in onAttach from the static DataLoggerInterface.isBleap, and only when arguments
	 * exist.
	 */
	public boolean isBleap;
	/**
	 * Read from the arguments; its name is used in the connected text and in the "Disconnected
	 * from" text.
	 */
	public DataLogger connectedDevice;
	/**
	 * Makes connectionDropped send at most one heartbeat until onAttach, when it runs with
	 * arguments, resets this flag to false.
	 */
	public boolean disconnectHeartBeatSent;
	/**
	 * Set true only by the Disconnect button; it chooses "Disconnected from <name>" over "Lost
	 * Connection", suppresses the drop dialog and is passed to the heartbeat.
	 */
	public boolean didIDisconnect;
	/**
	 * Limits the lost-connection dialog to one per fragment instance; onAttach does not reset this
	 * flag, unlike the other connection flags.
	 */
	public boolean connectionDropAlerted=false;
	/**
	 * The tickers come in value/unit pairs: the cloud pairs live in connectedCardView2 and the
	 * data logger pairs in connectedCardView.
	 */
	public TickerView dataReceivedCloudValueView;
	public TickerView dataReceivedCloudUnitView;
	public TickerView dataReceivedDataLoggerValueView;
	public TickerView dataReceivedDataLoggerUnitView;
	public TickerView dataSentCloudValueView;
	public TickerView dataSentCloudUnitView;
	public TickerView dataSentDataLoggerValueView;
	public TickerView dataSentDataLoggerUnitView;

	/***********************************************************************************************************************
	Function name	: ConnectionFragment
	Purpose			: Constructor
	Parameters		: Void
	Returns			: Void
	**********************************************************************************************************************/
	@DebugLog
	public ConnectionFragment() {
		// Required empty public constructor
	}

	/***********************************************************************************************************************
	Function name	: onAttach
	Purpose			: get access to application component on which Inject is called
	Parameters		: (Context context)
	Returns			: void
	**********************************************************************************************************************/
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		((SmartConnectApp)getActivity().getApplication()).getAppComponent().inject(this);
		// Without arguments, the connection fields below keep their earlier values, including the
		// static dataloggerConnected.
		Bundle bundle=getArguments();
		if (bundle!=null) {
			// The DataLogger parcelable is stored under the INTENT_EXTRA_DATALOGGER_SERIAL_NUMBER
			// key.
			connectedDevice=bundle.getParcelable(SmartConnectKeyConstants.INTENT_EXTRA_DATALOGGER_SERIAL_NUMBER);
			// With arguments present, the state is reset to freshly connected: not disconnected by
			// the user, and no disconnect heartbeat sent yet.
			didIDisconnect =false;
			dataloggerConnected=true;
			disconnectHeartBeatSent=false;
			isBleap=DataLoggerInterface.isBleap;
		}

		// Each exception is only printed, and dataLoggerInterface then keeps whatever value it had
		// before.
		try {
			dataLoggerInterface=((SmartConnectApp)getActivity().getApplication()).getDataLoggerInterface();
		} catch (BleNotSupportedException e) {
			e.printStackTrace();
		} catch (SdkNotAuthenticatedException e) {
			e.printStackTrace();
		}
	}

	/***********************************************************************************************************************
	Function name	: onCreate
	Purpose			: Called when the fragment is initially created
	Parameters		: (@Nullable Bundle savedInstanceState)
	Returns			: void
	**********************************************************************************************************************/
    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Makes the host activity include this fragment when it builds the options menu.
		setHasOptionsMenu(true);
    }

	/***********************************************************************************************************************
	Function name	: onCreateView
	Purpose			: creates and returns the view hierarchy associated with the fragment
	Parameters		: (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	Returns			: View
	**********************************************************************************************************************/
	@DebugLog
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		registerEventBus();
		// The EventBus subscription added just above lasts until unregisterEventBus in
		// onDestroyView, so it covers the same span as the view.
		return inflater.inflate(R.layout.fragment_connection, container, false);
	}

	/***********************************************************************************************************************
	Function name	: onViewCreated
	Purpose			: called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned,
					: but before any saved state has been restored in to the view
	Parameters		: (View view, Bundle savedInstanceState)
	Returns			: synchronized void
	**********************************************************************************************************************/
	@DebugLog
	@Override
	public synchronized void onViewCreated(View view, Bundle savedInstanceState) {
		// Synchronized on the fragment instance; the views bound here are the ones every event
		// handler below updates.
		super.onViewCreated(view, savedInstanceState);
		// Used only for the FontCache typeface lookups that follow.
		final Context context = getContext();

		connectedCardView=(CardView)view.findViewById(R.id.connectedCardView);
		connectedCardView2=(CardView)view.findViewById(R.id.connectedCardView2);
		// The data logger tickers are looked up inside the first card; the cloud tickers, whose
		// ids end in 2, are looked up inside the second.
		dataReceivedDataLoggerValueView=(TickerView)connectedCardView.findViewById(R.id.valueDataReceived);
		dataReceivedDataLoggerValueView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		dataSentDataLoggerValueView=(TickerView)connectedCardView.findViewById(R.id.valueDataSent);
		dataSentDataLoggerValueView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		dataReceivedDataLoggerUnitView=(TickerView)connectedCardView.findViewById(R.id.unitDataReceived);
		dataReceivedDataLoggerUnitView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		dataSentDataLoggerUnitView=(TickerView)connectedCardView.findViewById(R.id.unitDataSent);
		dataSentDataLoggerUnitView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		dataReceivedCloudValueView=(TickerView)connectedCardView2.findViewById(R.id.valueDataReceived2);
		dataReceivedCloudValueView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		dataSentCloudValueView=(TickerView)connectedCardView2.findViewById(R.id.valueDataSent2);
		dataSentCloudValueView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		dataReceivedCloudUnitView=(TickerView)connectedCardView2.findViewById(R.id.unitDataReceived2);
		dataReceivedCloudUnitView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		dataSentCloudUnitView=(TickerView)connectedCardView2.findViewById(R.id.unitDataSent2);
		dataSentCloudUnitView.setTypeface(FontCache.get("fonts/OpenSans-Bold.ttf",context));
		// Value tickers get the currency character list and a 150 ms animation, which lets them
		// roll through formatted numbers such as 1.23.
		dataReceivedCloudValueView.setCharacterList(TickerUtils.getDefaultListForUSCurrency());
		dataReceivedCloudValueView.setAnimationDuration(150);
		dataSentCloudValueView.setCharacterList(TickerUtils.getDefaultListForUSCurrency());
		dataSentCloudValueView.setAnimationDuration(150);
		// Unit tickers get only the default number list, and no animation duration is set here.
		dataReceivedCloudUnitView.setCharacterList(TickerUtils.getDefaultNumberList());
		dataSentCloudUnitView.setCharacterList(TickerUtils.getDefaultNumberList());
		dataReceivedDataLoggerValueView.setCharacterList(TickerUtils.getDefaultListForUSCurrency());
		dataReceivedDataLoggerValueView.setAnimationDuration(150);
		dataSentDataLoggerValueView.setCharacterList(TickerUtils.getDefaultListForUSCurrency());
		dataSentDataLoggerValueView.setAnimationDuration(150);
		dataReceivedDataLoggerUnitView.setCharacterList(TickerUtils.getDefaultNumberList());
		dataSentDataLoggerUnitView.setCharacterList(TickerUtils.getDefaultNumberList());
		// Each cloud counter sums two type codes (received is 6 plus 4, sent is 5 plus 3),
		// matching the grouping in onDataTransferredEvent; the data logger counters use types 1
		// and 2 alone.
		refreshDataCounterView((dataTransferInfoFacade.getDataCount(6)+dataTransferInfoFacade.getDataCount(4)),dataReceivedCloudValueView,dataReceivedCloudUnitView);
		refreshDataCounterView((dataTransferInfoFacade.getDataCount(5)+dataTransferInfoFacade.getDataCount(3)),dataSentCloudValueView,dataSentCloudUnitView);
		refreshDataCounterView(dataTransferInfoFacade.getDataCount(1),dataReceivedDataLoggerValueView,dataReceivedDataLoggerUnitView);
		refreshDataCounterView(dataTransferInfoFacade.getDataCount(2),dataSentDataLoggerValueView,dataSentDataLoggerUnitView);


		mainText = (TextView)view.findViewById(R.id.mainText);
		mainText.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf",context));
		subText = (TextView)view.findViewById(R.id.subText);
		subText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf",context));
		scanButton = (Button)view.findViewById(R.id.scanButton);
		scanButton.setTypeface(FontCache.get("fonts/OpenSans-SemiBold.ttf",context));
		connectionStatusStaticImageView = (ImageView)view.findViewById(R.id.connectionStatusStaticImage);
		lottieAnimationView = (LottieAnimationView) view.findViewById(R.id.animation_view);

		// The static flag decides the first screen; because onAttach sets it true whenever
		// arguments exist, only an attach without arguments can open in the dropped state.
		if (dataloggerConnected){
			connectionEstablished();
		}
		else {
			connectionDropped();
		}

	}

	/***********************************************************************************************************************
	Function name	: onDestroyView
	Purpose			: called when the view previously created by onCreateView(LayoutInflater, ViewGroup, Bundle) has been detached from the fragment
	Parameters		: void
	Returns			: void
	**********************************************************************************************************************/
	@DebugLog
	@Override
	public void onDestroyView() {
		// Unsubscribes before super tears down the view, so no MAIN-thread handler runs after that
		// point.
		unregisterEventBus();
		super.onDestroyView();
	}

	/***********************************************************************************************************************
	Function name	: onDataTransferredEvent
	Purpose			: To update the ticker views according to the type of data transfer.
	Parameters		: (DataTransferredEvent event)
	Returns			: void
	**********************************************************************************************************************/
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDataTransferredEvent(DataTransferredEvent event) {
		// Recomputes only the affected counter from the facade totals and never reads
		// messageBytes; any type outside 1 to 6 changes nothing.
		switch(event.type){
			case 1: // Data Received
				refreshDataCounterView(dataTransferInfoFacade.getDataCount(1),dataReceivedDataLoggerValueView,dataReceivedDataLoggerUnitView);
				break;
			case 2: // Data Sent
				refreshDataCounterView(dataTransferInfoFacade.getDataCount(2),dataSentDataLoggerValueView,dataSentDataLoggerUnitView);
				break;
			case 3: // Cloud Data Sent
			// Types 3 and 5 refresh the same summed cloud-sent total, so an event of either type
			// shows the combined figure.
			case 5:
				refreshDataCounterView((dataTransferInfoFacade.getDataCount(5)+dataTransferInfoFacade.getDataCount(3)),dataSentCloudValueView,dataSentCloudUnitView);
				break;
			case 4: // Cloud Data Received
			// Types 4 and 6 likewise share the summed cloud-received total.
			case 6:
				refreshDataCounterView((dataTransferInfoFacade.getDataCount(6)+dataTransferInfoFacade.getDataCount(4)),dataReceivedCloudValueView,dataReceivedCloudUnitView);
				break;
		}
	}
	/***********************************************************************************************************************
    Function name   : onConnectionStatusChangeEvent
    Purpose         : updates the UI based on the connection status of datalogger
    Parameters      : (ConnectionStatusChangeEvent connectStatusChangeEvent)
    Returns         : void

    **********************************************************************************************************************/
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent connectStatusChangeEvent) {
		// Only STATE_DISCONNECTED and STATE_CONNECTED change the screen; any other status value is
		// ignored, and the flag is set before the redraw.
		switch (connectStatusChangeEvent.connectionStatus) {
			case DataLoggerInterface.STATE_DISCONNECTED:
				dataloggerConnected=false;
				connectionDropped();
				break;
			case DataLoggerInterface.STATE_CONNECTED:
				dataloggerConnected=true;
				connectionEstablished();
				break;
		}
	}

	/**
	 * Draws the dropped state and runs its one-time side effects; it is called from onViewCreated,
	 * from status events and from the Disconnect button, so the dialog and heartbeat flags keep
	 * repeated calls from repeating them.
	 */
	public void connectionDropped() {

		lottieAnimationView.setAnimation("AnimatedLines.json");
		lottieAnimationView.playAnimation();
		// For example, after the user disconnects from a device named X, the text reads
		// "Disconnected from X"; a drop the user did not cause shows "Lost Connection".
		if (didIDisconnect){
			mainText.setText(new StringBuilder("Disconnected from ").append(connectedDevice.getName()).toString());
		}
		else {
			mainText.setText("Lost Connection");
		}
		subText.setText("Press connect to rescan");
		// Both branches show the data logger card; isBleap only decides whether the cloud card is
		// hidden.
		if (isBleap){
			connectedCardView.setVisibility(View.VISIBLE);
			connectedCardView2.setVisibility(View.GONE);
		}
		else {
			connectedCardView.setVisibility(View.VISIBLE);
			connectedCardView2.setVisibility(View.VISIBLE);
		}
		subText.setVisibility(View.VISIBLE);
		scanButton.setText("Connect");
		scanButton.setBackground(ResourcesCompat.getDrawable(getResources(),
				R.drawable.green_button,null));
		// Replaces the connected image; this state never changes the lottie view's visibility,
		// only its animation.
		connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connection_failed_no_cloud,null));
		// Connect does not reconnect in place: it calls disconnect and then starts MainActivity
		// with CLEAR_TASK and NEW_TASK, which clears the existing task before the activity starts.
		scanButton.setOnClickListener(view -> {
			dataLoggerInterface.disconnect();
			startActivity(new Intent(getContext(), MainActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		});
		scanButton.setVisibility(View.VISIBLE);
		// The dialog appears only for a drop the user did not cause, and at most once per
		// instance.
		if (!didIDisconnect) {
			if (!connectionDropAlerted) {
				AlertDialogUtil.connectionDroppedDialog(getContext());
				connectionDropAlerted=true;
			}
		}
		// Passes didIDisconnect to HeartBeat; the flag prevents a second send, for example when
		// the Disconnect button and a later STATE_DISCONNECTED event both call this method.
		if (!disconnectHeartBeatSent){
			new HeartBeat(getContext()).sendHeartbeatMessage(didIDisconnect);
			disconnectHeartBeatSent=true;
		}
	}

	/**
	 * Draws the connected state: the device name text, a red Disconnect button, and an image and
	 * cloud card chosen by isBleap.
	 */
	public void connectionEstablished() {
		connectedCardView.setVisibility(View.VISIBLE);
		// Because subText is set INVISIBLE a few lines later, it ends up hidden but still takes up
		// layout space, unlike GONE.
		subText.setVisibility(View.VISIBLE);
		lottieAnimationView.setAnimation("lines.json");
		lottieAnimationView.playAnimation();
		subText.setVisibility(View.INVISIBLE);
		if(isBleap){
			connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
					R.drawable.connect_to_phone,null));
			connectedCardView2.setVisibility(View.GONE);
		}
		else {
			connectionStatusStaticImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
					R.drawable.picologger_connecting,null));
			connectedCardView2.setVisibility(View.VISIBLE);
		}
		// For example, a device named X produces "X IS CONNECTED".
		mainText.setText(connectedDevice.getName()+" IS CONNECTED");
		scanButton.setBackground(ResourcesCompat.getDrawable(getResources(),
				R.drawable.red_button,null));
		scanButton.setText("Disconnect");
		// Updates the screen directly instead of waiting for a status event; didIDisconnect is set
		// before connectionDropped runs, so the text names the device and no drop dialog appears.
		scanButton.setOnClickListener(view -> {
			dataLoggerInterface.disconnect();
			didIDisconnect = true;
			dataloggerConnected = false;
			connectionDropped();
			return;
		});
		scanButton.setVisibility(View.VISIBLE);
	}

	// Shows the transferred data count in the value and unit ticker views
	private void refreshDataCounterView(long dataCount, TickerView valueView, TickerView unitView) {
		// Units step by 1000, not 1024, and each level divides the byte count once more.
		long splitThreshold=1000;
		// Converting to double keeps the fractions produced by the divisions below.
		double dataCount1=dataCount;
		double ntb=(((dataCount1/splitThreshold)/splitThreshold)/splitThreshold)/splitThreshold; //to tera
		double ngb=((dataCount1/splitThreshold)/splitThreshold)/splitThreshold; //to giga
		double nmb=(dataCount1/splitThreshold)/splitThreshold; //to Mega
		double nkb=dataCount1/splitThreshold; //to KB
		String unit="",value="";
		DecimalFormat decimalFormat= new DecimalFormat("0.00");
		// The largest unit whose value is strictly above 1 wins: 1,234,567 bytes gives nmb of
		// about 1.23, so "1.23 MB"; exactly 1,000,000 gives nmb of 1.0 (not above 1), so it falls
		// through to "1000.00 KB".
		if(ntb>1) {
			value=decimalFormat.format(ntb);
			unit=" TB";
		}
		else if(ngb>1) {
			value=decimalFormat.format(ngb);
			unit=" GB";
		}
		else if(nmb>1){
			value=decimalFormat.format(nmb);
			unit=" MB";
		}
		else if(nkb>1){
			value=decimalFormat.format(nkb);
			unit=" KB";
		}
		else{
			// Counts up to 1000 are shown in bytes with two decimals, so 0 becomes "0.00 B" and
			// 512 becomes "512.00 B".
			value=decimalFormat.format(dataCount1);
			unit=" B";
		}
		// Passing true animates the change; each unit string begins with a space to separate it
		// from the value.
		valueView.setText(value,true);
		unitView.setText(unit,true);
	}
}
