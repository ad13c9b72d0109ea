/*
 * Feeds a ListView with one row per pair of sensors, showing each sensor's MAC address, connection
 * state, high or low marker and pressure, plus the pair's differential pressure and flow converted
 * into the units currently chosen in UnitManager. Rows are recycled through a ViewHolder kept in
 * the row view's tag, and every bind rewrites all shown values and listeners for the pair at that
 * position. For a valve that is not a fixed orifice, each row also shows a handle position button
 * that opens an input dialog; pressing Enter or Done parses the number, and updateHandlePos checks
 * it against the valve's open and close positions before it writes the value to both sensors and
 * redraws. The log checkbox marks at most one pair as logging, and only while the parent
 * activity's logger holds no entries.
 */
package com.alrevel.hydronicapp.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.ui.DisplayFlowScreen;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.UnitManager;
import com.alrevel.hydronicapp.util.Valve;
import com.alrevel.hydronicapp.util.ValveManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A class used for the ListView on the display flow screen.
 *
 */
public class DisplayFlowAdapter extends BaseAdapter{

    private Context mContext;
    private MainApplication mMainApplication;
    private UnitManager mUnitManager;
    private ValveManager mValveManager;
    /**
     * Read again at the start of every getView, so a change to the selected valve shows up on the
     * next redraw; updateHandlePos takes its open and close range from this same field.
     */
    private Valve mSelectedValve;
    private DisplayFlowScreen mParentActivity;
    /**
     * Overwritten on every getView with the holder of the row being bound; the listener classes
     * never read it, so they do not depend on which row was bound last.
     */
    private ViewHolder holder;

    /**
     * The list passed to the constructor is stored as the same object, not copied, so logging
     * flags and handle positions set here change the sensors the caller holds.
     */
    private ArrayList<SerializablePair<Sensor, Sensor>> mSensorPairList;

    /**
     * The context must be a DisplayFlowScreen activity whose application is MainApplication, or
     * one of the casts throws; getValveManager loads the manager from preferences, or creates and
     * stores a new one.
     */
    public DisplayFlowAdapter(Context context, ArrayList<SerializablePair<Sensor, Sensor>> sensors) {
        this.mContext = context;
        this.mSensorPairList = sensors;
        this.mMainApplication = (MainApplication) mContext.getApplicationContext();
        this.mUnitManager = mMainApplication.getUnitManager();
		this.mValveManager = mMainApplication.getValveManager(mContext);
        this.mSelectedValve = this.mValveManager.getSelectedValve(mContext);
        this.mParentActivity = (DisplayFlowScreen)context;
    }

    @Override
    public int getCount() {
        return mSensorPairList.size();
    }

    @Override
    public SerializablePair<Sensor, Sensor> getItem(int position) {
        return mSensorPairList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids follow positions rather than pairs if the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        this.mSelectedValve = this.mValveManager.getSelectedValve(this.mContext);
        // Views are inflated and looked up only for a new row; a recycled row gets its holder back
        // from the tag set below.
        if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.flow_list_item_layout, parent, false);
            
            holder.mLogCheckbox = (CheckBox)convertView.findViewById(R.id.flow_log_checkbox);
            holder.mFirstMac = (TextView)convertView.findViewById(R.id.flow_first_mac);
            holder.mFirstConnState = (TextView)convertView.findViewById(R.id.flow_first_conn_state);
            holder.mFirstHigh = convertView.findViewById(R.id.flow_first_high);
            holder.mFirstLow = convertView.findViewById(R.id.flow_first_low);
            holder.mFirstPressure = (TextView)convertView.findViewById(R.id.flow_first_pressure);
            holder.mFirstPressureUnit = (TextView)convertView.findViewById(R.id.flow_first_pressure_unit);
            holder.mSecondMac = (TextView)convertView.findViewById(R.id.flow_second_mac);
            holder.mSecondConnState = (TextView)convertView.findViewById(R.id.flow_second_conn_state);
            holder.mSecondHigh = convertView.findViewById(R.id.flow_second_high);
            holder.mSecondLow = convertView.findViewById(R.id.flow_second_low);
            holder.mSecondPressure = (TextView)convertView.findViewById(R.id.flow_second_pressure);
            holder.mSecondPressureUnit = (TextView)convertView.findViewById(R.id.flow_second_pressure_unit);
            holder.mHandlePosLayout = (ConstraintLayout)convertView.findViewById(R.id.flow_handle_pos_layout);
            holder.mHandlePos = (Button)convertView.findViewById(R.id.flow_handle_pos);
            holder.mClosePos = (TextView)convertView.findViewById(R.id.flow_close_pos);
            holder.mOpenPos = (TextView)convertView.findViewById(R.id.flow_open_pos);
            holder.mDp = (TextView)convertView.findViewById(R.id.flow_dp);
            holder.mDPUnit = (TextView)convertView.findViewById(R.id.flow_dp_unit);
            holder.mFlow = (TextView)convertView.findViewById(R.id.flow_flow);
            holder.mFlowUnit = (TextView)convertView.findViewById(R.id.flow_flow_unit);

            // This listener and the hidden markers are only starting values; both are set again
            // below on every bind.
            holder.mLogCheckbox.setOnCheckedChangeListener(new LogOnCheckChangedListener());
            holder.mFirstHigh.setVisibility(View.GONE);
            holder.mFirstLow.setVisibility(View.GONE);
            holder.mSecondHigh.setVisibility(View.GONE);
            holder.mSecondLow.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        SerializablePair<Sensor, Sensor> sensorPair = getItem(position);
        Sensor first = sensorPair.getFirst();
        Sensor second = sensorPair.getSecond();

        if(!this.mSelectedValve.getIsFixedOrifice()){
            /* If it is not a fixed orifice valve then we need to show the valve layout */
            holder.mHandlePosLayout.setVisibility(View.VISIBLE);
            String handlePosText = String.valueOf(first.getValveHandlePos()); //Default to first selected sensor valve pos
            holder.mHandlePos.setText(handlePosText);
            // A new listener is made on every bind so that a recycled row's button edits the pair
            // now shown in it, not the pair it showed before.
            holder.mHandlePos.setOnClickListener(new HandlePosOnClickListener(this.mContext, sensorPair));
            Locale locale;
            // Configuration.getLocales exists from API 24 (N); older releases fall back to the
            // single locale field.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = this.mContext.getResources().getConfiguration().getLocales().get(0);
            } else{
                locale= this.mContext.getResources().getConfiguration().locale;
            }
            // Two decimals in the user's locale, for example an open position of 3.5 gives "3.50",
            // or "3,50" in a comma locale, and this text is then placed into the string resource's
            // format.
            String openNumber = String.format(locale, "%.2f", this.mSelectedValve.getOpenPos());
            String opened = String.format(this.mContext.getString(R.string.valve_select_open), openNumber);
            String closeNumber = String.format(locale, "%.2f", this.mSelectedValve.getClosePos());
            String closed = String.format(this.mContext.getString(R.string.valve_select_close), closeNumber);
            holder.mOpenPos.setText(opened);
            holder.mClosePos.setText(closed);
        } else {
            holder.mHandlePosLayout.setVisibility(View.GONE);
        }

        // LogOnCheckChangedListener reads this tag to find which pair the checkbox belongs to, so
        // it must be refreshed on every bind of a recycled row.
        holder.mLogCheckbox.setTag(position);

        // White card when both sensors are connected, red card otherwise
        Drawable bg = (first.getConnStatus() == BluetoothProfile.STATE_CONNECTED
                && second.getConnStatus() == BluetoothProfile.STATE_CONNECTED)
                ? mContext.getResources().getDrawable(R.drawable.white_card)
                : mContext.getResources().getDrawable(R.drawable.red_card);
        convertView.setBackground(bg);

        // Detach the listener so that restoring the checked state does not trigger it
        holder.mLogCheckbox.setOnCheckedChangeListener(null);
        // The box shows as checked only when both sensors of the pair are logging.
        if(first.getIsLogging() && second.getIsLogging()){
            holder.mLogCheckbox.setChecked(true);
        } else {
            holder.mLogCheckbox.setChecked(false);
        }
        holder.mLogCheckbox.setOnCheckedChangeListener(new LogOnCheckChangedListener());

        holder.mFirstMac.setText(first.getMACAddress());
        updateConnState(holder.mFirstConnState, first);
        holder.mSecondMac.setText(second.getMACAddress());
        updateConnState(holder.mSecondConnState, second);

        /* The first sensor is the high one: show its high marker and the second's low marker */
        if(first.getDirectionState() == Sensor.HighLowEnum.HIGH){
            holder.mFirstHigh.setVisibility(View.VISIBLE);
            holder.mFirstLow.setVisibility(View.GONE);
            holder.mSecondHigh.setVisibility(View.GONE);
            holder.mSecondLow.setVisibility(View.VISIBLE);
        }
        /* Otherwise show the first sensor's low marker and the second's high marker */
        else{
            holder.mFirstHigh.setVisibility(View.GONE);
            holder.mFirstLow.setVisibility(View.VISIBLE);
            holder.mSecondHigh.setVisibility(View.VISIBLE);
            holder.mSecondLow.setVisibility(View.GONE);
        }

        if(!this.mSelectedValve.getIsFixedOrifice()){
            String handlePosText = String.valueOf(first.getValveHandlePos()); //Default to first selected sensor valve pos
            holder.mHandlePos.setText(handlePosText);
        }

        // Pressures are passed to the converter as floats and printed with String.valueOf without
        // rounding, so the text shows every digit the conversion yields.
        double pressureFirst = first.getPressureWithOffset();
        double pressureSecond = second.getPressureWithOffset();

        double displayPressureFirst = this.mUnitManager.getDefaultUnitToCurrentUnitPressureValue((float) pressureFirst);
        double displayPressureSecond = this.mUnitManager.getDefaultUnitToCurrentUnitPressureValue((float) pressureSecond);

        holder.mFirstPressure.setText(String.valueOf(displayPressureFirst));
        holder.mSecondPressure.setText(String.valueOf(displayPressureSecond));

        String currentPressureUnit = this.mUnitManager.getCurrentPressureUnit().toString();
        holder.mFirstPressureUnit.setText(currentPressureUnit);
        holder.mSecondPressureUnit.setText(currentPressureUnit);

        // Differential pressure and flow for the whole pair are both read from the first sensor
        // only.
        double dpOfPair = first.getDP();
        double displayDiffPressure = this.mUnitManager.getDefaultUnitToCurrentUnitDiffPressureValue((float) dpOfPair);
        String currentDiffPressureUnit = this.mUnitManager.getCurrentDiffPressureUnit().toString();
        holder.mDp.setText(String.valueOf(displayDiffPressure));
        holder.mDPUnit.setText(currentDiffPressureUnit);

        double flowOfPair = first.getFlow();
        double displayFlow = this.mUnitManager.getDefaultUnitToCurrentUnitVolumeFlowValue((float) flowOfPair);
        String currentFlowUnit = this.mUnitManager.getCurrentVolumeFlowUnit().toString();
        holder.mFlow.setText(String.valueOf(displayFlow));
        holder.mFlowUnit.setText(currentFlowUnit);

        return convertView;
    }

    /**
     * The range check works whichever end is larger, and both ends count as in range. With open 0
     * and close 4, a value of 2.5 passes; with open 4 and close 0 the second branch checks the
     * same span; 5 fails either way. When open equals close, only that exact value passes. A
     * refused value shows a toast and leaves the dialog open.
     */
    private void updateHandlePos(DialogInterface dialog, double handlePos, SerializablePair<Sensor, Sensor> sensorPair){
        boolean inRange = (this.mSelectedValve.getOpenPos() < this.mSelectedValve.getClosePos())
                ? (handlePos >= this.mSelectedValve.getOpenPos()
                && handlePos <= this.mSelectedValve.getClosePos())
                : (handlePos <= this.mSelectedValve.getOpenPos()
                && handlePos >= this.mSelectedValve.getClosePos());
        if(inRange){
            dialog.dismiss();
            // Both sensors get the same position, so the row's button, which shows the first
            // sensor's value, matches whichever sensor is read.
            Sensor s1 = sensorPair.mFirst; Sensor s2 = sensorPair.mSecond;
            s1.setValveHandlePos(handlePos);
            s2.setValveHandlePos(handlePos);
            // Redraws every row so the button text picks up the new handle position.
            this.notifyDataSetChanged();
        } else {
            // The value was out of range
            Toast.makeText(this.mContext, R.string.flow_reading_handle_out_of_range, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view holder of each of the listed sensor items.
     *
     */
    private class ViewHolder{//holds each of the drawable items for easier loading

        private CheckBox mLogCheckbox;
        private TextView mFirstMac;
        private TextView mFirstConnState;
        /**
         * The high and low markers are kept as plain Views because only their visibility is
         * changed.
         */
        private View mFirstHigh;
        private View mFirstLow;
        private TextView mFirstPressure;
        private TextView mFirstPressureUnit;
        private TextView mSecondMac;
        private TextView mSecondConnState;
        private View mSecondHigh;
        private View mSecondLow;
        private TextView mSecondPressure;
        private TextView mSecondPressureUnit;
        private ConstraintLayout mHandlePosLayout;
        private Button mHandlePos;
        private TextView mClosePos;
        private TextView mOpenPos;
        private TextView mDp;
        private TextView mDPUnit;
        private TextView mFlow;
        private TextView mFlowUnit;
    }

    /**
     * Handles the Enter key in the handle position field, so the value can be confirmed from the
     * keyboard as well as through the Done button.
     */
    private class KeyboardDoneOnClickListener implements View.OnKeyListener {
        DialogInterface mDialog;
        EditText mEditText;
        SerializablePair<Sensor, Sensor> mPair;

        private KeyboardDoneOnClickListener(DialogInterface dialog,
                                   EditText editText,
                                   SerializablePair<Sensor, Sensor> pair) {
            this.mDialog = dialog;
            this.mEditText = editText;
            this.mPair = pair;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on key down, so one press is handled once. Returning true consumes the
            // key. Empty text, or text that is not a number, shows a toast and returns false.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER))) {
                if((mEditText != null) && (!mEditText.getText().toString().equals(""))){
                    try {
                        double handlePos =
                                Double.parseDouble(mEditText.getText().toString());
                        // updateHandlePos closes the dialog only when the value is in range; the
                        // key is consumed either way.
                        DisplayFlowAdapter.this.updateHandlePos(mDialog, handlePos, this.mPair);
                        return true;
                    } catch (NumberFormatException e) {
                        Toast.makeText(mContext, R.string.flow_reading_blank_handle_number, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The text field was missing or empty
                    Toast.makeText(mContext, R.string.flow_reading_blank_handle_number, Toast.LENGTH_LONG).show();
                }
            }
            // Other keys and key-up events are not consumed, so the EditText still handles normal
            // typing.
            return false;
        }
    }

    /**
     * Builds a new input dialog on every click, prefilled with the pair's current handle position.
     */
    @SuppressLint("InflateParams")
    private class HandlePosOnClickListener implements View.OnClickListener {
        private EditText mHandlePosEdit;
        private SerializablePair<Sensor, Sensor> mPair;
        /**
         * Shadows the adapter's mContext inside this listener and its nested classes.
         */
        private Context mContext;

        private HandlePosOnClickListener(Context context,
                                               SerializablePair<Sensor, Sensor> pair) {
            this.mPair = pair;
            this.mContext = context;
        }

        @Override
        public void onClick(View v) {
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the view is handed to the dialog, which has no
            // parent in the list.
            View layout = inflater.inflate(R.layout.valve_pos_dialog, null, false);
            this.mHandlePosEdit = (EditText)layout.findViewById(R.id.flow_handle_dialog_handle_pos);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            builder.setView(layout);
            // The same listener is given to the builder and to the button bound again after show,
            // so both paths parse and check input the same way.
            final HandlePosDoneOnClickListener doneListener = new HandlePosDoneOnClickListener(this.mPair);
            builder.setPositiveButton(R.string.done, doneListener);
            builder.setNegativeButton(R.string.cancel, new HandlePosCancelOnClickListener());

            final AlertDialog dialog = builder.create();
            // Asks for the soft keyboard to appear with the dialog so the number can be typed at
            // once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            // Done is bound again once shown, so that the dialog closes only through
            // updateHandlePos and stays open for a value it refuses.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    doneListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                }
            });

            Sensor sensor = this.mPair.mFirst; // We arbitrarily get the first one
            // The key listener gets the created dialog so that Enter can dismiss it through
            // updateHandlePos.
            this.mHandlePosEdit.setOnKeyListener(new KeyboardDoneOnClickListener(dialog, this.mHandlePosEdit, this.mPair));
            // The text is set after the listeners, and because the dialog is already showing, the
            // field opens with the current value to edit.
            this.mHandlePosEdit.setText(String.valueOf(sensor.getValveHandlePos()));
        }

        /**
         * Reads mHandlePosEdit from the enclosing listener, which onClick assigns before the
         * dialog is shown, so the field is set whenever Done is pressed.
         */
        private class HandlePosDoneOnClickListener implements DialogInterface.OnClickListener {
            private SerializablePair<Sensor, Sensor> mPair;
            private HandlePosDoneOnClickListener(SerializablePair<Sensor, Sensor> pair){
                this.mPair = pair;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text and text that is not a number both give the same toast, and the
                // dialog stays open in either case.
                if((mHandlePosEdit != null) && (!mHandlePosEdit.getText().toString().equals(""))){
                    try {
                        double handlePos =
                                Double.parseDouble(mHandlePosEdit.getText().toString());
                        DisplayFlowAdapter.this.updateHandlePos(dialog, handlePos, this.mPair);
                    } catch (NumberFormatException e) {
                        Toast.makeText(mContext, R.string.flow_reading_blank_handle_number, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The text field was missing or empty
                    Toast.makeText(mContext, R.string.flow_reading_blank_handle_number, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Closes the dialog without changing either sensor.
         */
        private class HandlePosCancelOnClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
    }

    /**
     * A helper class for the onCheckChangedListener for the checkbox for each sensor pair that is logged.
     *
     */
    private class LogOnCheckChangedListener implements
            CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if(mParentActivity.getLogger().getLogCount() == 0){// The logged pair can only be changed while the log is empty

                // The tag holds the row position set during getView and is boxed as an Integer, so
                // the cast unboxes it.
                int position = (int) view.getTag();
                SerializablePair<Sensor, Sensor> pair = getItem(position);

                Sensor first = pair.getFirst();
                Sensor second = pair.getSecond();

                // Clears logging on every pair first, so at most one pair logs. For example, if
                // pair 0 is logging and the box on pair 2 is checked, pair 0 is cleared and only
                // pair 2 is set; unchecking a box leaves no pair logging.
                for(SerializablePair<Sensor, Sensor> sensorPair : mSensorPairList) {
                    sensorPair.getFirst().setIsLogging(false);
                    sensorPair.getSecond().setIsLogging(false);
                }

                if(isChecked) {
                    first.setIsLogging(true);
                    second.setIsLogging(true);
                } else {
                    first.setIsLogging(false);
                    second.setIsLogging(false);
                }

                // Redraws the rows so the other checkboxes show that their pairs were cleared.
                notifyDataSetChanged();
            } else {

                // Puts the box back to its earlier state, because the logged pair cannot change
                // once the log holds entries.
                view.setChecked(!isChecked); // cancel log changing
            }
        }
    }

    /**
     * Maps BluetoothProfile connection states to text. Any other value leaves the view's current
     * text unchanged.
     */
    private void updateConnState(TextView connStateView, Sensor sensor){
        // Uses the same BluetoothProfile state constants that getView checks to pick the white or
        // red card.
        switch (sensor.getConnStatus()){
            case BluetoothProfile.STATE_CONNECTED:{
                connStateView.setText(R.string.connected);
                break;
            }
            case BluetoothProfile.STATE_DISCONNECTED:{
                connStateView.setText(R.string.disconnected);
                break;
            }
            case BluetoothProfile.STATE_DISCONNECTING:{
                connStateView.setText(R.string.disconnecting);
                break;
            }
            case BluetoothProfile.STATE_CONNECTING:{
                connStateView.setText(R.string.connecting);
                break;
            }
        }
    }
}
