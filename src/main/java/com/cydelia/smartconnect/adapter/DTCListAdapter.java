/*
 * Adapts the DTC entries held in one MilStatusAndDTC object for an AdapterView, one row per entry.
 * Each row shows the entry's code, its description and a numbered list of its failed components.
 * Row views are reused when the framework passes one back and inflated otherwise.
 */
package com.cydelia.smartconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnectsdk.datalogger.model.MilStatusAndDTC;

public class DTCListAdapter extends BaseAdapter {

    public Context context;
    public MilStatusAndDTC milStatusAndDTC;

    public DTCListAdapter(Context context, MilStatusAndDTC milStatusAndDTC) {
        this.context = context;
        this.milStatusAndDTC = milStatusAndDTC;
    }

    @Override
    public int getCount() {
        // The count is read from the object's list on each call, so the rows follow that list's
        // current size.
        return milStatusAndDTC.dtcInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return milStatusAndDTC.dtcInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // convertView is a row the framework hands back for reuse. A new one is inflated only when
        // there is none.
        if (view == null) {
            view = inflateLayout();
        }
        TextView tvDtcCode = view.findViewById(R.id.dtcCode);
        tvDtcCode.setText(milStatusAndDTC.dtcInfoList.get(position).dtcCode);

        TextView tvDtcDescription = view.findViewById(R.id.dtcDescription);
        tvDtcDescription.setText(milStatusAndDTC.dtcInfoList.get(position).description);

        TextView tvfailedComponentsList = view.findViewById(R.id.failedComponentsList);
        // Builds one numbered line per failed component, starting at 1. For example, components A
        // and B give "1. A\n2. B\n", and an empty list sets empty text.
        String components = "";
        for (int counter = 0; counter < milStatusAndDTC.dtcInfoList.get(position).failedComponents.size(); counter++) {
            components = components + (counter + 1) + ". " + milStatusAndDTC.dtcInfoList.get(position).failedComponents.get(counter) + "\n";
        }
        tvfailedComponentsList.setText(components);
        return view;
    }


    private View inflateLayout() {

        // Inflated with no parent, so it is not attached to any view group.
        return LayoutInflater.from(context).inflate(R.layout.dtc_list_item, null);
    }
}
