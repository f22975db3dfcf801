/*
 * Shows logged messages in a RecyclerView, one row per LogItem. Each row has a timestamp, a short
 * label for the item's numeric type, and the message bytes shown as text. Rows alternate between
 * white and grey backgrounds. The list is held by reference, and clear empties it in place before
 * refreshing the view.
 */
package com.cydelia.smartconnect.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.model.LogItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LogListAdapter extends RecyclerView.Adapter<LogListAdapter.LogViewHolder> {

    public List<LogItem> list;
    public Context context;

    public LogListAdapter(Context context, List<LogItem> list) {
        // Keeps the caller's list itself, so items the caller adds to it show up after a notify
        // call.
        this.list = list;
        this.context = context;
    }

    public void clear() {
        // Empties the shared list in place, which also empties the caller's list, then notifies so
        // the rows disappear.
        this.list.clear();
        notifyDataSetChanged();
    }

    public LogItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public boolean isEmpty() {
        // True only when the list has no items.
        return list.size() > 0 ? false : true;
    }

    @Override
    public void onBindViewHolder(LogListAdapter.LogViewHolder holder, int position) {
        LogItem item = list.get(position);
        // The HH pattern is a 24 hour clock, so morning and evening times differ.
        holder.timeStampTV.setText(new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US).format(item.timeInMilliSeconds));

        String type = "";
        // Known type codes map to fixed three-letter labels, and any other code is shown as its
        // number. For example, type 7 shows "7".
        switch (item.type) {
            case 3:
                type = "M2U";
                break;
            case 1:
                type = "D2M";
                break;
            case 4:
                type = "U2M";
                break;
            case 6:
                type = "T2M";
                break;
            case 5:
                type = "M2T";
                break;
            case 2:
                type = "M2D";
                break;
            default:
                type = item.type + "";
        }
        holder.messageSourceTV.setText(type);
        String msg = "";
        try {
            // The bytes are decoded with the platform default charset. If that throws, the
            // exception is ignored and the data column shows empty text.
            msg = new String(item.messageBytes);
        } catch (Exception ex) {
        }
        holder.messageDataTV.setText(msg);
        // Even positions get white and odd positions grey, so position 0 is white and 1 is grey.
        // The colour is set on every bind because a recycled view keeps its previous background.
        if (position % 2 == 0) {
            holder.rootView.setBackgroundColor(Color.WHITE);
        } else {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.log_grey));
        }

    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.row_item_log_list, parent, false);
        return new LogViewHolder(itemView);
    }

    /**
     * Finds the three text views once per inflated row. rootView is the whole row, so its
     * background can be recoloured.
     */
    public class LogViewHolder extends RecyclerView.ViewHolder {

        public TextView timeStampTV, messageSourceTV, messageDataTV;
        public View rootView;

        public LogViewHolder(View itemView) {
            super(itemView);
            timeStampTV = (TextView) itemView.findViewById(R.id.time_stamp);
            messageSourceTV = (TextView) itemView.findViewById(R.id.message_source);
            messageDataTV = (TextView) itemView.findViewById(R.id.message_data);
            rootView = itemView;
        }
    }
}
