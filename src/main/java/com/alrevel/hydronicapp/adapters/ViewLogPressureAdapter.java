/*
 * Binds logger records to ListView rows showing each record's index and a pressure column. Rows
 * are reused through a ViewHolder kept in the view's tag, and their background colours alternate
 * by position.
 */
package com.alrevel.hydronicapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.UnitManager;

import java.util.ArrayList;

public class ViewLogPressureAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Logger.Record> mRecords;
    private MainApplication mMainApp;
    private UnitManager mUnitManager;
    private ViewHolder holder;

    public ViewLogPressureAdapter(Context context, ArrayList<Logger.Record> records) {
        mContext = context;
        mRecords = records;
        mMainApp = (MainApplication) context.getApplicationContext();
        mUnitManager = mMainApp.getUnitManager();
    }

    private class ViewHolder {

        private TextView mIndex;
        private TextView mPressure;
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public Logger.Record getItem(int i) {
        return mRecords.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup vg) {

        if (view== null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view= inflater.inflate(R.layout.pressure_view_logs_adapter_layout, vg, false);

            // Initialize the ViewHolder and store it as a Tag.
            holder.mIndex = view.findViewById(R.id.pressure_view_logs_record_index);
            holder.mPressure = view.findViewById(R.id.pressure_logs_record_pressure);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Reset on every bind since a recycled view keeps its previous row's colour; position 0 is
        // grey and position 1 is white.
        if (i % 2 == 1) {
            view.setBackgroundColor(Color.WHITE);
        } else {
            view.setBackgroundColor(Color.LTGRAY);
        }

        int index;
        double pressure;
        Logger.Record record = getItem(i);

        index = record.getIndex();
        // The pressure column is filled from the record's getDP value.
        pressure = record.getDP();

        holder.mIndex.setText(String.valueOf(index));
        // Printed with String.valueOf, so 4.0 shows as "4.0", with no unit or rounding.
        holder.mPressure.setText(String.valueOf(pressure));

        return view;
    }
}
