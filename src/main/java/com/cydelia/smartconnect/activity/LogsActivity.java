/*
 * Shows the messages exchanged with the data logger in a scrolling list and lets the user clear
 * them or export them as a CSV file in the public Downloads folder. The list is backed by the
 * facade's log items through a LogListAdapter, and each data-transferred event refreshes the
 * adapter and scrolls to the end. Two floating buttons hide while the list scrolls and return when
 * it stops. The activity registers on the bus in onCreate and unregisters in onDestroy, and it
 * dims the connection icon when the logger is not connected.
 */
package com.cydelia.smartconnect.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.adapter.LogListAdapter;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.DataTransferredEvent;
import com.cydelia.smartconnect.manager.DataTransferInfoFacade;
import com.cydelia.smartconnect.model.LogItem;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogsActivity extends AppCompatActivity {

	@Inject
	public DataTransferInfoFacade dataTransferInfoFacade;

	public static final String TAG = LogsActivity.class.getCanonicalName();

	public LogListAdapter adapter;
	/**
	 * This starting empty list is replaced in onCreate by the facade's list before the adapter is
	 * built.
	 */
	public ArrayList<LogItem> logItems = new ArrayList<>();
	public RecyclerView listView;
	public FloatingActionButton fabDownload;
	public FloatingActionButton fabClear;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
		// 0: disconnected
		if(event.connectionStatus == DataLoggerInterface.STATE_DISCONNECTED) {
			findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(.5f);
			invalidateOptionsMenu();
			// Along with dimming the indicator and redrawing the menu, a short toast tells the
			// user about the disconnect.
			Toast.makeText(this, "Disconnected from datalogger", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);

		((SmartConnectApp) getApplication()).getAppComponent().inject(this);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		EventBus.getDefault().register(this);

		TextView appBarTitle = toolbar.findViewById(R.id.appBarTitle);
		appBarTitle.setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", this));


		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// This must run after injection, because the facade field is null until inject(this)
		// returns.
		logItems = dataTransferInfoFacade.getLogItems();
		adapter = new LogListAdapter(this, logItems);

		listView = findViewById(R.id.logger_list);
		fabDownload = findViewById(R.id.fab_download);
		fabClear = findViewById(R.id.fab_clear);

		listView.setAdapter(adapter);

		listView.setLayoutManager(new LinearLayoutManager(this));

		fabClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
				alertbox.setTitle("Clearing Log");
				alertbox.setMessage("Are you sure you want to clear the log?");
				alertbox.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The log is cleared only when the user confirms with Yes; No just
								// cancels the dialog.
								adapter.clear();
								dialog.dismiss();
							}
						});
				alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = alertbox.create();
				alert.show();
			}
		});


		fabDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				writeToFile();
			}
		});

		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// The buttons come back only once scrolling has fully stopped.
				if(newState == RecyclerView.SCROLL_STATE_IDLE){
					fabClear.show();
					fabDownload.show();
				}
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Any vertical movement, up or down, hides both buttons.
				if(dy != 0){
					fabClear.hide();
					fabDownload.hide();
				}
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDataTransferredEvent(DataTransferredEvent event) {
		adapter.notifyDataSetChanged();
		// getItemCount is one past the last index, and the list scrolls as far as it can toward
		// it, which ends at the newest entry.
		listView.smoothScrollToPosition(adapter.getItemCount());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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

	/**
	 * Exports every adapter item as one CSV row and then clears the log; an empty log only shows a
	 * toast, and any exception is logged and shown while the items are left in place.
	 */
	private void writeToFile() {
		if (adapter.isEmpty()) {
			Toast.makeText(this, "No Data to download", Toast.LENGTH_SHORT).show();
			return;
		}

		// "hh" is a 12-hour hour with no AM/PM marker, so 14:05:09 becomes "02_05_09" in the name.
		final String newFilename = new SimpleDateFormat("yy-MM-dd_hh_mm_ss", Locale.US).format(new Date()) + ".csv";
		final String filePathString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/MOGLI_LOGS/";

		try {
			File filePath = new File(filePathString);
			// mkdir creates only the last folder, so this relies on the public Downloads directory
			// already existing.
			if (!filePath.exists() && !filePath.mkdir()) {
				Log.e(TAG, "Failed to create Directory to download file");
				Toast.makeText(this, "Failed to create Directory to download file", Toast.LENGTH_SHORT).show();
				return;
			}

			File file = new File(filePathString + newFilename);
			// createNewFile returns false when the name is already taken; the export goes on to
			// the same path.
			if (!file.createNewFile()) {
				Log.e(TAG, "File Already exists, appending to the same file");
			}

			List<String[]> data = new ArrayList<>();
			FileOutputStream f = new FileOutputStream(file);

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(f);
			CSVWriter csvWriter = new CSVWriter(outputStreamWriter);

			for (int i = 0; i < adapter.getItemCount(); i++) {
				LogItem logItem = adapter.getItem(i);
				String type;
				// Known directions map to three-letter codes, and any other value is written as
				// its decimal number.
				switch (logItem.type) {
					case IDataLoggerCallback.DIRECTION_DATALOGGER_TO_MOBILE:
						type = "D2M";
						break;
					case IDataLoggerCallback.DIRECTION_MOBILE_TO_DATALOGGER:
						type = "M2D";
						break;
					case IDataLoggerCallback.DIRECTION_MOBILE_TO_TCP:
						type = "M2T";
						break;
					case IDataLoggerCallback.DIRECTION_TCP_TO_MOBILE:
						type = "T2M";
						break;
					case IDataLoggerCallback.DIRECTION_MOBILE_TO_UDP:
						type = "M2U";
						break;
					case IDataLoggerCallback.DIRECTION_UDP_TO_MOBILE:
						type = "U2M";
						break;
					default:
						type = logItem.type + "";
						break;
				}
				// Each row holds a 24-hour timestamp, the direction code, the raw bytes decoded
				// with the platform default charset, and their hex form.
				data.add(new String[] {
						new SimpleDateFormat("yy-MM-dd HH_mm_ss", Locale.US).format(logItem.timeInMilliSeconds),
						type,
						new String(logItem.messageBytes),
						MessageFormatter.getFormattedHexData(logItem.messageBytes)
				});
			}

			// The toast appears before the data is written, so a write error will follow it with a
			// second error toast.
			Toast.makeText(this, "A new file " + newFilename + " created under " + filePathString, Toast.LENGTH_LONG).show();
			csvWriter.writeAll(data);
			// The writers are closed from the outermost one in, which flushes buffered CSV text to
			// the file.
			csvWriter.close();
			outputStreamWriter.close();
			f.close();
			// The log is cleared only after every close succeeds; an exception skips this step and
			// keeps the items.
			adapter.clear();

		} catch (Exception e) {
			Log.e(TAG, "Unknown Error", e);
			Toast.makeText(this, "Unknown Error. Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		getMenuInflater().inflate(R.menu.settings_overflow_menu, menu);

		final int connectionStatus = DataLoggerInterface.getConnectionStatus();
		// 6: connected
		if (connectionStatus != DataLoggerInterface.STATE_CONNECTED) {
			// An alpha of 127 is about half of 255; mutate() keeps the change from reaching other
			// users of the same drawable.
			menu.findItem(R.id.bluetoothConnectionStatusIndicator).getIcon().mutate().setAlpha(127);
		}
		return true;
	}
}
