/*
 * Gives a console for sending raw text to the connected data logger and showing its replies. The
 * typed command is queued as bytes through WriteQueueService and echoed with a Tx prefix.
 * DataTransferredEvent posts arriving on EventBus append Rx lines and scroll to the bottom.
 * Disconnect events dim the Bluetooth indicator and show a toast, and the menu dims the indicator
 * icon whenever the status is not 6.
 */
package com.cydelia.smartconnect.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.DataTransferredEvent;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.service.WriteQueueService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomPIDsActivity extends AppCompatActivity {
    public TextView outputTv;
    public ScrollView scrollView;
    public EditText customCommand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pids);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.appBarTitle);
        toolbarTitle.setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", this));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        outputTv = (TextView) findViewById(R.id.chatOutputTextView);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Registered in onCreate and unregistered in onDestroy before super, so events arrive only
        // while this activity exists.
        EventBus.getDefault().register(this);

        customCommand = (EditText) findViewById(R.id.customCommand);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void enterLeftBrace(View view) {
        // Inserts at the end of the selection. When text is selected, the bracket goes after it
        // instead of replacing it.
        customCommand.getText().insert(customCommand.getSelectionEnd(), "[");
    }

    public void enterRightBrace(View view) {
        customCommand.getText().insert(customCommand.getSelectionEnd(), "]");
    }

    /**
     * Sends the text exactly as typed, encoded by getBytes with the platform default charset. Only
     * an empty string is refused, so whitespace-only input is still sent.
     */
    public void sendCustomRequest(View view) throws Exception {
        String customInput = customCommand.getText().toString();
        if(customInput.equals("")){
            Toast.makeText(this, "please enter the data that you would like to send", Toast.LENGTH_SHORT).show();
        } else {
            WriteQueueService.getInstance().processMessage(customInput.getBytes());
            String message = "Tx:" + customInput + "\n";
            // Sent lines are preceded by a blank line and received lines are not, which visually
            // groups each request with the replies that follow it.
            outputTv.append("\n\n" + message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
        if(event.connectionStatus == DataLoggerInterface.STATE_DISCONNECTED){
            findViewById(R.id.bluetoothConnectionStatusIndicator).setAlpha(0.5f);
            invalidateOptionsMenu();
            Toast.makeText(this, "Disconnected from datalogger", Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataTransferredEvent(DataTransferredEvent event) {
        // The reply bytes are decoded with the platform default charset.
        String incomingMessage = "Rx:" + new String(event.messageBytes) + "\n";
        outputTv.append(incomingMessage);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_overflow_menu, menu);
        if(!(DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_CONNECTED)){
            // An alpha of 127 out of 255 is about half opacity, matching the 0.5 alpha that the
            // disconnect handler sets on the same indicator.
            menu.findItem(R.id.bluetoothConnectionStatusIndicator).getIcon().mutate().setAlpha(127);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Empties the on-screen transcript of Tx and Rx lines.
     */
    public void clearOutput(View view) {
        outputTv.setText("");
    }
}
