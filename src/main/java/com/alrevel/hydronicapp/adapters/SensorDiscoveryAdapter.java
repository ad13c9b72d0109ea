package com.alrevel.hydronicapp.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.UnitManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists discovered sensors with selection, pairing and high/low controls. Pairings are kept
 * symmetric: when A is paired to B, B is paired to A, and both MACs leave the pairing spinner
 * list.
 */
public class SensorDiscoveryAdapter extends BaseAdapter
{
    public interface SelectionChangedObserver
    {
        void selectionHasChanged();
    }
    private ArrayList<Sensor> mPairingList;
    private SparseBooleanArray mCheckStates;
    private Context mContext;
    private SelectionChangedObserver mSelectionChangedObserver;
    private UnitManager  mUnitManager;

    /* List of MAC addresses for the spinner */
    private ArrayList<String> mMacAddressList;

    private ViewHolder holder;

    public SensorDiscoveryAdapter(Context context, SelectionChangedObserver observer)
    {
        mContext = context;
        mPairingList = new ArrayList<>();
        mCheckStates = new SparseBooleanArray(mPairingList.size());
        mMacAddressList = new ArrayList<>();

        mSelectionChangedObserver = observer;

        // The application context must be a MainApplication or this cast throws.
        MainApplication app = (MainApplication) context.getApplicationContext();
        mUnitManager = app.getUnitManager();

        // Fills the spinner list with its two fixed entries even while no sensor is listed.
        refreshMacAddressList();
    }

    /**
     * Add a sensor to the pairing list, only if it doesn't already exist.
     * @return true if the sensor already exists, false otherwise.
     */
    public boolean addSensor(Sensor sensor)
    {
        // Sensors are matched by MAC, so a second sensor with the same MAC is ignored. Only the
        // spinner list is refreshed here; the caller must call notifyDataSetChanged to redraw the
        // rows.
        boolean isMACPresent = false;
        for(Sensor s: mPairingList)
        {
            if (s.getMACAddress().equals(sensor.getMACAddress()))
            {
                isMACPresent = true;
                break;
            }
        }

        if (!isMACPresent)
        {
            mPairingList.add(sensor);
            refreshMacAddressList();
        }

        return isMACPresent;
    }

    public ArrayList<Sensor> getAllSensors()
    {
        // Returns the live list, not a copy, so changes made by the caller alter what the adapter
        // shows.
        return mPairingList;
    }

    public ArrayList<Sensor> getSelectedSensors()
    {
        ArrayList<Sensor> selectedList = new ArrayList<>();
        if (mPairingList != null && !mPairingList.isEmpty())
        {
            for(Sensor sensor: mPairingList)
            {
                if (sensor.getIsSelected())
                {
                    selectedList.add(sensor);
                }
            }
        }

        return selectedList;
    }

    public void clearList()
    {
        // Clears sensors only. The spinner list keeps its MACs until refreshMacAddressList runs.
        mPairingList.clear();
        notifyDataSetChanged();
    }

    /**
     * Should be called whenever this adapter's item list changes to refresh
     * the MAC address list that populates the pairing spinner.
     */
    public void refreshMacAddressList()
    {
        // The list is refilled in place rather than replaced, because each row's
        // PairingSpinnerAdapter was built on this same list object.
        if (mMacAddressList == null)
        {
            mMacAddressList = new ArrayList<>();
        }
        else if (!mMacAddressList.isEmpty())
        {
            mMacAddressList.clear();
        }

        mMacAddressList.add(mContext.getString(R.string.sensor_discover_pairing_spinner_initial_item));

        // A MAC is offered only if no sensor names it as its partner. Example: A and B paired to
        // each other and C unpaired gives [prompt, none, C].
        for (Sensor s: mPairingList)
        {
            boolean isTargetListed = false;
            for(Sensor p: mPairingList)
            {
                if (p.getPairedMacAddress() != null && p.getPairedMacAddress().equals(s.getMACAddress()))
                {
                    isTargetListed = true;
                    break;
                }
            }

            if (!isTargetListed)
            {
                mMacAddressList.add(s.getMACAddress());
            }
        }

        // Inserted after the loop so "none" always sits at index 1, right after the prompt at
        // index 0, which the dropdown hides.
        mMacAddressList.add(1, mContext.getString(R.string.none));
    }

    /**
     * Get the sensor by the specified MAC address, or null if DNE
     */
    private Sensor getSensorByMAC(String mac)
    {
        // Returns the first sensor whose MAC matches, or null.
        Sensor sensor = null;
        for (Sensor s: mPairingList)
        {
            if (s.getMACAddress().equals(mac))
            {
                sensor = s;
                break;
            }
        }

        return sensor;
    }

    /**
     * Perform the necessary actions needed for handling the selection of a specific
     * mac address.
     */
    private void handleSelectedMAC(Sensor sensor)
    {
        // Called with the sensor just chosen as a partner. If it already had a partner, both lose
        // their high/low direction, and a listed partner is unpaired and its MAC goes back to the
        // spinner list.
        if (sensor != null && sensor.getPairedMacAddress() != null && !sensor.getPairedMacAddress().equals(""))
        {
            clearHighLowStates(sensor);
            String pairedMAC = sensor.getPairedMacAddress();
            Sensor pairedSensor = getSensorByMAC(pairedMAC);
            if (pairedSensor != null)
            {
                pairedSensor.setPairedMacAddress(null);

                mMacAddressList.add(pairedMAC);
            }
        }
    }

    /**
     * Clear out the state for the high/low for high/low directions.
     */
    private void clearHighLowStates(Sensor sensor)
    {
        // Resets the direction on the sensor and on its current partner, when that partner is
        // listed.
        Sensor associatedSensor;
        if (sensor.getPairedMacAddress() != null)
        {
             associatedSensor = getSensorByMAC(sensor.getPairedMacAddress());
            if (associatedSensor != null)
            {
                associatedSensor.setDirectionState(Sensor.HighLowEnum.NONE);
            }
        }

        sensor.setDirectionState(Sensor.HighLowEnum.NONE);
    }

    public Sensor getSensorFromAddress(String address)
    {
        // Returns null when no listed sensor has the address.
        Sensor s = null;
        for (Sensor sensor: mPairingList)
        {
            if (sensor.getMACAddress().equals(address))
            {
                s = sensor;
                break;
            }
        }

        return s;
    }

    @Override
    public int getCount()
    {
        return mPairingList.size();
    }

    @Override
    public Sensor getItem(int position)
    {
        return mPairingList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * @return Layout for a checkbox/selectable list.
     */
    @Override
    public View getView(int position, View convertView,final ViewGroup parent)
    {

        // A new row gets its listeners and spinner adapter once. Later binds reuse them through
        // the holder, so the listeners find their sensor through the view tags.
        if (convertView == null)
        {
            holder = new SensorDiscoveryAdapter.ViewHolder();

            /* Inflate the adapter */
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.sensor_discover_list_item_layout, parent, false);

            /* Map the view elements */
            holder.mSelectCheckbox = convertView.findViewById(R.id.discovered_item_selection_checkbox);
            holder.mIsHighCheckbox = convertView.findViewById(R.id.discover_item_is_high);
            holder.mHighMarker = convertView.findViewById(R.id.discover_item_high_marker);
            holder.mLowMarker = convertView.findViewById(R.id.discover_item_low_marker);

            holder.mMacAddress = convertView.findViewById(R.id.discovered_item_mac_address);
            holder.mPairedMacAddress = convertView.findViewById(R.id.discovered_item_paired_mac);
            holder.mMinPressureValue = convertView.findViewById(R.id.discovered_item_min_pressure);
            holder.mMinPressureUnit = convertView.findViewById(R.id.discovered_item_min_pressure_unit);
            holder.mMaxPressureValue = convertView.findViewById(R.id.discovered_item_max_pressure);
            holder.mMaxPressureUnit = convertView.findViewById(R.id.discovered_item_max_pressure_unit);
            holder.mPairedMacSpinner = convertView.findViewById(R.id.discovered_item_spinner);

            holder.mBlockingOverlay = convertView.findViewById(R.id.discovered_blocking_overlay);

            holder.mSelectCheckbox.setOnCheckedChangeListener(new SelectionOnCheckChangedListener());
            holder.mIsHighCheckbox.setOnCheckedChangeListener(new IsHighOnCheckChangedListener());

            holder.mHighMarker.setVisibility(View.GONE);
            holder.mLowMarker.setVisibility(View.GONE);

            // Index 0, the prompt, is hidden from the dropdown. The adapter shares
            // mMacAddressList, so edits to that list show in every row's spinner.
            final PairingSpinnerAdapter pairingSpinnerAdapter =
                    new PairingSpinnerAdapter(mContext, R.layout.spinner_item_layout,
                            mMacAddressList, 0);
            pairingSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item_layout);

            holder.mPairedMacSpinner.setAdapter(pairingSpinnerAdapter);
            holder.mPairedMacSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    String selectedItem = (String)parent.getItemAtPosition(position);
                    // The tag holds the row position. getView sets it before the setSelection(0)
                    // that can trigger this callback.
                    int tag = (Integer) parent.getTag();

                    /* Use the tag to find the current sensor object to update */
                    Sensor currentSensor = getItem(tag);

                    // Choosing the prompt changes nothing; choosing "none" unpairs the sensor.
                    if (selectedItem.equals(mContext.getString(R.string.none))
                            || selectedItem.equals(mContext.getString(R.string.sensor_discover_pairing_spinner_initial_item)))
                    {
                        if (selectedItem.equals(mContext.getString(R.string.none)))
                        {
                            /* Clear our high/low states */
                            clearHighLowStates(currentSensor);
                            if (currentSensor.getPairedMacAddress() != null)
                            {
                                /* If the sensor has a paired mac, we'll remove it from that paired sensor object
                                First, store the paired sensor for reference to the one we are removing.
                                 */
                                Sensor associatedSensor = getSensorByMAC(currentSensor.getPairedMacAddress());

                                // Freed MACs are appended after "none", so the fixed entries at
                                // index 0 and 1 stay in place.
                                mMacAddressList.add(currentSensor.getMACAddress());

                                /* Clear the paired mac for our current sensor */
                                currentSensor.setPairedMacAddress(null);
                                /* Clear the direction for our current sensor */
                                currentSensor.setDirectionState(Sensor.HighLowEnum.NONE);

                                if (associatedSensor != null)
                                {
                                    associatedSensor.setIsSelected(false);
                                    /* Update the state of the paired object */
                                    mMacAddressList.add(associatedSensor.getMACAddress());

                                    associatedSensor.setPairedMacAddress(null);
                                    associatedSensor.setDirectionState(Sensor.HighLowEnum.NONE);
                                }
                            }

                            currentSensor.setIsSelected(false);
                        }
                    }
                    else
                    {
                        /* Check to see if the user isn't selecting the same item */
                        if (!currentSensor.getMACAddress().equals(selectedItem))
                        {
                            /* Perform the state transitions necessary for updating when a new selection is
                            made. */
                            currentSensor.setIsSelected(false);
                            clearHighLowStates(currentSensor);

                            // The newly chosen partner. Its old partner, if any, is released by
                            // handleSelectedMAC.
                            Sensor associatedSensor = getSensorByMAC(selectedItem);
                            // If the current sensor already had a partner, that partner is
                            // unpaired and returned to the spinner list before the new pairing is
                            // made.
                            if (currentSensor.getPairedMacAddress() == null)
                            {
                                currentSensor.setPairedMacAddress(selectedItem);
                                /* Perform the necessary actions to update the paired sensor */
                                handleSelectedMAC(associatedSensor);
                            }
                            else
                            {
                                /* Store a reference to the currently paired object */
                                String currentPairedMac = currentSensor.getPairedMacAddress();
                                Sensor pairedSensor = getSensorByMAC(currentPairedMac);
                                if (pairedSensor != null)
                                {
                                    pairedSensor.setIsSelected(false);
                                    /* Set the paired mac to null and add that back to our mac spinner list */
                                    pairedSensor.setPairedMacAddress(null);
                                    mMacAddressList.add(currentPairedMac);
                                }

                                currentSensor.setPairedMacAddress(selectedItem);
                                /* Perform the necessary actions to update the paired sensor */
                                handleSelectedMAC(associatedSensor);
                            }

                            // Completes the symmetric pairing, then takes both MACs out of the
                            // spinner so neither can be offered to another sensor. remove(Object)
                            // drops only the first matching entry.
                            associatedSensor.setPairedMacAddress(currentSensor.getMACAddress());
                            /* Remove from the list of MACs so that it no longer appears in the spinner */
                            mMacAddressList.remove(currentSensor.getMACAddress());
                            mMacAddressList.remove(selectedItem);
                        }
                        else
                        {
                            /* Set back to the first item */
                            parent.setSelection(0);
                        }
                    }

                    // Redraws all rows, which also resets each spinner to the prompt.
                    notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Do nothing
                }
            });

            convertView.setTag(holder);
        }
        else
        {
            holder = (SensorDiscoveryAdapter.ViewHolder)convertView.getTag();
        }

        Sensor currentSensor = getItem(position);

        /* Display the user a transparent overlay if the sensor hasn't been
        * discovered yet.  This effectively prevents us from touching the
        * element while it is discovering. ie. Greying it out. */
        if (currentSensor.getHasBeenDiscovered())
        {
            holder.mBlockingOverlay.setVisibility(View.GONE);
        }
        else
        {
            holder.mBlockingOverlay.setVisibility(View.VISIBLE);
        }

        /* Tag the element to know who was selected */
        holder.mSelectCheckbox.setTag(position);

        /* Render whether the item is checked on the checkbox */
        boolean isChecked = currentSensor.getIsSelected();

        // The listener is detached while the stored state is applied. Otherwise setChecked would
        // run the selection rules and call notifyDataSetChanged during binding.
        holder.mSelectCheckbox.setOnCheckedChangeListener(null);
        holder.mSelectCheckbox.setChecked(isChecked);
        // The observer is told on every bind, not only when a checkbox changes.
        mSelectionChangedObserver.selectionHasChanged();
        holder.mSelectCheckbox.setOnCheckedChangeListener(new SelectionOnCheckChangedListener());

        holder.mIsHighCheckbox.setTag(position);
        Sensor.HighLowEnum direction = currentSensor.getDirectionState();
        // Detached for the same reason, so that setChecked here writes no direction back to the
        // sensors.
        holder.mIsHighCheckbox.setOnCheckedChangeListener(null);
        // Every branch sets both markers and the box, since the row may be recycled from another
        // sensor.
        if (direction == Sensor.HighLowEnum.LOW)
        {
            holder.mHighMarker.setVisibility(View.GONE);
            holder.mLowMarker.setVisibility(View.VISIBLE);
            holder.mIsHighCheckbox.setChecked(false);
        }
        else if (direction == Sensor.HighLowEnum.HIGH)
        {
            holder.mHighMarker.setVisibility(View.VISIBLE);
            holder.mLowMarker.setVisibility(View.GONE);
            holder.mIsHighCheckbox.setChecked(true);
        }
        else
        {
            holder.mHighMarker.setVisibility(View.GONE);
            holder.mLowMarker.setVisibility(View.GONE);
            holder.mIsHighCheckbox.setChecked(false);
        }

        holder.mIsHighCheckbox.setOnCheckedChangeListener(new IsHighOnCheckChangedListener());

        // Read by the spinner's onItemSelected to find this row's sensor.
        holder.mPairedMacSpinner.setTag(position);

        String unit = mUnitManager.getCurrentPressureUnit().toString();
        /* Update the pressure value */
        double maxPressure = currentSensor.getMaxPressure();
        // A negative value means the sensor lacks that property and shows as not applicable.
        // Stored values are in the default unit and are converted to the current unit for display.
        if (maxPressure >= 0.0)
        {
            double maxConverted = mUnitManager.getDefaultUnitToCurrentUnitPressureValue((float) maxPressure);
            holder.mMaxPressureValue.setText(String.valueOf(maxConverted));
        }
        else
        {
            holder.mMaxPressureValue.setText(R.string.not_applicable);
        }

        /* Set the pressure unit */
        holder.mMaxPressureUnit.setText(unit);

        double minPressure = currentSensor.getMinPressure();
        if (minPressure >= 0.0)
        {
            double minConverted = mUnitManager.getDefaultUnitToCurrentUnitPressureValue((float) minPressure);
            holder.mMinPressureValue.setText(String.valueOf(minConverted));
        }
        else
        {
            holder.mMinPressureValue.setText(R.string.not_applicable);
        }

        /* Set the pressure unit */
        holder.mMinPressureUnit.setText(unit);

        holder.mMacAddress.setText(currentSensor.getMACAddress());

        if (currentSensor.getPairedMacAddress() != null)
        {
            /* Extra guard against an empty paired MAC string. */
            if (!currentSensor.getPairedMacAddress().equals(""))
            {
                holder.mPairedMacAddress.setText(currentSensor.getPairedMacAddress());
            }
        }
        else
        {
            holder.mPairedMacAddress.setText(mContext.getString(R.string.none));
        }

        /* Make sure the dropdown menu is set to the first item */
        holder.mPairedMacSpinner.setSelection(0);
        return convertView;
    }

    private class ViewHolder
    {
        private TextView mLowMarker;
        private TextView mHighMarker;
        private CheckBox mSelectCheckbox;
        private CheckBox mIsHighCheckbox;
        private TextView mMacAddress;
        private TextView mPairedMacAddress;
        private TextView mMinPressureValue;
        private TextView mMaxPressureValue;
        private TextView mMinPressureUnit;
        private TextView mMaxPressureUnit;
        private Spinner mPairedMacSpinner;

        private View mBlockingOverlay;
    }

    /**
     *
     * We need a custom adapter so as to remove the initial item in the spinner
     * dropdown.
     */
    private class PairingSpinnerAdapter extends ArrayAdapter<String>
    {
        /**
         * Position in the dropdown that is drawn as an empty, zero-height view.
         */
        private int mHidingItemIndex;

        public PairingSpinnerAdapter(@NonNull Context context, int resource, @NonNull List<String> objects, int hidingIndex)
        {
            super(context, resource, objects);

            mHidingItemIndex = hidingIndex;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            View v;

            // The other branch passes null instead of convertView, so the blank TextView is never
            // reused as a real row.
            if (position == mHidingItemIndex)
            {
                // Return a "blank" component for the view, this doesn't occupy any
                // real estate
                TextView blankText = new TextView(getContext());
                v = blankText;
                blankText.setVisibility(View.GONE);
                blankText.setHeight(0);
            }
            else
            {
                v = super.getDropDownView(position, null, parent);
            }

            return v;
        }
    }

    /**
     * Checking an unpaired sensor deselects every other sensor. Checking a paired sensor selects
     * it with its partner and deselects every unpaired sensor, while other pairs keep their state.
     */
    private class SelectionOnCheckChangedListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int position = (Integer)buttonView.getTag();

            mCheckStates.put(position, isChecked);
            /* Let's make sure to check and only allow one item to be selected or
            * two items if they are paired. */
            Sensor current = getItem(position);
            String pairedMac = current.getPairedMacAddress();

            // This is set before the partner checks, so on the unknown-partner path below the
            // sensor stays selected, alone.
            current.setIsSelected(isChecked);
            if (pairedMac != null && !pairedMac.equals(""))
            {
                /* First, let's check to see if the mac address that's paired is actually
                * discovered or not. */
                Sensor targetSensor = getSensorByMAC(pairedMac);
                // The partner MAC matches no listed sensor. The pairing is dropped and the sensor
                // is then selected as an unpaired one.
                if (targetSensor == null)
                {
                    /* The paired MAC doesn't belong to any listed sensor; warn the user. */
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.sensor_discovered_wrong_paired_sensor_title);
                    builder.setMessage(R.string.sensor_discovered_wrong_paired_sensor_message);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    /* When we have issues of a non-existent pair-mac address, set paired address to null */
                    current.setPairedMacAddress(null);
                    for (Sensor s : mPairingList)
                    {
                        if (s != current)
                        {
                            s.setIsSelected(false);
                        }
                    }
                }
                else if (!targetSensor.getHasBeenDiscovered())
                {
                    /* The paired sensor hasn't been discovered yet; warn the user. */
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.sensor_discovered_paired_not_discovered_title);
                    builder.setMessage(R.string.sensor_discovered_paired_not_discovered_message);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    /* Turn the current selection and its paired sensor back to unchecked. */
                    current.setIsSelected(false);
                    targetSensor.setIsSelected(false);

                    // Redraw so the row's checkbox drops back to unchecked.
                    notifyDataSetChanged();
                    return;
                }
                else
                {
                    mCheckStates.put(position, isChecked);
                    current.setIsSelected(isChecked);
                    targetSensor.setIsSelected(isChecked);

                    /* Turn off the selection of other items */
                    for (Sensor s : mPairingList)
                    {
                        /* So, we want to turn off the selection of all items that match:
                        * null for paired or empty for paired
                         */
                        if (s.getPairedMacAddress() == null || s.getPairedMacAddress().isEmpty())
                        {
                            s.setIsSelected(false);
                        }
                    }
                }
            }
            else
            {
                /* We only want to show a single selection if we aren't paired */
                for(Sensor s: mPairingList)
                {
                    if (!s.getMACAddress().equals(current.getMACAddress()))
                    {
                        s.setIsSelected(false);
                    }
                }
            }

            // Reached only after the selection rules above have been applied.
            mSelectionChangedObserver.selectionHasChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * Checking marks this sensor HIGH and its partner LOW; unchecking clears both. On an unpaired
     * row, or one whose partner is not listed, nothing is stored, so the redraw puts the box back
     * to unchecked.
     */
    private class IsHighOnCheckChangedListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int position = (Integer)buttonView.getTag();

            Sensor current = getItem(position);
            String targetMAC = current.getPairedMacAddress();
            if (targetMAC != null && !targetMAC.isEmpty() && getSensorByMAC(targetMAC) != null)
            {
                Sensor paired = getSensorByMAC(targetMAC);
                if (isChecked)
                {
                    current.setDirectionState(Sensor.HighLowEnum.HIGH);
                    paired.setDirectionState(Sensor.HighLowEnum.LOW);
                }
                else
                {
                    current.setDirectionState(Sensor.HighLowEnum.NONE);
                    paired.setDirectionState(Sensor.HighLowEnum.NONE);
                }
            }

            notifyDataSetChanged();
        }
    }
}
