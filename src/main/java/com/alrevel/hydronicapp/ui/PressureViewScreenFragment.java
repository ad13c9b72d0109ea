/*
 * Shows one pressure log: the sensor MAC address, a list of records through
 * ViewLogPressureAdapter, and a header naming the differential pressure unit. The records arrive
 * as a serializable fragment argument, and the first record supplies both the MAC and the unit for
 * the whole view.
 */
package com.alrevel.hydronicapp.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.adapters.ViewLogPressureAdapter;
import com.alrevel.hydronicapp.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * This fragment is a view for displaying the contents of a pressure log.
 *
 */

public class PressureViewScreenFragment extends Fragment {

    private TextView mMAC;
    private TextView mPressureHeader;
    private ListView mLogsList;
    private ViewLogPressureAdapter mLogsAdapter;
    private ArrayList<Logger.Record> mLogList;

    public static final String PRESSURE_LOG_LIST_KEY = "PressureLogList";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here; the returned view is attached by the
        // fragment framework.
        View view = inflater.inflate(R.layout.pressure_log_view_fragment_layout, container, false);

        //  Grab the arraylist from arguments
        mLogList = (ArrayList<Logger.Record>)getArguments().getSerializable(PRESSURE_LOG_LIST_KEY);

        //  Assign mac address screen
        mMAC = (TextView) view.findViewById(R.id.pressure_view_logs_mac);
        // The arguments must hold a list under PRESSURE_LOG_LIST_KEY with at least one record,
        // because get(0) is read here and again for the unit.
        String macString = mLogList.get(0).getFirstSensor().getMACAddress();
        mMAC.setText(macString);

        //  Setup list of the readings
        mLogsList = (ListView)view.findViewById(R.id.pressure_view_logs_record_list);
        mLogsAdapter = new ViewLogPressureAdapter(getContext(), mLogList);
        mLogsList.setAdapter(mLogsAdapter);

        //  Properly setup the pressure header
        mPressureHeader = (TextView)view.findViewById(R.id.pressure_view_logs_pressure_header);

        // From Android N the configuration exposes a locale list whose first entry is the primary
        // locale; earlier versions only have the single locale field.
        Locale locale;

        //  Check whether need to use new android N method of getting locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            locale = getResources().getConfiguration().locale;
        }

        String pressureUnit = mLogList.get(0).getDpUnit().toString();
        String format = getString(R.string.view_logs_pressure_header);

        // The unit string fills the resource format's placeholder, so a unit whose toString is
        // "kPa" appears in the header text.
        mPressureHeader.setText(String.format(locale, format, pressureUnit));

        return view;
    }
}
