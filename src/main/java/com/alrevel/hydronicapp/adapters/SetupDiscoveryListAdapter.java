/*
 * Keeps a list of discovered sensors for a ListView, each row showing a sensor's MAC address and a
 * checkbox for selecting it. Sensors arrive through addDevice, which drops any whose MAC address
 * is already listed. The checkbox state is stored on the Sensor itself through setIsSelected, so
 * getSelectedSensors can later filter by that flag. Every checkbox change is also reported to each
 * registered CheckChangedListener.
 */
package com.alrevel.hydronicapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.Sensor;

import java.util.ArrayList;

public class SetupDiscoveryListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Sensor> mDiscoveredSensors;
    /**
     * Reassigned on every getView call, either from the row's tag or freshly built, so it only
     * refers to the row currently being bound.
     */
    private ViewHolder holder;
    private ArrayList<CheckChangedListener> mListeners;

    public SetupDiscoveryListAdapter(Context context) {
        mContext = context;
        mDiscoveredSensors = new ArrayList<>();
        mListeners = new ArrayList<>();
    }

    private class ViewHolder {
        private TextView mDiscoveredMac;
        private CheckBox mSelectedCheck;
    }

    public void addCheckChangedListener(CheckChangedListener listener) {
        mListeners.add(listener);
    }

    /**
     * A null sensor is ignored. Duplicates are found by comparing MAC strings with equals, so
     * "AA:BB" and "aa:bb" count as different sensors. The list is refreshed only when a sensor is
     * actually added.
     */
    public void addDevice(Sensor sensor) {
        if (sensor != null) {
            boolean isDuplicate = false;
            for (Sensor temp : mDiscoveredSensors) {
                if (temp.getMACAddress().equals(sensor.getMACAddress())) {
                    isDuplicate = true;
                    break;
                }
            }
            if (!isDuplicate) {
                mDiscoveredSensors.add(sensor);
                notifyDataSetChanged();
            }
        } else {
            return;
        }
    }

    public void clearList() {
        mDiscoveredSensors.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter the
     * adapter's data without refreshing the view.
     */
    public ArrayList<Sensor> getAllSensors() {
        return mDiscoveredSensors;
    }

    public ArrayList<Sensor> getSelectedSensors() {
        ArrayList<Sensor> selectedSensors = new ArrayList<>();
        for (Sensor sensor : mDiscoveredSensors) {
            if (sensor.getIsSelected()) {
                selectedSensors.add(sensor);
            }
        }
        return selectedSensors;
    }

    @Override
    public int getCount() {
        return mDiscoveredSensors.size();
    }

    @Override
    public Sensor getItem(int position) {
        return mDiscoveredSensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One instance is created per inflated checkbox. The row position comes from the checkbox's
     * tag, which getView updates each time the row is bound.
     */
    private class SelectedOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(@NonNull CompoundButton compoundButton, boolean isChecked) {
            int pos = (int) compoundButton.getTag();
            if (isChecked) {
                getItem(pos).setIsSelected(true);
            } else {
                getItem(pos).setIsSelected(false);
            }

            for (CheckChangedListener listener : mListeners) {
                listener.checkChanged(isChecked);
            }
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.setup_discovered_list_item_layout, parent, false);
            holder = new ViewHolder();
            holder.mDiscoveredMac = convertView.findViewById(R.id.setup_discovered_mac);
            holder.mSelectedCheck = convertView.findViewById(R.id.setup_discovered_selection_checkbox);
            holder.mSelectedCheck.setOnCheckedChangeListener(new SelectedOnCheckedChangeListener());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tag must be set before setChecked. On a recycled row, setChecked can fire the
        // listener, which looks up the sensor through this tag. In this order, the callback writes
        // the current sensor's own flag back to that same sensor.
        holder.mSelectedCheck.setTag(position);
        Sensor sensor = getItem(position);
        holder.mSelectedCheck.setChecked(sensor.getIsSelected());
        holder.mDiscoveredMac.setText(sensor.getMACAddress());

        return convertView;
    }

    public interface CheckChangedListener {
        void checkChanged(boolean isChecked);
    }
}
