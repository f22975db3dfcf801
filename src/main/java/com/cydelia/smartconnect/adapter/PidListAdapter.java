/*
 * Backs a checkable list of PIDs, each row showing a name and a checkbox, with at most 14 selected
 * at once. The constructor copies the given items, fetching each name again from
 * PidInitializationHelper and collecting the IDs that start selected. Row taps toggle only the
 * item flags and the running count, and report the count through PidListAdapterInterface. The
 * selectedPids list of IDs is matched to the flags again only by updateSelectedList, or replaced
 * by resetToDefaultList, and both of these also push the item list to the listener.
 */
package com.cydelia.smartconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.model.CheckablePidListItem;
import com.cydelia.smartconnect.util.FontCache;
import com.cydelia.smartconnect.util.PidInitializationHelper;

import java.util.ArrayList;

/**
 * Adapter that sets displays pidName in corresponding Text View .
 * It also checks number of pids selected and display toast if user selects more then 14 pid.
 *
 */
public class PidListAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<CheckablePidListItem> pids;
    /**
     * IDs of selected PIDs. It changes only in the constructor, resetToDefaultList and
     * updateSelectedList, so between those calls it can differ from the item flags.
     */
    public ArrayList<Integer> selectedPids;

    /**
     * Number of items whose flag is set. Each tap keeps it in step, and a reset or update
     * recomputes it from selectedPids.
     */
    public int currentSelectionCount = 0;
    public PidListAdapterInterface listener;

    public PidListAdapter(Context context, ArrayList<CheckablePidListItem> pids, PidListAdapterInterface listener) {
        this.context = context;
        // Fresh items are built instead of reusing the caller's, so toggling here does not change
        // the objects in the passed list.
        this.pids = new ArrayList<>();
        this.selectedPids = new ArrayList<>();

        for (int i = 0; i < pids.size(); i++) {
            if (pids.get(i).isSelected) {
                this.pids.add(new CheckablePidListItem(pids.get(i).pidID, true,
                        PidInitializationHelper.getPidName(pids.get(i).pidID)));
                this.selectedPids.add(pids.get(i).pidID);
            } else {
                this.pids.add(new CheckablePidListItem(pids.get(i).pidID, false,
                        PidInitializationHelper.getPidName(pids.get(i).pidID)));
            }
        }

        currentSelectionCount = this.selectedPids.size();
        this.listener = listener;
    }

    /**
     * clear pids
     */
    public void clearSelectedPids() {
        // Only the flags and the count are reset; selectedPids keeps its IDs until
        // resetToDefaultList or updateSelectedList runs.
        currentSelectionCount = 0;
        for (int i = 0; i < pids.size(); i++) {
            pids.get(i).isSelected = false;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pids.size();
    }

    public int getCurrentSelectionCount() {
        return currentSelectionCount;
    }

    @Override
    public Object getItem(int position) {
        return pids.get(position);
    }

    /**
     * get selected pids
     */
    public ArrayList<Integer> getSelectedPidList() {
        return selectedPids;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so everything below is rebound on each call, including the click
            // listener, which must capture the position the row now shows.
            convertView = LayoutInflater.from(context).inflate(R.layout.checkable_pid_item, null);
        }

        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.checkboxContainer);
        TextView pidNameTxt = (TextView) convertView.findViewById(R.id.pidName);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.pidCheckBox);

        pidNameTxt.setTypeface(FontCache.get("fonts/OpenSans-SemiBold.ttf", context));
        pidNameTxt.setText(PidInitializationHelper.getPidName(pids.get(position).pidID));

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is toggled first and undone if the limit is passed. With 14 selected,
                // tapping an unselected row makes the count 15, so the flag flips back, the count
                // returns to 14, a toast is shown and the listener is not told. Unselecting a row
                // instead drops the count to 13 and reports it.
                pids.get(position).isSelected = !(pids.get(position).isSelected);

                /* if pid is selected then increase currentSelectionCount else decrease currentSelectionCount*/
                if (pids.get(position).isSelected) {
                    currentSelectionCount++;
                } else {
                    currentSelectionCount--;
                }
                /*limit pids by 14*/
                if (currentSelectionCount > 14) {
                    Toast.makeText(context, "Maximum pids selected", Toast.LENGTH_SHORT).show();
                    pids.get(position).isSelected = !(pids.get(position).isSelected);
                    currentSelectionCount--;
                } else {
                    listener.currentCount(currentSelectionCount);
                }

                // The checkbox is matched to the flag, which after a rejected tap is the unchanged
                // value.
                checkBox.setChecked(pids.get(position).isSelected);
            }
        });

        // Needed because a recycled row may still show the previous item's checkbox state.
        checkBox.setChecked(pids.get(position).isSelected);

        return convertView;
    }

    public void resetToDefaultList() {
        // All flags are cleared first so that only default IDs end up selected.
        clearSelectedPids();
        selectedPids = PidInitializationHelper.getDefaultPids();
        for (int i = 0; i < pids.size(); i++) {
            Integer pid = pids.get(i).pidID;
            if (selectedPids.contains(pid)) {
                pids.get(i).isSelected = true;
            }
        }
        // The count is the size of the default list. Both the refreshed items and the count are
        // reported before the view redraws.
        currentSelectionCount = selectedPids.size();
        listener.updateDisplayList(pids);
        listener.currentCount(currentSelectionCount);
        notifyDataSetChanged();
    }

    public void updateSelectedList() {
        for (int i = 0; i < pids.size(); i++) {
            Integer pid = pids.get(i).pidID;
            if (pids.get(i).isSelected) {
                if (!selectedPids.contains(pid))
                    selectedPids.add(pid);
            } else {
                // pid is an Integer, so remove(Object) runs and deletes that ID value, not the
                // element at an index.
                if (selectedPids.contains(pid))
                    selectedPids.remove(pid);
            }
        }
        currentSelectionCount = selectedPids.size();
        listener.updateDisplayList(pids);
    }

    /**
     * Callbacks to the list's owner. updateDisplayList receives the item list after a reset or
     * update, and currentCount receives the selection count after each accepted tap or reset.
     */
    public interface PidListAdapterInterface {
        void updateDisplayList(ArrayList<CheckablePidListItem> list);

        void currentCount(int count);
    }
}
