/*
 * Keeps an in-memory list of logged readings and leaves saving, loading and adding records to
 * subclasses through the abstract methods. Each reading is a Record, an inner class that bundles
 * differential pressure, flow, their units, the valve, up to two sensors, a timestamp and the
 * valve handle position. getLoggerType decides from a CSV file's header line which of the two
 * LoggerType kinds the file holds. showErrorMessage raises a dialog whose OK button dismisses it
 * and then finishes the Activity passed in as the Context.
 */
package com.alrevel.hydronicapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class Logger implements Serializable {
    private static final long serialVersionUID = 1L;

    protected static final String DEFAULT_MAC = "00:00:00:00:00:00";
    public static final String CSV_EXTENSION = ".csv";
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss a";

    protected MainApplication mApplication;
    protected ValveManager mValveManager;

    /**
     * Protected so subclasses can fill it; getLogCount reports its size and resetLogs empties it.
     */
    protected ArrayList<Record> mLoggedRecords = new ArrayList<>();

    public enum LoggerType {
        /**
         * A header of 6 columns or more is classified as this kind, because getLoggerType only
         * checks for more than the pressure size of 5 and never uses this 8.
         */
        FLOWLOGGER("FlowLogger", 8),
        PRESSURELOGGER("PressureLogger", 5);

        String mLoggerTypeString;
        /**
         * Number of comma-separated header columns this kind of log is treated as having.
         * getLoggerType compares a file's header against the pressure value only.
         */
        int mLoggerTypeParameterSize;

        LoggerType(String loggerTypeString, int loggerTypeParameterSize) {
            mLoggerTypeString = loggerTypeString;
            mLoggerTypeParameterSize = loggerTypeParameterSize;
        }

        public int parameterSize() {
            return mLoggerTypeParameterSize;
        }

        @Override
        public String toString() {
            return mLoggerTypeString;
        }
    }

    public void resetLogs() {
        mLoggedRecords.clear();
        mLoggedRecords = new ArrayList<>();
    }

    public int getLogCount() {
        return mLoggedRecords.size();
    }

    /**
     * Determines what kind of log a CSV holds from the number of its headers.
     * @param file File with CSV
     * @return FLOWLOGGER when there are more headers than a pressure log has, otherwise PRESSURELOGGER;
     * null when the file is missing.
     */
    public static LoggerType getLoggerType(File file) {
        // A null or nonexistent file yields null rather than a type, so callers must check for
        // null before using the result.
        if (file != null && file.exists()) {
            BufferedReader br = null;
            FileReader fr = null;
            int headerCount = 0;

            //grab the files header
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                // Only the first line is read and it is split on every comma, so a quoted field
                // containing a comma counts as extra columns. An empty file has no header.
                String firstLine = br.readLine();
                String []headers = firstLine == null ? new String[0] : firstLine.split(",");
                headerCount = headers.length;
            } catch (IOException e) {
                // On a read failure headerCount stays 0, so the method still returns
                // PRESSURELOGGER instead of failing.
                e.printStackTrace();
            }
            finally {
                try {
                    // Closing the BufferedReader also closes the wrapped FileReader, so the second
                    // close has no further effect.
                    if (br != null) br.close();
                    if (fr != null) fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //determine if this is a FlowLogger or PressureLogger from the header
            if (headerCount > LoggerType.PRESSURELOGGER.parameterSize()) {
                return LoggerType.FLOWLOGGER;
            } else {
                return LoggerType.PRESSURELOGGER;
            }
        } else {
            return null;
        }
    }

    /**
     * Each subclass implements file persistence and record creation; the boolean that the add
     * methods return has whatever meaning the subclass gives it.
     */
    public abstract void saveRecords(Context context, File file);
    public abstract ArrayList<Record> loadRecordsForViewing(Context context, File file);
    public abstract boolean addPressureRecord(Sensor sensor);
    public abstract boolean addFlowRecord(double dp, UHHUnits dpUnit, double flow, UHHUnits flowUnit, Valve valve, Sensor sensor1, Sensor sensor2, double valveHandlePosition);

    /**
     * The context must be an Activity, because the OK listener finishes it.
     */
    protected void showErrorMessage(Context context, String alertTitle, String alertText) { //show the alert message
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(alertTitle);
        builder.setMessage(alertText);
        builder.setPositiveButton(R.string.ok, new ErrorMessageOKListener(context));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //close the activity when the alert has been dismissed.
    private class ErrorMessageOKListener implements DialogInterface.OnClickListener {
        private Context mContext;

        ErrorMessageOKListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before the Activity is finished; a Context that is not an
            // Activity makes the cast below throw ClassCastException.
            dialog.dismiss();
            ((Activity)mContext).finish();
        }
    }

    /**
     * A non-static inner class, so each Record keeps a reference to its enclosing Logger, and
     * serializing a Record also writes that Logger. mIndex is not set by the constructor and stays
     * 0 until setIndex is called.
     */
    public class Record implements Serializable {
        private double mHandlePos;
        private double mDP;
        private UHHUnits mDpUnit;
        private double mFlow;
        private UHHUnits mFlowUnit;
        private Valve mValve;
        private Sensor mFirstSensor;
        private Sensor mSecondSensor;
        /**
         * Held as a boxed Long, so it is null if the caller passes null.
         */
        private Long mDate;
        private int mIndex;
        private String mDateString;

        public Record(Long date, double dp, UHHUnits dpUnit, double flow, UHHUnits flowUnit, Valve valve, Sensor firstSensor, Sensor secondSensor, double valveHandlePos) {
            mHandlePos = valveHandlePos;
            mDP = dp;
            mDpUnit = dpUnit;
            mFlow = flow;
            mFlowUnit = flowUnit;
            mValve = valve;
            mFirstSensor = firstSensor;
            mSecondSensor = secondSensor;
            mDate = date;
        }

        public int getIndex() {
            return mIndex;
        }

        public void setIndex(int index) {
            mIndex = index;
        }

        public double getDP() {
            return mDP;
        }

        public UHHUnits getDpUnit() {
            return mDpUnit;
        }

        public double getFlow() {
            return mFlow;
        }

        public UHHUnits getFlowUnit() {
            return mFlowUnit;
        }

        public Valve getValve() {
            return mValve;
        }

        public Sensor getFirstSensor() {
            return mFirstSensor;
        }

        public Sensor getSecondSensor() {
            return mSecondSensor;
        }

        public Long getDate() {
            return mDate;
        }

        public String getDateString() {
            return mDateString;
        }

        public double getHandlePos() {
            return mHandlePos;
        }
    }
}
