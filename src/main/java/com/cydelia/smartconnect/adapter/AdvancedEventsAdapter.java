/*
 * Binds a list of advanced events to RecyclerView rows, each showing a formatted time and an icon
 * chosen by the event's numeric type. Tapping the icon passes that row's item to the owning
 * TimelineFragment, which shows the event dialog. The adapter keeps the caller's list by
 * reference, and updateEventList can swap it for another. Row count, lookups and binding all read
 * whichever list is current.
 */
package com.cydelia.smartconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.fragment.TimelineFragment;
import com.cydelia.smartconnect.model.AdvancedEventItem;
import com.cydelia.smartconnect.util.DateFormatHelper;

import java.text.ParseException;
import java.util.ArrayList;

public class AdvancedEventsAdapter extends RecyclerView.Adapter<AdvancedEventsAdapter.ViewHolder> {
    public Context context;
    public ArrayList<AdvancedEventItem> eventItemList;
    public TimelineFragment fragment;

    /**
     * Stores the caller's list itself rather than a copy, so changes the caller makes to it are
     * seen by getItemCount and onBindViewHolder.
     */
    public AdvancedEventsAdapter(Context context, @NonNull ArrayList<AdvancedEventItem> eventItemList, TimelineFragment fragment) {
        this.eventItemList = eventItemList;
        this.context = context;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving it to the RecyclerView to add the row.
        View singleCardView = LayoutInflater.from(context).inflate(R.layout.list_item_advanced_events,
                parent, false);

        return new ViewHolder(singleCardView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click lambda below captures this item, so each bound row opens the event it
        // currently shows.
        final AdvancedEventItem item = eventItemList.get(position);

        //set date
        try {
            // If the date can't be parsed, the stack trace is printed and the time text is left as
            // it was.
            holder.timeTextView.setText(DateFormatHelper.getDateForListView(item.date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //set icon according to the type of event
        switch (item.eventType) {
            // Each listed event type sets its own drawable, and every case ends in a break so that
            // only one icon is applied.
            case 6:     //idling
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.idling_png));
                break;
            case 5:    //hard accel
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hard_accel_png));
                break;
            case 34:
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.modal_tpms));
                break;
            case 4:    //hard brake
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hard_brake_png));
                break;
            case 1:
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.gps));
                break;
            case 14:    //connect disconnect
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.connect_disconnect_png));
                break;
            case 18:
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dtc));
                break;
            case 43:   //Cornering information
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.cornering_png));
                break;
            case 50:  // Mil information
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.mil_info_png));
                break;
            case 10:    //impact event
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.impact_event_png));
                break;
            // Types 9 and 8 show the same trip start icon.
            case 9:
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.trip_start_png));
                break;

            case 8:
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.trip_start_png));
                break;

            case 69:    //trip fuel consumed
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.trip_fuel_consumed_png));
                break;

            case 15:    //device health
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.device_health_png));
                break;
            case 33:    //Battery information
                holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.battery_png));
                break;
            default:    // no icon, rather than a recycled row's
                holder.image.setImageDrawable(null);
                break;

        }

        // The listener is set again on every bind, which replaces the one left by the view's
        // previous row, so tapping a recycled row opens the right event.
        holder.image.setOnClickListener(view -> {
            try {
                onTimelineImageClicked(item);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads the current list directly and throws IndexOutOfBoundsException for an index outside 0
     * to size minus 1.
     */
    public AdvancedEventItem get(int index) {
        return eventItemList.get(index);
    }

    @Override
    public int getItemCount() {
        return eventItemList.size();
    }

    /**
     * Only swaps the reference. The RecyclerView redraws from the new list once a notify method is
     * called on this adapter.
     */
    public void updateEventList(ArrayList<AdvancedEventItem> eventItemList) {
        this.eventItemList = eventItemList;
    }

    /**
     * Finds the time and icon views once, when the row is created, so binding doesn't search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView timeTextView;
        public ImageView image;

        public ViewHolder(View view) {
            super(view);
            timeTextView = view.findViewById(R.id.timeline_time_text_view);
            image = view.findViewById(R.id.event_image);
        }
    }

    /**
     * A ParseException from showEventDialog is passed up to the click listener, which prints it.
     */
    private void onTimelineImageClicked(AdvancedEventItem item) throws ParseException {
        fragment.showEventDialog(item);
    }
}
