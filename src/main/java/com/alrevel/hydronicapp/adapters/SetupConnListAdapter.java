/*
 * Shows one row per Sensor with its MAC address, connection status and min/max pressure converted
 * into the pressure unit chosen in the app's UnitManager. The constructor fetches that UnitManager
 * once from the application context, so the context's application must be a MainApplication or the
 * cast fails. getView reuses rows through a ViewHolder kept in each row's tag, then fills them
 * from the sensor at that position and hands the status text to updateConnectionState.
 * getAllSensors returns the same list the adapter reads its rows from.
 */
package com.alrevel.hydronicapp.adapters;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.UnitManager;

import java.util.ArrayList;

public class SetupConnListAdapter extends BaseAdapter
{
    private ArrayList<Sensor> mSensorList;
    private Context mContext;
    /**
     * Shared by every getView call and overwritten on each, so it refers only to the row being
     * filled right now.
     */
    private SetupConnListAdapter.ViewHolder holder;
    private UnitManager mUnitManager;

    public SetupConnListAdapter(Context context, ArrayList<Sensor> sensorList)
    {
        mContext = context;
        mSensorList = sensorList;

        // Throws ClassCastException if the application object is not a MainApplication.
        MainApplication app = (MainApplication) context.getApplicationContext();
        mUnitManager = app.getUnitManager();
    }

    public ArrayList<Sensor> getAllSensors()
    {
        return mSensorList;
    }

    @Override
    public int getCount()
    {
        return mSensorList.size();
    }

    @Override
    public Sensor getItem(int position)
    {
        return mSensorList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Position doubles as the id, so ids shift whenever the list order changes.
        return position;
    }

    /**
     * @return Layout for a sensor connection list item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        if (convertView == null) {
            holder = new SetupConnListAdapter.ViewHolder();
            /* Inflate the adapter */
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.setup_conn_list_item_layout, parent, false);
            /* Map the view elements */
            holder.mMacAddress = (TextView) convertView.findViewById(R.id.setup_conn_mac);
            holder.mConnStatus = (TextView) convertView.findViewById(R.id.setup_conn_conn_status);
            holder.mMinPressure = (TextView) convertView.findViewById(R.id.setup_conn_min_pressuer);
            holder.mMinUnit = (TextView) convertView.findViewById(R.id.setup_conn_min_pressure_unit);
            holder.mMaxPressure = (TextView) convertView.findViewById(R.id.setup_conn_max_pressure);
            holder.mMaxUnit = (TextView) convertView.findViewById(R.id.setup_conn_max_unit);

            convertView.setTag(holder);
        } else {
            holder = (SetupConnListAdapter.ViewHolder) convertView.getTag();
        }

        Sensor currentSensor = getItem(position);

        /* Update the elements above */
        holder.mMacAddress.setText(currentSensor.getMACAddress());

        /* Populate the connection status appropriately */
        TextView connStatus = holder.mConnStatus;
        // A reused row keeps its old status text when the sensor's state is not one of the four
        // handled constants.
        updateConnectionState(connStatus, currentSensor);

        /* Set the scaled pressure */

        double min = currentSensor.getMinPressure();
        /*
            A negative pressure value means the sensor doesn't have that property,
            so the UI shows "not applicable" instead.
        */
        if (min >= 0.0)
        {
            // The stored double is narrowed to float before conversion, and the result is printed
            // with String.valueOf without rounding.
            double minConverted = mUnitManager.getDefaultUnitToCurrentUnitPressureValue((float)min);
            holder.mMinPressure.setText(String.valueOf(minConverted));
        }
        else
        {
            holder.mMinPressure.setText(R.string.not_applicable);
        }

        /* Get min/max unit as String, and set the unit to our textviews */
        String unit = mUnitManager.getCurrentPressureUnit().toString();
        // The unit string is read once per row and used for both the min and max labels, so both
        // always show the same unit.
        holder.mMinUnit.setText(unit);

        double max = currentSensor.getMaxPressure();
        // Same rule as the minimum: zero is a real reading and is shown, and only negative values
        // show the not-applicable text.
        if (max >= 0.0)
        {
            double maxConverted = mUnitManager.getDefaultUnitToCurrentUnitPressureValue((float)max);
            holder.mMaxPressure.setText(String.valueOf(maxConverted));
        }
        else
        {
            holder.mMaxPressure.setText(R.string.not_applicable);
        }

        holder.mMaxUnit.setText(unit);
        return convertView;
    }

    /**
     * Maps the four BluetoothGatt connection-state constants to their status strings; any other
     * value leaves the text as it was.
     */
    private void updateConnectionState(TextView textView, Sensor sensor)
    {
        int connState = sensor.getConnStatus();
        switch (connState)
        {
            case BluetoothGatt.STATE_DISCONNECTED:
                textView.setText(R.string.disconnected);
                break;
            case BluetoothGatt.STATE_CONNECTING:
                textView.setText(R.string.connecting);
                break;
            case BluetoothGatt.STATE_CONNECTED:
                textView.setText(R.string.connected);
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                textView.setText(R.string.disconnecting);
                break;
            // Unknown states neither clear nor change the text.
            default:
                break;
        }
    }

    private class ViewHolder
    {
        private TextView mMacAddress;
        private TextView mConnStatus;
        private TextView mMinPressure;
        private TextView mMaxPressure;
        private TextView mMinUnit;
        private TextView mMaxUnit;
    }

}
