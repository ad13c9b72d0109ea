/*
 * Binds logger records to ListView rows, each showing the record's index, getDP value, flow and
 * handle position as plain text. Each inflated row is reused through a ViewHolder kept in its tag,
 * and rows alternate background colour by position.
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

public class ViewLogFlowAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Logger.Record> mRecords;
    private MainApplication mMainApp;
    private UnitManager mUnitManager;
    private ViewHolder holder;

    public ViewLogFlowAdapter(Context context, ArrayList<Logger.Record> records) {
        mContext = context;
        // The caller's list is kept as is, so later changes to it reach the rows only after
        // notifyDataSetChanged.
        mRecords = records;
        mMainApp = (MainApplication) context.getApplicationContext();
        mUnitManager = mMainApp.getUnitManager();
    }

    private class ViewHolder {

        private TextView mIndex;
        private TextView mDp;
        private TextView mFlow;
        private TextView mHandlePos;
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
            view= inflater.inflate(R.layout.flow_view_logs_adapter_layout, vg, false);

            // Initialize the ViewHolder and store it as a Tag.
            holder.mIndex = view.findViewById(R.id.view_logs_record_index);
            holder.mDp= view.findViewById(R.id.view_logs_record_dp);
            holder.mFlow = view.findViewById(R.id.view_logs_record_flow);
            holder.mHandlePos = view.findViewById(R.id.view_logs_record_handle_pos);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Odd positions are white and even ones light grey, so the first row, at position 0, is
        // grey. The colour is set on every bind because a recycled view keeps the colour of the
        // row it last showed.
        if (i % 2 == 1) {
            view.setBackgroundColor(Color.WHITE);
        } else {
            view.setBackgroundColor(Color.LTGRAY);
        }

        int index;
        double dp, flow, handlePos;
        Logger.Record record = getItem(i);

        index = record.getIndex();
        dp = record.getDP();
        flow = record.getFlow();
        handlePos = record.getHandlePos();

        // String.valueOf uses Java's default number formatting, so 12.5 shows as "12.5" and 3.0 as
        // "3.0", with no unit and no fixed number of decimals.
        holder.mIndex.setText(String.valueOf(index));
        holder.mDp.setText(String.valueOf(dp));
        holder.mFlow.setText(String.valueOf(flow));
        holder.mHandlePos.setText(String.valueOf(handlePos));

        return view;
    }
}
