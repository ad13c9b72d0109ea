/*
 * Shows a flow log: the valve make and model, two sensor MAC addresses, unit-labelled column
 * headers, and one row per record through ViewLogFlowAdapter. The records come from the fragment
 * arguments under FLOW_LOG_LIST_KEY. Every header detail is taken from the first record, so the
 * list must not be empty; an empty list shows a message dialog and finishes the host activity.
 */
package com.alrevel.hydronicapp.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.adapters.ViewLogFlowAdapter;
import com.alrevel.hydronicapp.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class FlowViewScreenFragment extends Fragment {

    public static final String FLOW_LOG_LIST_KEY = "FlowLogList";

    private ListView mLogsList;
    private ViewLogFlowAdapter mLogsAdapter;
    private ArrayList<Logger.Record> mLogList;
    private TextView mValveMake, mValveModel, mHighMAC, mLowMAC, mDpHeader, mFlowHeader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.flow_log_view_fragment_layout, container, false);
        // The arguments must be set and must hold a serialized list under this key. The cast is
        // unchecked, so a wrong element type only fails later, when a record is read.
        mLogList  = (ArrayList<Logger.Record>) this.getArguments().getSerializable(FLOW_LOG_LIST_KEY);

        mValveMake = view.findViewById(R.id.flow_view_logs_valve_make);
        mValveModel = view.findViewById(R.id.flow_view_logs_valve_model);

        // Will only throw exception if the logs were corrupt in some way
        String make = null;
        String model = null;

        try {
            // With an empty list, get(0) throws here, before any text view is filled.
            make = mLogList.get(0).getValve().getMake();
            model = mLogList.get(0).getValve().getModel();
        } catch (IndexOutOfBoundsException e) {
            final Context context = getContext();
            // The dialog uses the context captured before finish is called. The view is returned
            // without its remaining fields filled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainApplication) getActivity().getApplicationContext()).showMessageDialog(context,
                            getString(R.string.logger_inconsistent_logs_title), getString(R.string.logger_inconsistent_logs_message));
                }
            });
            getActivity().finish();
            return view;
        }
        mValveMake.setText(make);
        mValveModel.setText(model);

        mHighMAC = view.findViewById(R.id.flow_view_logs_high_mac);
        mLowMAC = view.findViewById(R.id.flow_view_logs_low_mac);

        String lowMAC, highMAC;
        // The first record's first sensor is shown as high and its second sensor as low.
        highMAC = mLogList.get(0).getFirstSensor().getMACAddress();
        lowMAC = mLogList.get(0).getSecondSensor().getMACAddress();

        mHighMAC.setText(highMAC);
        mLowMAC.setText(lowMAC);

        mLogsList = view.findViewById(R.id.flow_view_logs_record_list);
        mLogsAdapter = new ViewLogFlowAdapter(this.getContext(), mLogList);
        mLogsList.setAdapter(mLogsAdapter);

        mDpHeader = view.findViewById(R.id.flow_view_logs_dp_header);
        mFlowHeader = view.findViewById(R.id.flow_view_logs_flow_header);

        Locale locale;
        // From Android N the configuration holds a list of locales, and its first entry is used;
        // older versions read the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = getResources().getConfiguration().locale;
        }

        String dpHeader, flowHeader, dpAbbr, flowAbbr;
        dpAbbr = mLogList.get(0).getDpUnit().toString();

        dpHeader = getString(R.string.view_logs_dp_header);
        // The header string is a format pattern, and the unit's toString text fills its
        // placeholder; a unit printing as "kPa" appears inside the header text.
        mDpHeader.setText(String.format(locale, dpHeader, dpAbbr));

        flowAbbr = mLogList.get(0).getFlowUnit().toString();
        flowHeader = getString(R.string.view_logs_flow_header);
        mFlowHeader.setText(String.format(locale, flowHeader, flowAbbr));

        return view;
    }
}
