/*
 * Shows the connection state and live pressure of one sensor, and records readings into a pressure
 * log that can be saved as a CSV file. onResume registers the broadcast receiver and binds or
 * reuses BluetoothLeService. Once the service connects, the screen asks it to connect to the
 * sensor. The receiver then moves the sensor through connection, service discovery, the rate
 * write, min/max setup and notifications, and each data broadcast updates the damped pressure. The
 * Sensor, the logger and mLogging are shared between the UI thread and a background logging loop;
 * view updates are posted back through runOnUiThread. mShouldClose decides whether onPause ends
 * the Bluetooth session, and only the save dialog's Yes clears it.
 */
package com.alrevel.hydronicapp.ui;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.service.BluetoothLeService;
import com.alrevel.hydronicapp.util.GattAttributes;
import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.PressureLogger;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;
import com.alrevel.hydronicapp.util.UnitManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Single-sensor mode: shows the first sensor of the stored pair (the second is only a placeholder
 * and is never connected) with its live pressure, and logs it as a pressure log.
 */
public class DisplayPressureScreen extends AppCompatActivity {
    /**
     * Request code used to recognise the save chooser's result in onActivityResult.
     */
    private static final int SAVE_FILE_CHOOSER_REQUEST_KEY = 888;

    private MainApplication mMainApplication;
    private UnitManager mUnitManager;
    private BluetoothLeService mBluetoothService;
    /**
     * Created once per activity, so the same instances can be unregistered and bound again on
     * later resumes.
     */
    private final PressureBroadcastReceiver mBroadcastReceiver = new PressureBroadcastReceiver();
    private final PressureServiceConnection mServiceConnection = new PressureServiceConnection();
    private Sensor mSensor;
    /**
     * Null until notifications have been started; onPause switches off this same list of
     * characteristics.
     */
    private ArrayList<String> mNotificationChars;
    /**
     * Holds records until they are saved or deleted; its count enables Save and blocks leaving the
     * screen.
     */
    private final Logger mLogger = new PressureLogger();
    private TextView mConnState;
    private TextView mPressure;
    private TextView mPressureUnit;
    private TextView mLoggedPoints;
    private EditText mDuration;
    private Button mSaveLogsBtn;
    /**
     * True by default, so any pause other than one caused by opening the save chooser closes the
     * connection.
     */
    private boolean mShouldClose = true;
    /**
     * Also read by the background logging loop, which stops when this becomes false.
     */
    protected boolean mLogging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_pressure_screen);

        // Installs a process-wide default handler, which covers every thread that has no handler
        // of its own, the logging loop included.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, DisplayPressureScreen.class));

        setSupportActionBar((Toolbar) findViewById(R.id.pressure_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Keeps the display on while readings are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mMainApplication = (MainApplication) getApplicationContext();
        mUnitManager = mMainApplication.getUnitManager();
        // Takes the first sensor of the first stored pair; the pair's second sensor is never used
        // here.
        mSensor = mMainApplication.getSelectedSensorPairs(this).get(0).getFirst();

        ((TextView) findViewById(R.id.pressure_mac)).setText(mSensor.getMACAddress());
        mConnState = (TextView) findViewById(R.id.pressure_conn_state);
        mPressure = (TextView) findViewById(R.id.pressure_value);
        mPressureUnit = (TextView) findViewById(R.id.pressure_unit);
        mLoggedPoints = (TextView) findViewById(R.id.log_logged_points);
        mDuration = (EditText) findViewById(R.id.log_duration);
        mSaveLogsBtn = (Button) findViewById(R.id.log_save_log_btn);

        findViewById(R.id.log_log_btn).setOnClickListener(new StartLoggingBtnOnClickListener());
        mSaveLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askToSave();
            }
        });
        // Sets the counter and the enabled state of Save from whatever the logger holds at start.
        updateLogViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Unregistering first keeps a repeated resume from registering twice; on the first
            // resume nothing is registered yet, and the resulting IllegalArgumentException is only
            // printed.
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Uses the filter built by DisplayFlowScreen, so both screens listen to the same GATT
        // actions.
        registerReceiver(mBroadcastReceiver, DisplayFlowScreen.makeGattUpdateReceiverFilter());

        // Only one branch runs per resume: bind when there is no service yet, rewrite the rate if
        // another screen changed it, or otherwise reconnect a sensor that is not connected.
        // startService keeps the service alive on its own, not only while bound.
        if(mBluetoothService == null) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            startService(gattServiceIntent);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
        else if(mMainApplication.getShouldResetDataRate()) {
            mBluetoothService.setRate(mSensor, mMainApplication.getDataRate());
        }
        else if(mSensor.getConnStatus() != BluetoothProfile.STATE_CONNECTED) {
            mBluetoothService.connect(mSensor.getMACAddress());
        }

        // Restores closing after a return from the save chooser, so the next ordinary pause ends
        // the session.
        mShouldClose = true;
        // The reset request is consumed here, whichever branch ran.
        mMainApplication.setShouldResetDataRate(false);
        updateSensorViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Opening the save chooser keeps the connection and notifications.
        if(mShouldClose && mBluetoothService != null) {
            if(mNotificationChars != null) {
                // Switches notifications off (false) before closing, using the characteristics
                // remembered when they were started.
                mBluetoothService.startNotifications(mSensor.getMACAddress(), mNotificationChars, false);
            }
            mBluetoothService.close();
        }
    }

    private void updateSensorViews() {
        // Any status other than connected or connecting, disconnecting included, is shown as
        // disconnected.
        switch(mSensor.getConnStatus()) {
            case BluetoothProfile.STATE_CONNECTED:
                mConnState.setText(R.string.connected);
                break;
            case BluetoothProfile.STATE_CONNECTING:
                mConnState.setText(R.string.connecting);
                break;
            default:
                mConnState.setText(R.string.disconnected);
                break;
        }
        // The sensor stores pressure in the default unit; the unit manager converts it to the
        // user's chosen unit for display.
        double displayPressure = mUnitManager.getDefaultUnitToCurrentUnitPressureValue((float) mSensor.getPressure());
        mPressure.setText(String.valueOf(displayPressure));
        mPressureUnit.setText(mUnitManager.getCurrentPressureUnit().toString());
    }

    // Notifications start on the main data characteristic of the sensor's make and firmware
    private void startNotification(Intent intent) {
        // The broadcast must carry the written device name; a null name would throw at startsWith.
        String deviceName = intent.getStringExtra(BluetoothLeService.WRITTEN_DEVICE_NAME);
        ArrayList<String> chars = new ArrayList<>();
        // A name starting with the MEAS make selects the MEAS data characteristic; otherwise the
        // firmware check picks the new or old Phoenix pressure characteristic.
        if(deviceName.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString())) {
            chars.add(GattAttributes.MEAS_PRESSURE_TEMP_DATA);
        }
        else if(mBluetoothService.isNewPhoenixFWFromAddress(mSensor.getMACAddress())) {
            chars.add(GattAttributes.PHOENIX_NEW_PRESSURE);
        }
        else {
            chars.add(GattAttributes.PHOENIX_OLD_PRESSURE);
        }
        // Remembered so onPause can stop exactly these notifications.
        mNotificationChars = chars;
        mBluetoothService.startNotifications(mSensor.getMACAddress(), chars, true);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. Broadcasts for any other
     * address are ignored.
     */
    private class PressureBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an address extra also fails this check, because equals(null) is
            // false.
            if(!mSensor.getMACAddress().equals(intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY))) {
                return;
            }
            switch(action) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    mSensor.setConnStatus(BluetoothProfile.STATE_CONNECTED);
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    // When the service reports it is already connecting again, the sensor shows
                    // connecting instead of disconnected.
                    mSensor.setConnStatus(intent.getBooleanExtra(BluetoothLeService.IS_CONNECTING_KEY, false)
                            ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTED);
                    break;
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    // Discovery is followed by the rate write; its write broadcast continues the
                    // setup below.
                    mBluetoothService.setRate(mSensor, mMainApplication.getDataRate());
                    break;
                case BluetoothLeService.ACTION_GATT_CHARACTER_WRITTEN:
                    // New Phoenix firmware has its min/max read before the notifications start
                    if(mBluetoothService.isNewPhoenixFWFromAddress(mSensor.getMACAddress())) {
                        mBluetoothService.setMinMaxValue(mSensor);
                    }
                    else {
                        startNotification(intent);
                    }
                    break;
                case BluetoothLeService.ACTION_SET_MEAS_MIN_MAX:
                    // Min and max default to 0 when the extras are missing. The sensor is
                    // registered with its range before notifications start.
                    mSensor.setMinPressure(intent.getDoubleExtra(BluetoothLeService.MIN_PRESSURE_KEY, 0));
                    mSensor.setMaxPressure(intent.getDoubleExtra(BluetoothLeService.MAX_PRESSURE_KEY, 0));
                    mBluetoothService.registerSensor(mSensor);
                    startNotification(intent);
                    break;
                case BluetoothLeService.ACTION_SET_PHOENIX_MIN_MAX:
                    // Phoenix reports a single value, which becomes the maximum, while the minimum
                    // is fixed at 0.
                    mSensor.setMinPressure(0);
                    mSensor.setMaxPressure(intent.getDoubleExtra(BluetoothLeService.MIN_MAX_PRESSURE_KEY, 0));
                    mBluetoothService.registerSensor(mSensor);
                    startNotification(intent);
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    // The application's current damping is passed with every reading, so a damping
                    // change applies from the next reading.
                    mSensor.setPressure(intent.getDoubleExtra(BluetoothLeService.PRESSURE_VALUE_KEY, 0),
                            mMainApplication.getDamping());
                    break;
            }
            // Runs for every broadcast with this address, even for actions not listed above.
            updateSensorViews();
        }
    }

    private class PressureServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is used directly in
            // this process.
            mBluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothService.initialize()) {
                finish();
            }
            // The state is shown as connecting before the request is made, so the screen reflects
            // it without waiting for a broadcast.
            mSensor.setConnStatus(BluetoothProfile.STATE_CONNECTING);
            updateSensorViews();
            mBluetoothService.connect(mSensor.getMACAddress());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next onResume start and bind the service again.
            mBluetoothService = null;
        }
    }

    /*************************************************************************************************
     * Logging
     ************************************************************************************************/
    private class StartLoggingBtnOnClickListener implements View.OnClickListener {
        /**
         * An empty duration shows a warning. A duration of 0 or less logs a single point at once,
         * and a positive duration starts timed logging in the background.
         */
        @Override
        public void onClick(View v) {
            // Clicks are ignored while a timed run is active.
            if(mLogging) {
                return;
            }
            String duration = mDuration.getText().toString();
            if(duration.equals("")) {
                Toast.makeText(DisplayPressureScreen.this, R.string.flow_blank_duration_warning, Toast.LENGTH_LONG).show();
            }
            else if(Long.valueOf(duration) > 0) {
                // Example: a duration of "5" sets the end to now + 5000 ms.
                final long endTime = System.currentTimeMillis() + Long.valueOf(duration) * 1000;
                mLogging = true;
                // Runs on AsyncTask's shared background executor, so UI work inside the loop has
                // to be posted to the main thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass logs, sleeps for the data rate in ms, then checks the
                        // deadline. With a 1000 ms rate and 5 s, that gives about five or six
                        // points. Choosing Yes or deleting in a dialog also clears the flag and
                        // ends the loop early.
                        while(mLogging) {
                            logPoint();
                            try {
                                Thread.sleep(mMainApplication.getDataRate());
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                            }
                            if(System.currentTimeMillis() > endTime) {
                                // The flag is cleared before the dialog is posted, so the loop
                                // exits on its next check.
                                mLogging = false;
                                askToSave();
                            }
                        }
                    }
                });
            }
            else {
                // A zero or negative duration logs one point at once on the UI thread.
                logPoint();
            }
        }
    }

    private void logPoint() {
        // Records the sensor's current state. This can run on the background thread, which is why
        // updateLogViews posts to the UI thread.
        mLogger.addPressureRecord(mSensor);
        updateLogViews();
    }

    // Updates the points counter, and enables Save only when at least one record exists
    private void updateLogViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = mLogger.getLogCount();
                mLoggedPoints.setText(String.valueOf(count));
                mSaveLogsBtn.setEnabled(count > 0);
            }
        });
    }

    private void askToSave() {
        // Posted to the main thread, because the timed loop calls this from its background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DisplayPressureScreen.this);
                builder.setTitle(R.string.flow_save_log_dialog_title);
                builder.setMessage(R.string.flow_save_log_dialog_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops logging and keeps the Bluetooth session through the pause that
                        // opening the chooser causes.
                        mLogging = false;
                        mShouldClose = false;
                        Intent intent = new Intent(DisplayPressureScreen.this, SaveFileChooserActivity.class);
                        // Tells the chooser which extension to use for the saved file.
                        intent.putExtra(FileChooserActivity.EXTENSION_NAME_KEY, Logger.CSV_EXTENSION);
                        startActivityForResult(intent, SAVE_FILE_CHOOSER_REQUEST_KEY);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No leads to a confirmation before anything is deleted; Cancel keeps the
                        // records and closes the dialog.
                        confirmDelete();
                    }
                });
                builder.setNeutralButton(R.string.cancel, null);
                builder.create().show();
            }
        });
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pressure_logging_delete_dialog_title);
        builder.setMessage(R.string.pressure_logging_delete_dialog_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLogging = false;
                // Clearing the flag also stops a timed run that is still going.
                mLogger.resetLogs();
                updateLogViews();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser leaves the records in place, so the user can try saving again.
        if (requestCode == SAVE_FILE_CHOOSER_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            mLogger.saveRecords(this, new File(data.getStringExtra(FileChooserActivity.FILE_RESULT_KEY)));
            // Records are cleared only after saveRecords has returned.
            mLogger.resetLogs();
            updateLogViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same checks as the back key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving is refused while unsaved records exist; otherwise the user is asked first.
     */
    @Override
    public void onBackPressed() {
        if(mLogger.getLogCount() > 0) {
            Toast.makeText(this, R.string.flow_leave_screen_while_logging, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_screen_confirmation_title);
        builder.setMessage(R.string.leave_screen_confirmation_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Makes sure the pause that follows leaving ends the Bluetooth session.
                mShouldClose = true;
                DisplayPressureScreen.super.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
    }
}
