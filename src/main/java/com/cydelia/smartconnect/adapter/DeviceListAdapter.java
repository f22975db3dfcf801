/*
 * Backs a list view of scanned data loggers. Count and items come straight from the shared devices
 * list, and getView fills one row per logger with its name in the OpenSans semibold font. A row
 * view handed back by the list is reused, so only a missing one is inflated.
 */
package com.cydelia.smartconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.model.DataLogger;
import com.cydelia.smartconnect.util.FontCache;

import java.util.ArrayList;

/**
 * adapter for the list of scanned data loggers
 *
 */
public class DeviceListAdapter extends BaseAdapter {
    public Context context;
    /**
     * The empty default is replaced by whatever list the constructor receives.
     */
    public ArrayList<DataLogger> devices = new ArrayList<>();

    /**
     * Keeps the caller's list without copying it, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    public DeviceListAdapter(Context context, ArrayList<DataLogger> devices) {
        this.context = context;
        this.devices = devices;
    }


    @Override
    public int getCount() {
        return devices.size();
    }


    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Ids are the row positions, so a logger's id shifts when items before it are added or
        // removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the row root's layout parameters are not resolved
            // against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, null);
        }

        TextView deviceNameTxt = (TextView) convertView.findViewById(R.id.deviceName);
        // The typeface is set on every bind, so reused rows also get it.
        deviceNameTxt.setTypeface(FontCache.get("fonts/OpenSans-SemiBold.ttf", context));
        deviceNameTxt.setText(devices.get(position).getName());

        return convertView;
    }

}
