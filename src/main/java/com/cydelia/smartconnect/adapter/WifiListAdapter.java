/*
 * Shows a list of strings, one name per row, with a delete button on each that hands that row's
 * string to WifiAdapterInterface.onWifiDeletePressed. The adapter holds the caller's list itself,
 * so changes the caller makes to it show once notifyDataSetChanged is called.
 */
package com.cydelia.smartconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.WifiAdapterInterface;

import java.util.ArrayList;

/**
 * adapter for wifi list
 *
 */
public class WifiListAdapter extends BaseAdapter {
    public WifiAdapterInterface wifiAdapterInterface;
    public Context context;
    public ArrayList<String> wifi = new ArrayList<>();

    public WifiListAdapter(Context context, ArrayList<String> wifi, WifiAdapterInterface wifiAdapterInterface) {
        this.wifiAdapterInterface = wifiAdapterInterface;
        this.context = context;
        // The initial empty list is replaced by the caller's list reference; no copy is made.
        this.wifi = wifi;
    }


    @Override
    public int getCount() {
        return wifi.size();
    }


    @Override
    public Object getItem(int position) {
        return wifi.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row gets its text and delete listener rebound below, so the listener
            // always refers to the position the row now shows.
            convertView = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, null);
        }

        TextView wifiNameTxt = (TextView) convertView.findViewById(R.id.wifiName);
        wifiNameTxt.setTypeface(FontCache.get("fonts/OpenSans-SemiBold.ttf", context));
        wifiNameTxt.setText(wifi.get(position));
        ImageView deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The string is read at click time, so it is whatever the list holds at that
                // position when the button is pressed.
                wifiAdapterInterface.onWifiDeletePressed(wifi.get(position));
            }
        });

        return convertView;
    }

}
