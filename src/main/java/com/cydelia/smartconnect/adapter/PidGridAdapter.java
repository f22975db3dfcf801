/*
 * Binds dashboard grid cells for vehicle data items to Android views: each PidGridItem's
 * layoutType picks one of six inflated layouts, which are filled with the name, icon, value and
 * unit looked up through PidInitializationHelper. The caller's HashMap is kept by reference and
 * flattened into the pids list in key-iteration order, both in the constructor and in
 * updateSelectionList, which then asks the grid to redraw. Values are coloured red or green
 * against fixed thresholds, or blue when no threshold applies. GPS, TPMS and DTC cells add click
 * handlers that hand off to the fragment, open TpmsActivity, or show a dialog listing fault codes.
 */
package com.cydelia.smartconnect.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.activity.TpmsActivity;
import com.cydelia.smartconnect.fragment.DashboardFragment;
import com.cydelia.smartconnect.model.PidGridItem;
import com.cydelia.smartconnect.util.PidInitializationHelper;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.model.MilStatusAndDTC;
import com.cydelia.smartconnectsdk.datalogger.model.TPMS;
import com.nex3z.notificationbadge.NotificationBadge;

import java.util.ArrayList;
import java.util.HashMap;

public class PidGridAdapter extends BaseAdapter {

    /**
     * Placeholder shown in any value slot whose data is null, and in every TPMS slot when the
     * known sensor count is not between one and four.
     */
    public static final String INITIAL_VALUE_DISPLAY_TEXT = "-";

    /**
     * Compared against PidGridItem.layoutType in getView; any other value hits the default branch,
     * which returns the view argument unchanged.
     */
    public static final int LAYOUT_TYPE_GENERAL = 0;
    public static final int LAYOUT_TYPE_GPS = 1;
    public static final int LAYOUT_TYPE_DTC = 2;
    public static final int LAYOUT_TYPE_DUAL_VALUES = 3;
    public static final int LAYOUT_TYPE_VIN = 4;
    public static final int LAYOUT_TYPE_TPMS = 5;

    public static final float TICKERVIEW_GENERAL_SIZE = 130;
    public static final float TICKERVIEW_GPS_SIZE = 50;
    public static final float TICKERVIEW_DTC_SIZE = 80;
    public static final float TICKERVIEW_DUAL_SIZE = 65;
    public static final float TICKERVIEW_VIN_SIZE = 65;
    public static final float TICKERVIEW_GENERAL_5_SIZE = 110;
    public static final float TICKERVIEW_GENERAL_6_SIZE = 90;
    public static final float TICKERVIEW_GENERAL_7_SIZE = 70;

    /**
     * Set each time a DTC row is bound and read later by that row's click dialog, so with several
     * DTC rows the dialog uses whichever object was bound last.
     */
    public MilStatusAndDTC milStatusAndDTC;

    public Context context;
    public ArrayList<PidGridItem> pids = new ArrayList<>();
    /**
     * Same map instance the caller passed in; updateSelectionList reads it again, so changes the
     * caller makes to it show up after that call.
     */
    public HashMap<Integer, PidGridItem> map = new HashMap<>();
    /**
     * Keyed by tpmsID and filled during TPMS binds; nothing here clears it, so sensors seen in
     * earlier binds stay and a repeated ID only replaces its own entry.
     */
    public HashMap<String, TPMS> tpmsMap;
    public DashboardFragment fragment;

    public int colorRED, colorGREEN, colorBLUE;

    /**
     * Comparisons are strict: an RPM of 6501 turns red while 6500 stays green; for the fuel and
     * battery thresholds it is values below the limit that turn red.
     */
    public final int RPM_THRESHOLD = 6500;
    public final int BATTERY_THRESHOLD = 12;
    public final int FUEL_THRESHOLD = 10;

    public final int COOLANT_THRESHOLD = 220;
    public final int ENGINELOAD_THRESHOLD = 80;

    /**
     * Wheel pressure below 28 and sensor voltage below 2.9 colour the TPMS slot red; a value equal
     * to the limit stays green.
     */
    public final int TPMS_THRESHOLD = 28;
    public final float VOLT_THRESHOLD = (float) 2.9;

    public PidGridAdapter(Context context, HashMap<Integer, PidGridItem> map, DashboardFragment fragment) {
        this.context = context;
        this.map = map;
        this.fragment = fragment;
        pids.clear();
        // The pids order follows HashMap key iteration rather than insertion order, and grid
        // positions come from that order.
        for (Integer id : map.keySet()) {
            pids.add(map.get(id));
        }

        // Colours are resolved once here so every bind reuses the same ints.
        colorRED = context.getResources().getColor(R.color.red);
        colorGREEN = context.getResources().getColor(R.color.green);
        colorBLUE = context.getResources().getColor(R.color.light_blue_background);
        tpmsMap = new HashMap<>();
    }

    /**
     * The fragment receives the raw strings, not the six-decimal text shown in the cell.
     */
    private void onGpsClicked(String lat, String longt, int pidID) {
        fragment.takeToNewScreen(lat, longt, pidID);
    }

    @Override
    public int getCount() {
        return pids.size();
    }

    @Override
    public Object getItem(int i) {
        return pids.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a slot, not a particular item, once
        // updateSelectionList rebuilds the list.
        return i;
    }

    /**
     * Inflates a fresh layout on each call rather than reusing the view argument; that argument is
     * only returned as is when layoutType matches no case.
     */
    @Override
    public View getView(final int i, View view, ViewGroup parent) {

        // Normalize decimal separators
        if (pids.get(i).value != null)
            pids.get(i).value = pids.get(i).value.replace(",", ".");

        if (pids.get(i).value2 != null)
            pids.get(i).value2 = pids.get(i).value2.replace(",", ".");

        switch (pids.get(i).layoutType) {
            case LAYOUT_TYPE_GENERAL:
                view = LayoutInflater.from(context).inflate(R.layout.general_pid_item, null);
                ((TextView) view.findViewById(R.id.name)).setText(PidInitializationHelper.getPidName(pids.get(i).pidID));
                String.valueOf(pids.get(i).pidID);
                ((ImageView) view.findViewById(R.id.pidIcon)).setImageDrawable(ContextCompat.getDrawable(context, PidInitializationHelper.getDrawableForPopup(pids.get(i).pidID)));
                TextView unit = view.findViewById(R.id.unit);
                unit.setText(PidInitializationHelper.getPidUnit(pids.get(i).pidID));
                TextView value = view.findViewById(R.id.value);


                if (pids.get(i).value != null) {
                    String pidUnit = PidInitializationHelper.getPidUnit(pids.get(i).pidID);
                    // A unit longer than one character gets its own TextView; a unit of zero or
                    // one character is appended to the number and the unit view hidden, so value
                    // "45" with unit "%" shows "45%".
                    if (pidUnit.length() > 1) {
                        unit.setText(pidUnit);
                        value.setText(pids.get(i).value);
                        unit.setVisibility(View.VISIBLE);
                    } else {
                        value.setText(pids.get(i).value + pidUnit);
                        unit.setVisibility(View.GONE);
                    }
                    // Text shrinks as the value grows: "12345.6" (7 characters) is 18sp, "1234.5"
                    // is 22sp, "12345" is 26sp and "6500" keeps 30sp.
                    if (pids.get(i).value.length() > 6) {
                        value.setTextSize(18.0F);
                    } else if (pids.get(i).value.length() > 5) {
                        value.setTextSize(22.0F);
                    } else if (pids.get(i).value.length() > 4) {
                        value.setTextSize(26.0F);
                    } else {
                        value.setTextSize(30.0F);
                    }

                    // Only the five ids compared against a threshold get red or green; for them
                    // the value must parse as a float or Float.valueOf throws
                    // NumberFormatException, and every other id is drawn blue.
                    switch (pids.get(i).pidID) {
                        case 0x0c:
                            if (Float.valueOf(pids.get(i).value.replace(",", ".")) > RPM_THRESHOLD) {
                                value.setTextColor(colorRED);
                            } else {
                                value.setTextColor(colorGREEN);
                            }
                            break;

                        case 0x5:
                            if (Float.valueOf(pids.get(i).value.replace(",", ".")) > COOLANT_THRESHOLD) {
                                value.setTextColor(colorRED);
                            } else {
                                value.setTextColor(colorGREEN);
                            }
                            break;

                        case 0x2f:
                            if (Float.valueOf(pids.get(i).value.replace(",", ".")) < FUEL_THRESHOLD) {
                                value.setTextColor(colorRED);
                            } else {
                                value.setTextColor(colorGREEN);
                            }
                            break;
                        case 0x106:
                            if (Float.valueOf(pids.get(i).value.replace(",", ".")) < BATTERY_THRESHOLD) {
                                value.setTextColor(colorRED);
                            } else {
                                value.setTextColor(colorGREEN);
                            }
                            break;
                        case 0x04:
                            if (Float.valueOf(pids.get(i).value.replace(",", ".")) > ENGINELOAD_THRESHOLD) {
                                value.setTextColor(colorRED);
                            } else {
                                value.setTextColor(colorGREEN);
                            }
                            break;
                        default:
                            value.setTextColor(colorBLUE);
                    }
                } else {
                    // With no value nothing is parsed, so thresholds are skipped and the
                    // placeholder is shown in blue.
                    value.setText(INITIAL_VALUE_DISPLAY_TEXT);
                    value.setTextColor(colorBLUE);
                }
                break;


            case LAYOUT_TYPE_GPS:
                view = LayoutInflater.from(context).inflate(R.layout.gps_pid_item, null);
                // Captured at bind time, so the click handler keeps using these strings until the
                // next getView for this position.
                final String lat = pids.get(i).value;
                final String longt = pids.get(i).value2;


                RelativeLayout mainContainer = view.findViewById(R.id.containerCard);
                mainContainer.setOnClickListener(view1 ->
                {
                    // A missing latitude or longitude only shows a toast; the fragment is called
                    // only when both are present.
                    if (longt == null || lat == null)
                        Toast.makeText(context, "Invalid gps coordinates", Toast.LENGTH_SHORT).show();
                    else
                        onGpsClicked(lat, longt, pids.get(i).pidID);
                });
                ((TextView) view.findViewById(R.id.name)).setText(PidInitializationHelper.getPidName(pids.get(i).pidID));
                ((ImageView) view.findViewById(R.id.pidIcon)).setImageDrawable(ContextCompat.getDrawable(context, PidInitializationHelper.getDrawableForPopup(pids.get(i).pidID)));

                // Keep at most six decimal digits
                TextView gpsLat = view.findViewById(R.id.gpsLatValue);
                // Cuts the string six characters after the last '.'. For example, "42.1234567" has
                // its '.' at index 2, so substring(0, 9) gives "42.123456"; a string with fewer
                // digits after the '.' is kept whole.
                gpsLat.setText(lat == null ? INITIAL_VALUE_DISPLAY_TEXT : lat.substring(0, Math.min(lat.length(), lat.lastIndexOf(".") + 6 + 1)));
                gpsLat.setTextColor(colorBLUE);

                TextView gpsLongVal = view.findViewById(R.id.gpsLongValue);
                // Same cut as for latitude; without a '.' lastIndexOf gives -1, so only the first
                // six characters remain, e.g. "1234567" shows "123456".
                gpsLongVal.setText(longt == null ? INITIAL_VALUE_DISPLAY_TEXT : longt.substring(0, Math.min(longt.length(), longt.lastIndexOf(".") + 6 + 1)));
                gpsLongVal.setTextColor(colorBLUE);

                break;

            case LAYOUT_TYPE_TPMS:

                view = LayoutInflater.from(context).inflate(R.layout.tpms_pid_item, null);
                // customObject must be an ArrayList of TPMS or null here; any other type makes the
                // cast throw ClassCastException.
                final ArrayList<TPMS> tpmsList = (ArrayList<TPMS>) pids.get(i).customObject;

                TextView name = view.findViewById(R.id.name);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the list captured at bind time, which is null when the item
                        // carried no TPMS data.
                        v.getContext().startActivity(new Intent(v.getContext(), TpmsActivity.class).putExtra(SmartConnectKeyConstants.INTENT_EXTRA_TPMS, tpmsList));
                    }
                });

                name.setText(PidInitializationHelper.getPidName(pids.get(i).pidID));

                // Merging into the shared tpmsMap rather than a local map means the slot count
                // below counts every sensor ID seen so far, not only this list.
                if (tpmsList != null) {
                    for (int j = 0; j < tpmsList.size(); j++) {
                        tpmsMap.put(tpmsList.get(j).tpmsID, tpmsList.get(j));
                    }
                }

                TextView tpmsValue1 = view.findViewById(R.id.tpmsValue1);
                TextView tpmsValue2 = view.findViewById(R.id.tpmsValue2);
                TextView tpmsValue3 = view.findViewById(R.id.tpmsValue3);
                TextView tpmsValue4 = view.findViewById(R.id.tpmsValue4);

                TextView voltValue1 = view.findViewById(R.id.voltValue1);
                TextView voltValue2 = view.findViewById(R.id.voltValue2);
                TextView voltValue3 = view.findViewById(R.id.voltValue3);
                TextView voltValue4 = view.findViewById(R.id.voltValue4);

                ArrayList<String> keys = new ArrayList<>();

                // Slots follow the HashMap key order of the sensor IDs, not the order of the
                // incoming list, so which sensor lands in which slot depends on the IDs.
                int size = tpmsMap.size();
                if (size > 0) {
                    keys = new ArrayList<>(tpmsMap.keySet());
                }

                int wheelPressure;
                float voltage;
                // Cases fall through so every known wheel down to the first is filled in
                switch (size) {
                    // With size 3, cases 3 and 2 fill slots 3 and 2, case 1 breaks, and the code
                    // after the switch fills slot 1 from keys.get(0); slot 4 keeps whatever the
                    // layout holds.
                    case 4:
                        wheelPressure = tpmsMap.get(keys.get(3)).pressure;
                        if (wheelPressure < TPMS_THRESHOLD)
                            tpmsValue4.setTextColor(colorRED);
                        else
                            tpmsValue4.setTextColor(colorGREEN);
                        tpmsValue4.setText(String.valueOf(wheelPressure));


                        voltage = tpmsMap.get(keys.get(3)).voltage;
                        if (voltage < VOLT_THRESHOLD)
                            voltValue4.setTextColor(colorRED);
                        else
                            voltValue4.setTextColor(colorGREEN);
                        voltValue4.setText(String.valueOf(voltage));
                    case 3:
                        wheelPressure = tpmsMap.get(keys.get(2)).pressure;
                        if (wheelPressure < TPMS_THRESHOLD)
                            tpmsValue3.setTextColor(colorRED);
                        else
                            tpmsValue3.setTextColor(colorGREEN);
                        tpmsValue3.setText(String.valueOf(wheelPressure));


                        voltage = tpmsMap.get(keys.get(2)).voltage;
                        if (voltage < VOLT_THRESHOLD)
                            voltValue3.setTextColor(colorRED);
                        else
                            voltValue3.setTextColor(colorGREEN);
                        voltValue3.setText(String.valueOf(voltage));
                    case 2:
                        wheelPressure = tpmsMap.get(keys.get(1)).pressure;
                        if (wheelPressure < TPMS_THRESHOLD)
                            tpmsValue2.setTextColor(colorRED);
                        else
                            tpmsValue2.setTextColor(colorGREEN);
                        tpmsValue2.setText(String.valueOf(wheelPressure));


                        voltage = tpmsMap.get(keys.get(1)).voltage;
                        if (voltage < VOLT_THRESHOLD)
                            voltValue2.setTextColor(colorRED);
                        else
                            voltValue2.setTextColor(colorGREEN);
                        voltValue2.setText(String.valueOf(voltage));
                    case 1:
                        break;
                    // Zero sensors or more than four both land here: every slot shows the
                    // placeholder in blue and the method returns early, skipping the slot-1 code
                    // below.
                    default:
                        tpmsValue4.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        tpmsValue3.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        tpmsValue2.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        tpmsValue1.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        tpmsValue4.setTextColor(colorBLUE);
                        tpmsValue3.setTextColor(colorBLUE);
                        tpmsValue2.setTextColor(colorBLUE);
                        tpmsValue1.setTextColor(colorBLUE);

                        voltValue4.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        voltValue3.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        voltValue2.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        voltValue1.setText(INITIAL_VALUE_DISPLAY_TEXT);
                        voltValue4.setTextColor(colorBLUE);
                        voltValue3.setTextColor(colorBLUE);
                        voltValue2.setTextColor(colorBLUE);
                        voltValue1.setTextColor(colorBLUE);
                        return view;
                }


                // Reached only for sizes one to four, so keys holds at least one entry.
                wheelPressure = tpmsMap.get(keys.get(0)).pressure;
                if (wheelPressure < TPMS_THRESHOLD)
                    tpmsValue1.setTextColor(colorRED);
                else
                    tpmsValue1.setTextColor(colorGREEN);
                tpmsValue1.setText(String.valueOf(wheelPressure));

                voltage = tpmsMap.get(keys.get(0)).voltage;
                if (voltage < VOLT_THRESHOLD)
                    voltValue1.setTextColor(colorRED);
                else
                    voltValue1.setTextColor(colorGREEN);
                voltValue1.setText(String.valueOf(voltage));
                break;


            case LAYOUT_TYPE_DUAL_VALUES:
                // Neither value is checked against a threshold; both are drawn at a fixed 17sp in
                // blue.
                view = LayoutInflater.from(context).inflate(R.layout.dual_value_pid_item, null);
                ((TextView) view.findViewById(R.id.name)).setText(PidInitializationHelper.getPidName(pids.get(i).pidID));
                ((ImageView) view.findViewById(R.id.pidIcon)).setImageDrawable(ContextCompat.getDrawable(context, PidInitializationHelper.getDrawableForPopup(pids.get(i).pidID)));

                TextView value1 = view.findViewById(R.id.value1);
                value1.setTextSize(17.0F);
                // unit1 and unit2 are appended directly with no separator.
                value1.setText(pids.get(i).value == null ? INITIAL_VALUE_DISPLAY_TEXT : (pids.get(i).value + pids.get(i).unit1));
                value1.setTextColor(colorBLUE);

                TextView value2 = view.findViewById(R.id.value2);
                value2.setTextSize(17.0F);
                value2.setText(pids.get(i).value2 == null ? INITIAL_VALUE_DISPLAY_TEXT : (pids.get(i).value2 + pids.get(i).unit2));
                value2.setTextColor(colorBLUE);
                break;

            case LAYOUT_TYPE_VIN:
                view = LayoutInflater.from(context).inflate(R.layout.vin_pid_item, null);
                ((TextView) view.findViewById(R.id.name)).setText(PidInitializationHelper.getPidName(pids.get(i).pidID));
                ((ImageView) view.findViewById(R.id.pidIcon)).setImageDrawable(ContextCompat.getDrawable(context, PidInitializationHelper.getDrawableForPopup(pids.get(i).pidID)));

                TextView vin = view.findViewById(R.id.value);
                vin.setSelected(true);//To set the text view scrollable
                vin.setTextColor(colorBLUE);
                vin.setText(pids.get(i).value == null ? INITIAL_VALUE_DISPLAY_TEXT : (pids.get(i).value));
                break;

            case LAYOUT_TYPE_DTC:
                view = LayoutInflater.from(context).inflate(R.layout.dtc_pid_item, null);
                // customObject must be a MilStatusAndDTC or null; the result goes into the shared
                // field, not a local variable.
                milStatusAndDTC = (MilStatusAndDTC) pids.get(i).customObject;
                NotificationBadge milCount = view.findViewById(R.id.dtcCountBadge);
                milCount.setAnimationEnabled(false);
                ((ImageView) view.findViewById(R.id.pidIcon)).setImageDrawable(ContextCompat.getDrawable(context, PidInitializationHelper.getDrawableForPopup(pids.get(i).pidID)));
                // The badge and the more marker appear only for two or more DTC entries; a single
                // entry or a null object hides both.
                if (milStatusAndDTC != null && milStatusAndDTC.dtcInfoList.size() > 1) {
                    milCount.setNumber(milStatusAndDTC.dtcInfoList.size());
                    view.findViewById(R.id.dtcMore).setVisibility(View.VISIBLE);
                    milCount.setVisibility(View.VISIBLE);
                } else {
                    milCount.setVisibility(View.GONE);
                    view.findViewById(R.id.dtcMore).setVisibility(View.GONE);
                }

                RelativeLayout mainContainer2 = view.findViewById(R.id.containerCard);

                mainContainer2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Looks the item up by position at click time, so the dialog reflects
                        // whatever item sits at that position when tapped.
                        final int pidId = pids.get(i).pidID;
                        // Creating Dialog.
                        Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_dashboard_dtc_not_decoded);
                        ImageView crossIcon = dialog.findViewById(R.id.dialogueCloseButton);
                        //Setting icon, title and content for the pid
                        ((ImageView) dialog.findViewById(R.id.dialogueBoxImage)).setImageDrawable(ContextCompat.getDrawable(context, PidInitializationHelper.getDrawableForPopup(pidId)));
                        ((TextView) dialog.findViewById(R.id.dialogueBoxTitle)).setText(context.getResources().getString(PidInitializationHelper.getStringTitleForPopup(pidId)));
                        ((TextView) dialog.findViewById(R.id.dialogueBoxContent)).setText(context.getResources().getString(PidInitializationHelper.getStringContentForPopup(pidId)));

                        // The code list is built only when the item has a value, from the shared
                        // milStatusAndDTC field; each code is followed by four spaces, so codes X
                        // and Y give "X    Y    ".
                        if (pids.get(i).value != null) {
                            dialog.findViewById(R.id.dtcScrollView).setVisibility(View.VISIBLE);
                            String dtcCodes = "";
                            for (int i = 0; i < milStatusAndDTC.dtcInfoList.size(); i++) {
                                dtcCodes = dtcCodes.concat(milStatusAndDTC.dtcInfoList.get(i).dtcCode + "    ");
                            }
                            ((TextView) dialog.findViewById(R.id.dialogueBoxValue)).setText(dtcCodes);
                        } else {
                            dialog.findViewById(R.id.dtcScrollView).setVisibility(View.INVISIBLE);
                        }

                        // if button is clicked, close the custom dialog
                        crossIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // A new Dialog is built on each click, and the close icon dismisses only
                        // that instance.
                        dialog.show();
                    }

                });

                ((TextView) view.findViewById(R.id.name)).setText(PidInitializationHelper.getPidName(pids.get(i).pidID));
                TextView dtcNo = view.findViewById(R.id.dtcValue);
                dtcNo.setTextSize(30.0F);
                // The count text comes from the item's value string, not from the dtcInfoList size
                // used for the badge.
                dtcNo.setText(pids.get(i).value == null ? INITIAL_VALUE_DISPLAY_TEXT : (pids.get(i).value));
                dtcNo.setTextColor(colorBLUE);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Rebuilds pids from the shared map so added or removed entries appear, then
     * notifyDataSetChanged makes the grid call getCount and getView again.
     */
    public void updateSelectionList() {
        pids.clear();
        for (Integer id : map.keySet()) {
            pids.add(map.get(id));
        }
        notifyDataSetChanged();
    }

}
