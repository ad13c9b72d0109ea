/*
 * Shows live differential pressure and flow for each selected sensor pair across the selected
 * valve, driven by broadcasts from a bound BluetoothLeService. onCreate builds the views and list
 * adapter. onResume registers the receiver and then either binds the service or reconnects sensors
 * and rewrites data rates. The receiver routes each broadcast by device address: connect, then
 * services discovered (rate write), then characteristic written, then min/max, then notifications,
 * after which data broadcasts update pressure, DP and flow. Zeroing reuses the
 * written-characteristic broadcasts before gathering samples and averaging them into offsets. A
 * sliding panel logs points once or on a timed background loop and offers saving through a file
 * chooser.
 */
package com.alrevel.hydronicapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.adapters.DisplayFlowAdapter;
import com.alrevel.hydronicapp.service.BluetoothLeService;
import com.alrevel.hydronicapp.util.FlowLogger;
import com.alrevel.hydronicapp.util.GattAttributes;
import com.alrevel.hydronicapp.util.Log;
import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;
import com.alrevel.hydronicapp.util.UnitManager;
import com.alrevel.hydronicapp.util.Valve;
import com.alrevel.hydronicapp.util.ValveManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Its state lives in fields shared by the UI callbacks, the broadcast receiver, the inner
 * listeners and the background logging task, so most methods read or change the same flags.
 */
public class DisplayFlowScreen extends AppCompatActivity {
    private Toolbar mToolbar;
    private ValveManager mValveManager;
    private TextView mValveHeader;
    private ListView mPairListView;
    private PairListBroadcastReceiver mBroadcastReceiver;
    private PairListServiceConnection mServiceConnection;
    /**
     * Maps a device address to the notification characteristic UUIDs started for it.
     * startNotification fills it and stopNotifications walks it, so onPause only stops
     * notifications on devices that actually had them started.
     */
    private Map<String, ArrayList<String>> mDeviceCharacteristics;
    /**
     * Pairs come from MainApplication and the adapter displays this same list. Handlers change the
     * Sensor objects in place, and the rows only redraw after notifyDataSetChanged.
     */
    private ArrayList<SerializablePair<Sensor, Sensor>> mPairList;
    private BluetoothLeService mBluetoothService;
    private DisplayFlowAdapter mPairListAdapter;
    private SlidingUpPanelLayout mSlidingLayout;
    private ConstraintLayout mLoggingPanel;
    private ConstraintLayout mPullTabLayout;
    private ConstraintLayout mLoggingFooterLayout;
    private TextView mLoggedPoints;
    private EditText mDuration;
    private Button mStartLoggingBtn;
    private Button mSaveLogsBtn;
    /**
     * Created while the activity is constructed, so the delayed panel collapse posted here runs on
     * the main thread; stopPanelCollapse removes it again.
     */
    private final Handler mPanelCollapseHandler = new Handler();
    private Runnable mPanelCollapseRunnable;
    private Logger mLogger;
    /**
     * True from startZeroing until endZeroing. It decides which branch
     * receivedCharacteristicWritten takes: zeroing bookkeeping, or the normal first-connection
     * sequence.
     */
    private boolean mIsZeroing = false;
    private Handler mProgressBarHandler;
    private ProgressBar mProgressBar;
    /**
     * Smallest zero-reading count among sensors still short of NUMBER_OF_ZERO_SAMPLES; it is what
     * the zeroing progress bar shows.
     */
    private int mMinZeroSize = 0;
    private MainApplication mMainApplication;
    /**
     * Data rate in force before zeroing switched every sensor to the zeroing rate; endZeroing
     * writes it back to all sensors.
     */
    private int mOriginalRate = 1;
    private static final String TAG = "GATT_WATCH";
    private static final String DATA_TAG = "DATA_WATCH";
    private UnitManager mUnitManager;
    /**
     * True only while zero samples are being collected, set by startGathering once every rate
     * write succeeded and cleared before zeroSensor runs or by endZeroing.
     */
    private boolean mGettingAverage = false;
    private static final int COLLAPSE_FOOTER_TIMER = 2000;
    private boolean mHasLogPanelExpanded = false;
    private View mDialogView;
    /**
     * Scratch flag for one pass of updateZeroValues: it turns false when any sensor lacks readings
     * and is set back to true at the end of the pass.
     */
    private boolean mHaveAllReadings = true;
    /**
     * Address to rate-write success while zeroing, guarded by synchronizing on the map itself; it
     * is null outside zeroing.
     */
    private Map<String, Boolean> mResetDevices;
    private Window mWindow;
    private boolean shouldEnableSaveBtn = false;
    /**
     * Damping saved when zeroing forces damping to 1. endZeroing restores it and resets this to 1,
     * so when damping was already 1 or less, damping is set to 1 afterwards.
     */
    private int mPreviousDampingSize = 1;
    /**
     * Set to false just before opening a sibling screen so onPause keeps notifications and the
     * service running; onResume and the leave-screen confirmation set it back to true.
     */
    private boolean mShouldClose = true;
    private static final int NUMBER_OF_ZERO_SAMPLES = 10;
    /**
     * Set while the adapter reports TURNING_ON and cleared at ON. An OFF state arriving while it
     * is set makes the activity finish.
     */
    private boolean mBluetoothAdapterTurningOn = false;
    /**
     * The zeroing progress dialog; startZeroing and endZeroing dismiss any one still showing
     * before replacing or clearing it.
     */
    private AlertDialog mDialog;
    /**
     * True while the timed logging loop runs. The loop on a background thread ends when either it
     * or a save/delete button clears it.
     */
    protected boolean mLogging;

    /********************************************************************************************
     * Activity methods
     *******************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_flow_screen);

        // Replaces the process-wide default handler, so uncaught exceptions on every thread
        // without its own handler go to UncaughtErrorHandler.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, DisplayFlowScreen.class));

        mToolbar = (Toolbar) findViewById(R.id.flow_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mValveHeader = (TextView) findViewById(R.id.flow_valve_header);
        mPairListView = (ListView) findViewById(R.id.flow_list_view);

        //Get pieces of logger panel
        mLoggingPanel = (ConstraintLayout) findViewById(R.id.log_main_layout);
        mPullTabLayout = (ConstraintLayout) findViewById(R.id.log_pull_tab_layout);
        mLoggingFooterLayout = (ConstraintLayout) findViewById(R.id.log_panel_body_layout);
        mLoggedPoints = (TextView) findViewById(R.id.log_logged_points);
        mDuration = (EditText) findViewById(R.id.log_duration);
        mStartLoggingBtn = (Button) findViewById(R.id.log_log_btn);
        mSaveLogsBtn = (Button) findViewById(R.id.log_save_log_btn);

        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.flow_sliding_layout);

        mBroadcastReceiver = new PairListBroadcastReceiver(this);
        mServiceConnection = new PairListServiceConnection();

        mWindow = getWindow();
        // Keeps the screen on while readings are displayed; onPause clears the flag every time.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mMainApplication = (MainApplication) getApplicationContext();
        mValveManager = mMainApplication.getValveManager(this);
        mUnitManager = mMainApplication.getUnitManager();

        mValveHeader.setOnClickListener(new ValveSelectionOnClickListener(this));

        // Every sensor starts with the selected valve's open handle position, since calculateFlow
        // takes the handle position from the first sensor of each pair.
        mPairList = mMainApplication.getSelectedSensorPairs(this);
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            Sensor first = pair.getFirst();
            Sensor second = pair.getSecond();

            Valve valve = mValveManager.getSelectedValve(this);
            first.setValveHandlePos(valve.getOpenPos());
            second.setValveHandlePos(valve.getOpenPos());

        }

        // Lets focusable views inside each row receive focus instead of the row itself taking it.
        mPairListView.setItemsCanFocus(true);
        mPairListAdapter = new DisplayFlowAdapter(this, mPairList);
        mPairListView.setAdapter(mPairListAdapter);
        // A long press opens a dialog for connecting or disconnecting the two sensors of that row.
        mPairListView.setOnItemLongClickListener(new PairListViewOnItemLongClickListener(this));

        mDuration.setOnClickListener(new DurationOnClickListener());
        mDuration.setOnEditorActionListener(new DurationEnterActionListener(this));

        // Starts empty, so an onPause before any notification started skips stopNotifications.
        mDeviceCharacteristics = new HashMap<>();
        mBluetoothAdapterTurningOn = false;

        //Setup the slider if there is one
        if(mSlidingLayout != null) {
            mLogger = new FlowLogger();

            mSlidingLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
            mSlidingLayout.setCoveredFadeColor(getResources().getColor(android.R.color.transparent, null));
            mSlidingLayout.setOverlayed(true);
            // On a fresh instance the panel opens expanded and a collapse is scheduled
            // COLLAPSE_FOOTER_TIMER (2000) ms later. Tapping the duration field or the start
            // button cancels that collapse.
            if(!mHasLogPanelExpanded) {
                mSlidingLayout.setPanelState(PanelState.EXPANDED);
                collapsePanel(COLLAPSE_FOOTER_TIMER);
                mHasLogPanelExpanded = true;
            }

            mPullTabLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent, null));



            // Sizes are only known after layout, so the collapsed panel height is set in a
            // one-time layout listener. With a 300 px panel and a 220 px body the collapsed panel
            // shows 80 px, the pull tab part.
            mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    int logPanelHeight = mLoggingPanel.getHeight();
                    int footerLayoutHeight = mLoggingFooterLayout.getHeight();


                    mSlidingLayout.setPanelHeight(logPanelHeight - footerLayoutHeight);

                    // Removing the listener keeps the height from being recomputed on every later
                    // layout pass.
                    mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            mStartLoggingBtn.setOnClickListener(new StartLoggingBtnOnClickListener(this));
            mSaveLogsBtn.setOnClickListener(new SaveLogsBtnOnClickListener());
            // The logger is empty at this point, so this leaves the save button disabled until the
            // first point is logged.
            UpdateSaveLogBtn();
        }


        mSlidingLayout.addPanelSlideListener(new LogPanelSlideListener());
        // Only the pull tab starts a drag of the sliding panel.
        mSlidingLayout.setDragView(mPullTabLayout);
    }

    /********************************************************************************************
     * Handling of the view of the log panel
     *******************************************************************************************/
    public void collapsePanel(int time) {
        // Each call replaces the stored runnable, so stopPanelCollapse can only cancel the most
        // recently scheduled collapse. The delay is in milliseconds.
        mPanelCollapseRunnable = new Runnable() {
            @Override
            public void run() {
                mSlidingLayout.setPanelState(PanelState.COLLAPSED);
            }
        };

        mPanelCollapseHandler.postDelayed(mPanelCollapseRunnable, time);
    }

    private void stopPanelCollapse() {
        mPanelCollapseHandler.removeCallbacks(mPanelCollapseRunnable);
    }

    /**
     * Both callbacks are empty; the panel is only opened and closed by dragging or by the
     * scheduled collapse.
     */
    private class LogPanelSlideListener implements PanelSlideListener {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {

        }

    }

    public Logger getLogger() {
        return mLogger;
    }

    /********************************************************************************************
     * BL Service methods
     *******************************************************************************************/
    @Override
    protected void onPause() {
        super.onPause();

        // Teardown only runs when the user is leaving this screen: notifications stop, the context
        // menu is unregistered and the service closes its connections. When another screen of this
        // flow is opened, connections stay up.
        if(mShouldClose) {
            if (!mDeviceCharacteristics.isEmpty()) {
                stopNotifications();
            }

            // Any IllegalArgumentException here is printed and ignored so the rest of the teardown
            // still runs.
            try {
                unregisterForContextMenu(mPairListView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (mBluetoothService != null) {
                mBluetoothService.close();
            }
        }

        // Runs in every case, including when connections are kept.
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unregistering first keeps the receiver from being registered twice. The first time it
        // was never registered, so the IllegalArgumentException is expected and only printed.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        registerReceiver(mBroadcastReceiver, makeGattUpdateReceiverFilter());

        // With a service already bound, each pair either gets its data rate rewritten, when
        // MainApplication asks for a rate reset, or has any sensor that is not connected
        // reconnected. Without a service, binding starts and the connects happen in
        // onServiceConnected.
        if(mBluetoothService != null) {
            mBluetoothService.initialize();
            for(SerializablePair<Sensor, Sensor> pair : mPairList) {
                // Looks the sensors up in mPairList by address, which returns the first sensor
                // with that address.
                Sensor first = getSensorFromAddress(pair.getFirst().getMACAddress());
                Sensor second = getSensorFromAddress(pair.getSecond().getMACAddress());
                if(mMainApplication.getShouldResetDataRate()) {
                    Log.i(TAG, "Should connect to: " + pair.getFirst().getMACAddress() + " and " + pair.getSecond().getMACAddress());
                    mBluetoothService.setRate(first, mMainApplication.getDataRate());
                    mBluetoothService.setRate(second, mMainApplication.getDataRate());
                }

                else {
                    if (first.getConnStatus() != BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connecting to: " + pair.getFirst().getMACAddress());
                        mBluetoothService.connect(pair.getFirst().getMACAddress());

                    }

                    if (second.getConnStatus() != BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connecting to: " + pair.getSecond().getMACAddress());
                        mBluetoothService.connect(pair.getSecond().getMACAddress());
                    }
                }
            }
        }

        else {
            initializeService();
        }

        // Every resume puts the valve and every sensor back at the valve's open position, also
        // after returning from valve selection with a different valve.
        Valve selectedValve = mValveManager.getSelectedValve(this);
        selectedValve.setHandlePosition(selectedValve.getOpenPos());
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            Sensor first = getSensorFromAddress(pair.getFirst().getMACAddress());
            Sensor second = getSensorFromAddress(pair.getSecond().getMACAddress());

            first.setValveHandlePos(selectedValve.getOpenPos());
            second.setValveHandlePos(selectedValve.getOpenPos());
        }

        // Refreshes the header text with the current valve and redraws the rows.
        setupValve();

        mShouldClose = true;
        // Clears the reset request so the next resume only reconnects instead of rewriting rates
        // again.
        mMainApplication.setShouldResetDataRate(false);
    }

    private void setupValve() {
        String message = getString(R.string.flow_valve_header, mValveManager.getSelectedValve(this).toString());
        mValveHeader.setText(message);
        mPairListAdapter.notifyDataSetChanged();
    }

    //Mark the Pressure Sensor as connected.
    private void receivedConnected(Sensor sensor) {
        // The status is changed first, then the list is redrawn on the UI thread so the row shows
        // it.
        sensor.setConnStatus(BluetoothProfile.STATE_CONNECTED);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPairListAdapter.notifyDataSetChanged();
            }
        });
    }

    //Mark the Pressure Sensor as disconnected.
    private void receivedDisconnect(Sensor sensor, Intent intent) {
        // The extra tells a disconnect the service is retrying apart from a final one. A missing
        // extra counts as final and shows DISCONNECTED.
        boolean isConnecting = intent.getBooleanExtra(BluetoothLeService.IS_CONNECTING_KEY, false);

        if(isConnecting) {
            Log.i(TAG, "Setting status to CONNECTING.");
            sensor.setConnStatus(BluetoothProfile.STATE_CONNECTING);
        }
        else {
            Log.i(TAG, "Setting status to DISCONNECTED.");
            sensor.setConnStatus(BluetoothProfile.STATE_DISCONNECTED);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPairListAdapter.notifyDataSetChanged();
            }
        });
    }

    //Once the services have been discovered, write the data rate and rename MEAS sensors that still carry the old name
    private void receivedServiceDiscovered(Sensor sensor, Intent intent) {
        String address = sensor.getMACAddress();
        int dataRate = mMainApplication.getDataRate();
        Log.i(TAG, "Setting Data Rate for : " + address + " at a rate of: " + dataRate);
        // The confirmation of this rate write comes back as a written-characteristic broadcast,
        // which continues the connection sequence in receivedCharacteristicWritten.
        mBluetoothService.setRate(sensor, dataRate);

        // The enum constant is compared by identity; only MEAS sensors whose advertised name still
        // starts with the MEAS make name are renamed to the MEAS_DWYER name.
        if(sensor.getSensorMake() == Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME) {
            BluetoothDevice device = mBluetoothService.getDeviceFromService(address);
            if(device.getName().startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString())) {
                Log.i(TAG, "Sensor is a MEAS sensor with old name. RENAMING sensor.");
                String measName = Sensor.SensorMake.MEAS_DWYER_SENSOR_NAME.toString();
                mBluetoothService.setMEASName(measName, sensor.getMACAddress());
            }
        }
    }

    //When we receive the Min Max for the Phoenix sensor, initialize the sensor information with the Min/Max
    private void receivedSetPhoenixMinMax(Intent intent) {
        String address = intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
        Sensor sensor = getSensorFromAddress(address);

        // Phoenix sensors report only a maximum, so the minimum is fixed at 0. A missing extra
        // gives a maximum of 0.
        double maxPressure = intent.getDoubleExtra(BluetoothLeService.MIN_MAX_PRESSURE_KEY, 0);
        sensor.setMinPressure(0);
        sensor.setMaxPressure(maxPressure);
        // The sensor is registered with the service once its range is known and before
        // notifications are started.
        mBluetoothService.registerSensor(sensor);
        //Start the notification for this particular sensor
        startNotification(intent);

    }

    //When we receive the MIN / MAX information for the Meas sensor, initialize the sensor information with Min / Max
    private void receivedSetMEASMinMax(Intent intent) {
        String address = intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
        Sensor sensor = getSensorFromAddress(address);

        Log.i(TAG, "Processing MEAS " + address + " min/max information for display");
        // Both bounds come from the broadcast and each defaults to 0 when missing.
        double minPressure = intent.getDoubleExtra(BluetoothLeService.MIN_PRESSURE_KEY, 0);
        double maxPressure = intent.getDoubleExtra(BluetoothLeService.MAX_PRESSURE_KEY, 0);
        sensor.setMinPressure(minPressure);
        sensor.setMaxPressure(maxPressure);
        mBluetoothService.registerSensor(sensor);
        //Start the notification for this particular sensor
        startNotification(intent);
    }

    public void receivedDataAvailable(SerializablePair<Sensor, Sensor> pair, String address, Intent intent) {
        // A missing pressure extra reads as 0. Only the sensor whose address matches gets the
        // value; an address matching neither sensor of the pair ends the method.
        double availableData = intent.getDoubleExtra(BluetoothLeService.PRESSURE_VALUE_KEY, 0);
        Sensor dataSensor;
        if(pair.getFirst().getMACAddress().equals(address)) {
            dataSensor = pair.getFirst();
        }
        else if(pair.getSecond().getMACAddress().equals(address)) {
            dataSensor = pair.getSecond();
        }
        else {
            return;
        }

        int damping = mMainApplication.getDamping();
        // Stores the new reading together with the current damping setting, so the stored pressure
        // can differ from the raw value.
        dataSensor.setPressure(availableData, damping);

        Sensor firstSensor = pair.getFirst();
        Sensor secondSensor = pair.getSecond();

        // Runs before the offsets are applied, so zero samples are taken from the pressure without
        // the offset.
        updateZeroValues(pair);

        // Offset pressure is stored pressure minus zero offset: 12.5 with an offset of 0.3 gives
        // 12.2. Both sensors are recomputed, not just the one that reported.
        firstSensor.setPressureWithOffset(firstSensor.getPressure() - firstSensor.getZeroOffset());
        secondSensor.setPressureWithOffset(secondSensor.getPressure() - secondSensor.getZeroOffset());

        // Both sensors of a pair hold the same DP and flow, which is why logging reads them from
        // the first sensor only.
        double DP = calculateDP(firstSensor, secondSensor);
        firstSensor.setDP(DP);
        secondSensor.setDP(DP);

        // Flow uses the first sensor's handle position, which onCreate and onResume set to the
        // valve's open position.
        double flow = calculateFlow(DP, mValveManager.getSelectedValve(this), firstSensor.getValveHandlePos());
        firstSensor.setFlow(flow);
        secondSensor.setFlow(flow);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPairListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void receivedCharacteristicWritten(Context context, Intent intent) {
        Log.i(TAG, "In Display Flow's Received Written Char.");

        String charUUID = intent.getStringExtra(BluetoothLeService.CHARACTERISTIC_UUID_KEY);
        Log.i(TAG, "Characteristic UUID: " + charUUID);

        //If we're currently zeroing the sensors
        if(mIsZeroing) {
            String deviceAddress = intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);

            // A missing status reads as -1, which is not GATT_SUCCESS (0), so it counts as a
            // failed write and shows the error dialog.
            int status = intent.getIntExtra(BluetoothLeService.CHARACTERISTIC_WRITTEN_STATUS, -1);
            if(status != BluetoothGatt.GATT_SUCCESS) {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                errorDialog.setTitle(R.string.error_zeroing_title);
                errorDialog.setMessage(R.string.error_zeroing_message);
                errorDialog.create().show();
            }

            // One entry per address; a second write from the same device overwrites its entry
            // instead of adding one.
            boolean allSensorsReset = true;
            synchronized(mResetDevices) {
                mResetDevices.put(deviceAddress, status == BluetoothGatt.GATT_SUCCESS);
            }

            synchronized(mResetDevices) {
                //If we have received the successful write for all the sensors
                if (mResetDevices.size() == getCountOfSensors()) {
                    for (Map.Entry<String, Boolean> entry : mResetDevices.entrySet()) {
                        if (!entry.getValue()) {
                            allSensorsReset = false;
                        }
                    }

                    if (allSensorsReset) {
                        startGathering();
                    }
                    else {
                        endZeroing();
                    }
                }
            }
        }
        //Otherwise, we're just reseting the device from the initial connection.
        else {
            // Outside zeroing, a confirmed write comes from the connection sequence or from
            // endZeroing restoring rates. New Phoenix firmware asks for min/max first; the min/max
            // handlers then start notifications. Other sensors start notifications right away.
            String deviceAddress = intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
            Sensor sensor = getSensorFromAddress(deviceAddress);
            if(mBluetoothService.isNewPhoenixFWFromAddress(deviceAddress)) {
                //New Phoenix firmware has its min/max set before the notifications start
                mBluetoothService.setMinMaxValue(sensor);
            }
            else {
            //Otherwise just start the notification as before
                startNotification(intent);
            }
        }
    }

    //Once the MIN/MAX has been successfully set for each sensor, let's start pulling Notifications for the data from the sensors
    private void startNotification(Intent intent) {
        Log.i(TAG, "Building notification chars.");
        String deviceAddress = intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
        // The device name comes from the broadcast; both the written-characteristic and min/max
        // broadcasts that lead here are read with the same extra keys.
        String deviceName = intent.getStringExtra(BluetoothLeService.WRITTEN_DEVICE_NAME);

        // The characteristic depends on the name prefix: MEAS sensors use the pressure/temperature
        // one and Phoenix sensors use the new or old pressure one by firmware. A name matching
        // neither leaves the list empty.
        ArrayList<String> chars = new ArrayList<>();

        if(deviceName.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString())) {
            chars.add(GattAttributes.MEAS_PRESSURE_TEMP_DATA);
        }

        else if(deviceName.startsWith(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString())) {
            boolean isNewFirmware = mBluetoothService.isNewPhoenixFWFromAddress(deviceAddress);
            if(isNewFirmware) {
                chars.add(GattAttributes.PHOENIX_NEW_PRESSURE);
            }
            else {
                chars.add(GattAttributes.PHOENIX_OLD_PRESSURE);
            }
        }

        // Recorded before starting so stopNotifications in onPause can disable the same
        // characteristics; a repeat for the same address replaces the list.
        mDeviceCharacteristics.put(deviceAddress, chars);
        Log.i(TAG, "DISPLAY FLOW starting Notification for: " + deviceName + " " +  deviceAddress);
        mBluetoothService.startNotifications(deviceAddress, chars, true);
    }

    //Let's get rid of the gatts
    private void receivedAllGattsClosed() {
        // Unbinding, dropping the service reference and unregistering each catch
        // IllegalArgumentException, so a service already unbound or a receiver already gone only
        // prints a trace. A later onResume then binds afresh.
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        mBluetoothService = null;

        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    //Stop all the Notifications from the sensors
    private void stopNotifications() {
        for(Map.Entry<String, ArrayList<String>> pair : mDeviceCharacteristics.entrySet()) {
            String deviceAddress = pair.getKey();
            ArrayList<String> chars = pair.getValue();
            Log.i(TAG, "STOPPING NOTIFICATIONS FOR: " + deviceAddress);
            // The same service call with false disables the notifications that were enabled with
            // true.
            mBluetoothService.startNotifications(deviceAddress, chars, false);
        }
    }

    //While gathering zero samples, record the pair's pressures, update the progress and zero once every sensor has enough samples
    public void updateZeroValues(SerializablePair<Sensor, Sensor> pair) {
        // Does nothing unless startGathering has begun sample collection; each data broadcast for
        // a pair adds one reading to each of its two sensors.
        if(mGettingAverage) {
            Sensor firstSensor = pair.getFirst();
            Sensor secondSensor = pair.getSecond();

            // The current pressure, already damped with damping forced to 1, is added with the
            // sample count of 10 passed along.
            firstSensor.addZeroReading(firstSensor.getPressure(), NUMBER_OF_ZERO_SAMPLES);
            secondSensor.addZeroReading(secondSensor.getPressure(), NUMBER_OF_ZERO_SAMPLES);

            // Only pairs where either sensor still lacks enough readings add their two counts, so
            // an empty list means every sensor is done.
            ArrayList<Integer> sizes = new ArrayList<>();
            for(SerializablePair<Sensor, Sensor> pair2 : mPairList) {
                Sensor first = pair2.getFirst();
                Sensor second = pair2.getSecond();

                int firstSize = first.getZeroReadings().size();
                int secondSize = second.getZeroReadings().size();

                if(!first.getHasZeroReadings() || !second.getHasZeroReadings()) {
                    mHaveAllReadings = false;
                    sizes.add(firstSize);
                    sizes.add(secondSize);
                }
            }

            // Starting from 10 makes the bar show full when no sensor is short. Counts 4, 7 and 10
            // give progress 4 of 10.
            mMinZeroSize = NUMBER_OF_ZERO_SAMPLES;
            for(Integer size : sizes) {
                if(size < mMinZeroSize) {
                    mMinZeroSize = size;
                }
            }

            mProgressBarHandler = new Handler();
            // The progress update is posted to the handler of the calling thread, the receiver's
            // thread, instead of setting the bar inline.
            mProgressBarHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(mMinZeroSize);
                }
            });

            // When every sensor has enough readings, gathering stops before zeroSensor runs so
            // later broadcasts add no more samples.
            if(mHaveAllReadings) {
                mGettingAverage = false;
                zeroSensor();
            }

            // Reset for the next pass, since the flag can only turn false inside the loop.
            mHaveAllReadings = true;

        }
    }

    //DP is the high side's offset pressure minus the low side's offset pressure
    public double calculateDP (Sensor sensor1, Sensor sensor2) {
        double first;
        double second;
        double delta;
        // Whichever sensor is marked HIGH is the minuend; when sensor1 is not HIGH, sensor2 is
        // treated as high. High 20.0 and low 15.5 give 4.5, and swapping the marks gives -4.5.
        if(sensor1.getDirectionState() == Sensor.HighLowEnum.HIGH) {
            first = sensor1.getPressureWithOffset();
            second = sensor2.getPressureWithOffset();
        }
        else {
            first = sensor2.getPressureWithOffset();
            second = sensor1.getPressureWithOffset();
        }

        delta = first - second;

        return delta;
    }

    //Use valve coeffs and handle pos to calculate the flow
    public double calculateFlow(double dp, Valve valve, double valveHandlePos) {
        double coeff = 0.0;
        // A fixed orifice uses its single Cv value. A variable orifice evaluates a polynomial in
        // the handle position with coefficients ordered highest power first.
        if(valve.getIsFixedOrifice()) {
            coeff = valve.getCV();
        }
        else {
            int order = valve.getVariableOrificeCoefficients().length;
            double[] coeffs = valve.getVariableOrificeCoefficients();
            // For coefficients [0.5, 1.0, 2.0] at position 3 the sum is 0.5·9 + 1.0·3 + 2.0 = 9.5.
            // An empty coefficient array leaves the coefficient at 0, so flow is 0.
            for (int i = 0; i < order; i++) {
                double multiplier = Math.pow(valveHandlePos, order - 1 - i);
                coeff += coeffs[i] * multiplier;
            }
        }

        // Flow scales with the square root of |DP| and keeps its sign: a coefficient of 9.5 and DP
        // of -4 give -19. A DP of 0 gives 0.
        return coeff * Math.sqrt(Math.abs(dp)) * Math.signum(dp);
    }

    /********************************************************************************************
     * Zeroing
     *******************************************************************************************/
    @SuppressLint("InflateParams")
    private void startZeroing() {
        ArrayList<Sensor> sensors = new ArrayList<>();

        boolean hasAllSensors = true;
        // The loop stops at the first pair with a sensor that is not connected, and zeroing is
        // refused with an error dialog; nothing is changed in that case.
        for(SerializablePair<Sensor, Sensor> pair: mPairList) {
            sensors.add(pair.getFirst());
            sensors.add(pair.getSecond());

            if(pair.getFirst().getConnStatus() != BluetoothProfile.STATE_CONNECTED
                    || pair.getSecond().getConnStatus() != BluetoothProfile.STATE_CONNECTED) {
                hasAllSensors = false;
                break;
            }
        }

        if(!hasAllSensors) {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setTitle(R.string.error_not_all_sensors_connected_title);
            error.setMessage(R.string.error_not_all_sensors_connected_message);
            error.create().show();
            return;
        }

        // Resets zeroing state and starts a fresh result map so answers from an earlier attempt
        // don't count.
        mIsZeroing = true;
        mHaveAllReadings = true;
        mResetDevices = new HashMap<>();

        // Dismisses any zeroing dialog still showing so only one progress dialog exists.
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.pressuer_zeroing_wait_message));
        // Cancelling the dialog (back or tapping outside) calls endZeroing, which restores rates
        // and damping.
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new ProgressDialogOnCancelListener());
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        View dialogView = layoutInflater.inflate(R.layout.zeroing_dialog, null, false);
        dialogBuilder.setView(dialogView);
        mProgressBar = (ProgressBar) dialogView.findViewById(R.id.zero_progress_bar);

        // The bar's maximum matches the sample count, so progress reads directly as readings
        // gathered.
        mProgressBar.setMax(NUMBER_OF_ZERO_SAMPLES);
        mProgressBar.setProgress(0);
        mProgressBarHandler = new Handler();

        mDialog = dialogBuilder.create();
        mDialog.show();


        MainApplication mainApplication = (MainApplication) getApplicationContext();
        int damping = mainApplication.getDamping();
        // Damping above 1 is saved and forced to 1 so zero samples are not smoothed; endZeroing
        // restores the saved value.
        if(damping > 1) {
            mPreviousDampingSize = damping;
            mainApplication.setDamping(1);
        }


        // The current data rate is saved before every sensor is switched to the fixed zeroing rate
        // of MIN_DATA_RATE (500 ms). The write confirmations for these rate changes come back as CHARACTER_WRITTEN
        // broadcasts and drive receivedCharacteristicWritten. endZeroing restores the saved rate.
        mOriginalRate = mMainApplication.getDataRate();
        mBluetoothService.setDefaultRates(sensors, BluetoothLeService.MIN_DATA_RATE);
    }

    private void startGathering() {
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            Sensor first = pair.getFirst();
            Sensor second = pair.getSecond();

            // Each sensor's old zero readings are cleared before gathering, so samples from an
            // earlier attempt are not mixed in.
            first.resetZeroing();
            second.resetZeroing();
        }

        mHaveAllReadings = true;
        // From here on, each data broadcast feeds updateZeroValues until all sensors have enough
        // samples.
        mGettingAverage = true;
    }

    /**
     * Averages each sensor's gathered zero readings and applies the average as the sensor's zero offset.
     * A pair with too few or invalid readings gets an offset of 0 and a failure dialog is shown.
     */
    private void zeroSensor() {
        //With the averages calculated, we can set the offset of the value.
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            boolean fail = false;
            Sensor firstSensor = pair.getFirst();
            Sensor secondSensor = pair.getSecond();

            ArrayList<Double> firstZeroList = firstSensor.getZeroReadings();
            ArrayList<Double> secondZeroList = secondSensor.getZeroReadings();

            // Fewer than NUMBER_OF_ZERO_SAMPLES (10) readings on either sensor fails the pair even
            // when all values are valid.
            if(firstZeroList.size() < NUMBER_OF_ZERO_SAMPLES || secondZeroList.size() < NUMBER_OF_ZERO_SAMPLES) {
                fail = true;
            }

            double firstTotal = 0;
            for(double value : firstZeroList) {
                // A NaN reading fails the pair and stops that sensor's sum early.
                if(Double.isNaN(value)) {
                    fail = true;
                    break;
                }

                firstTotal += value;
            }

            double secondTotal = 0;
            for(double value : secondZeroList) {
                if(Double.isNaN(value)) {
                    fail = true;
                    break;
                }
                secondTotal += value;
            }

            // A failing pair gets offsets of 0 and its own failure dialog; continue lets the
            // remaining pairs still be zeroed.
            if(fail) {
                firstSensor.setZeroOffset(0);
                secondSensor.setZeroOffset(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.flow_zeroing_failed_title);
                builder.setMessage(R.string.flow_zeroing_failed_message);
                builder.create().show();
                continue;
            }

            // The offset is the mean reading: ten readings summing to 3.0 give an offset of 0.3.
            firstTotal = firstTotal / firstZeroList.size();
            secondTotal = secondTotal / firstZeroList.size();

            firstSensor.setZeroOffset(firstTotal);
            secondSensor.setZeroOffset(secondTotal);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPairListAdapter.notifyDataSetChanged();
            }
        });

        // Restores rates and damping once all pairs have been handled.
        endZeroing();
    }

    private void endZeroing() {
        // Reached from zeroSensor, from a failed rate write, or from cancelling the dialog. Since
        // mIsZeroing turns false first, the confirmations of the rate writes below go through the
        // normal connection branch of receivedCharacteristicWritten.
        mIsZeroing = false;
        mGettingAverage = false;
        MainApplication mainApplication = (MainApplication) getApplicationContext();
        // Puts back the damping saved by startZeroing; the saved value returns to its default of
        // 1.
        mainApplication.setDamping(mPreviousDampingSize);
        mPreviousDampingSize = 1;

        ArrayList<Sensor> sensorArrayList = new ArrayList<>();
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            sensorArrayList.add(pair.getFirst());
            sensorArrayList.add(pair.getSecond());
        }
        // Every sensor of every pair is set back to the rate in use before zeroing.
        mBluetoothService.setDefaultRates(sensorArrayList, mOriginalRate);
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        mResetDevices = null;
        mHaveAllReadings = true;
    }

    private int getCountOfSensors() {
        // Each pair holds two sensors, so three pairs expect six write answers during zeroing.
        return mPairList.size() * 2;
    }

    private class ProgressDialogOnCancelListener implements OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismisses the dialog if still shown, then restores settings exactly as a finished or
            // failed run does.
            if(mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            endZeroing();
        }
    }

    /********************************************************************************************
     * BL Service listeners
     *******************************************************************************************/
    //Create Service
    private void initializeService() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Starting as well as binding keeps the service running after this activity unbinds;
        // BIND_AUTO_CREATE creates it if needed.
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /********************************************************************************************
     * Broadcast Receiver
     *******************************************************************************************/
    static IntentFilter makeGattUpdateReceiverFilter() {
        // Covers every service broadcast the receiver handles plus adapter state changes, which
        // carry no sensor address.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CHARACTER_WRITTEN);
        intentFilter.addAction(BluetoothLeService.ACTION_SET_PHOENIX_MIN_MAX);
        intentFilter.addAction(BluetoothLeService.ACTION_SET_MEAS_MIN_MAX);
        intentFilter.addAction(BluetoothLeService.ACTION_ALL_GATTS_CLOSED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Linear search of the pairs; returns the first sensor with that address, or null when no
     * sensor matches.
     */
    private Sensor getSensorFromAddress(String address) {
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            if(pair.getFirst().getMACAddress().equals(address)) {
                return pair.getFirst();
            }
            else if(pair.getSecond().getMACAddress().equals(address)) {
                return pair.getSecond();
            }
        }

        return null;
    }

    /**
     * Returns the first pair that contains the address on either side, or null.
     */
    private SerializablePair<Sensor, Sensor> getPairFromAddress(String address) {
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            if(pair.getFirst().getMACAddress().equals(address) || pair.getSecond().getMACAddress().equals(address)) {
                return pair;
            }
        }

        return null;
    }

    public class PairListBroadcastReceiver extends BroadcastReceiver {
        private Context mContext;

        public PairListBroadcastReceiver(Context context) {
            mContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Adapter state broadcasts carry no address extra, so sensor and pair come back null
            // and only the adapter block applies to them.
            final String address = intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
            Sensor sensor = getSensorFromAddress(address);
            SerializablePair<Sensor, Sensor> pair = getPairFromAddress(address);

            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // OFF turns the adapter back on. If it went OFF while still turning on, a warning
                // is shown and the activity finishes, though enable is still called. TURNING_ON
                // and ON set and clear the flag.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (mBluetoothAdapterTurningOn) {
                            Toast.makeText(mContext, R.string.flow_bluetooth_turning_on_warning, Toast.LENGTH_LONG).show();
                            finish();
                        }
                        bluetoothAdapter.enable();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        mBluetoothAdapterTurningOn = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mBluetoothAdapterTurningOn = false;
                        break;
                }
            }

            // Service broadcasts for addresses not in mPairList are ignored, and so is
            // ALL_GATTS_CLOSED unless it names a known sensor.
            if(sensor != null) {
                if(BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    Log.i(TAG, "DISPLAY FLOW Received CONNECTED for: " + address);
                    receivedConnected(sensor);
                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    Log.i(TAG, "DISPLAY FLOW Received DISCONNECTED for: " + address);
                    receivedDisconnect(sensor, intent);
                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    Log.i(TAG, "DISPLAY FLOW Received SERVICES DISCOVERED for: " + address);
                    receivedServiceDiscovered(sensor, intent);
                } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                    Log.i(DATA_TAG, "DISPLAY FLOW Received DATA AVAILABLE for: " + address);
                    receivedDataAvailable(pair, address, intent);
                } else if (BluetoothLeService.ACTION_GATT_CHARACTER_WRITTEN.equals(action)) {
                    Log.i(TAG, "DISPLAY FLOW Received CHAR WRITTEN for: " + address);
                    receivedCharacteristicWritten(mContext, intent);
                } else if(BluetoothLeService.ACTION_SET_MEAS_MIN_MAX.equals(action)) {
                    Log.i(TAG, "DISPLAY FLOW Received SET MEAS MIN MAX for: " + address);
                    receivedSetMEASMinMax(intent);
                } else if(BluetoothLeService.ACTION_SET_PHOENIX_MIN_MAX.equals(action)) {
                    Log.i(TAG, "DISPLAY FLOW Received SET PHOENIX MIN MAX for: " + address);
                    receivedSetPhoenixMinMax(intent);
                } else if(BluetoothLeService.ACTION_ALL_GATTS_CLOSED.equals(action)) {
                    Log.i(TAG, "DISPLAY FLOW Received ALL GATTS CLOSED for: " + address);
                    receivedAllGattsClosed();
                }
            }
        }
    }

    private class PairListServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The binder is cast to the service's local binder, so the service must run in this
            // process. A failed initialize finishes the activity.
            mBluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothService.initialize()) {
                finish();
            }

            for(SerializablePair<Sensor, Sensor> pair : mPairList) {
                Sensor firstSensor = pair.getFirst();
                Sensor secondSensor = pair.getSecond();

                // Every sensor is shown as CONNECTING before its connect is issued; the real state
                // arrives later through the connected and disconnected broadcasts.
                firstSensor.setConnStatus(BluetoothProfile.STATE_CONNECTING);
                secondSensor.setConnStatus(BluetoothProfile.STATE_CONNECTING);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPairListAdapter.notifyDataSetChanged();
                    }
                });

                Log.i(TAG, "Connecting from service to: " + firstSensor.getMACAddress() + " and " + secondSensor.getMACAddress());

                mBluetoothService.connect(firstSensor.getMACAddress());
                mBluetoothService.connect(secondSensor.getMACAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes the next onResume bind again.
            mBluetoothService = null;
        }
    }


    /********************************************************************************************
     * Menu inflation
     *******************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.flow_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving and the preferences, log-viewing and reconnect actions are refused with a toast
        // while unsaved log records exist. Data rate and zeroing are always allowed.
        switch(item.getItemId()) {
            case android.R.id.home:
                if(mLogger.getLogCount() > 0) {
                    Toast logWarning = Toast.makeText(this, R.string.flow_leave_screen_while_logging, Toast.LENGTH_LONG);
                    logWarning.show();
                }
                else {
                    confirmBackingOut();
                }
                return true;
            case R.id.flow_menu_preferences:
                if(mLogger.getLogCount() == 0) {
                    // Keeps connections open while preferences are shown, since onPause skips
                    // teardown when this is false.
                    mShouldClose = false;
                    Intent intent = new Intent(this, PreferencesScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                else {
                    Toast prefWarning = Toast.makeText(this, R.string.flow_preferences_while_logging, Toast.LENGTH_LONG);
                    prefWarning.show();
                }
                return true;
            case R.id.flow_menu_data_rate:
                unregisterForContextMenu(mPairListView);
                // Keeps connections through the data-rate screen, where returning can request a
                // rate rewrite in onResume.
                mShouldClose = false;
                Intent intent = new Intent(this, DataRateScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            case R.id.flow_menu_zero:
                startZeroing();
                return true;
            case R.id.view_logs:
                if(mLogger.getLogCount() == 0) {
                    mShouldClose = false;
                    Intent intent2 = new Intent(this, FileChooserActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(FileChooserActivity.EXTENSION_NAME_KEY, Logger.CSV_EXTENSION);
                    intent2.putExtras(bundle);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The chosen log file comes back in onActivityResult under
                    // FILE_CHOOSER_REQUEST_KEY.
                    startActivityForResult(intent2, FILE_CHOOSER_REQUEST_KEY);
                }
                else {
                    Toast viewLogwarning = Toast.makeText(this, R.string.flow_view_logs_while_logging, Toast.LENGTH_LONG);
                    viewLogwarning.show();
                }
                return true;
            case R.id.reset_connections:
                if(mLogger.getLogCount() == 0) {
                    resetConnections();
                }
                else {
                    Toast reconnectWarning = Toast.makeText(this, R.string.flow_reconnect_while_loggin, Toast.LENGTH_LONG);
                    reconnectWarning.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation only when no log records are pending; otherwise it just
        // warns.
        if(mLogger.getLogCount() == 0) {
            confirmBackingOut();
        }
        else {
            Toast backPressedToast = Toast.makeText(this, R.string.flow_leave_screen_while_logging, Toast.LENGTH_LONG);
            backPressedToast.show();
        }
    }

    private void confirmBackingOut() {
        AlertDialog.Builder backOutConfirmBuilder = new AlertDialog.Builder(this);
        backOutConfirmBuilder.setTitle(R.string.leave_screen_confirmation_title);
        backOutConfirmBuilder.setMessage(R.string.leave_screen_confirmation_message);
        backOutConfirmBuilder.setPositiveButton(R.string.yes, new LeaveScreenPosBtnListener());
        backOutConfirmBuilder.setNegativeButton(R.string.no, null);
        backOutConfirmBuilder.setCancelable(true);

        AlertDialog backOutDialog = backOutConfirmBuilder.create();
        backOutDialog.show();
    }

    private class ValveSelectionOnClickListener implements OnClickListener {
        private Context mContext;
        ValveSelectionOnClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            // Keeps connections open while another valve is picked; onResume then shows the new
            // valve and resets handle positions.
            unregisterForContextMenu(mPairListView);
            mShouldClose = false;
            Intent intent = new Intent(mContext, ValveSelectionScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(ValveSelectionScreen.IS_FROM_OTHER_CLASS_FLAG, true);
            startActivity(intent);
        }
    }

    private class LeaveScreenPosBtnListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Makes onPause tear down notifications and the service, and calls the superclass back
            // handler directly so the log check and confirmation are not repeated.
            mShouldClose = true;
            DisplayFlowScreen.super.onBackPressed();
        }

    }

    /********************************************************************************************
     * Context Menu
     *******************************************************************************************/
    private class PairListViewOnItemLongClickListener implements OnItemLongClickListener {
        /**
         * Fields hold the pair and checkboxes of the most recent long press so the nested check
         * listeners and the Done button can reach them.
         */
        private SerializablePair<Sensor, Sensor> mPair;
        private CheckBox mFirstConn;
        private CheckBox mFirstDisconn;
        private CheckBox mSecondConn;
        private CheckBox mSecondDisconn;
        private Context mContext;
        private Sensor mFirstSensor;
        private Sensor mSecondSensor;

        private PairListViewOnItemLongClickListener(Context context) {
            mContext = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog layout is inflated anew on each long press and kept in mDialogView.
            mPair = mPairListAdapter.getItem(position);
            mFirstSensor = mPair.getFirst();
            mSecondSensor = mPair.getSecond();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();

            mDialogView = inflater.inflate(R.layout.flow_conn_dialog_layout, null, false);
            builder.setView(mDialogView);

            mFirstConn = (CheckBox) mDialogView.findViewById(R.id.flow_conn_dialog_first_conn_check);
            mFirstDisconn = (CheckBox) mDialogView.findViewById(R.id.flow_conn_dialog_first_disconn_check);
            mSecondConn = (CheckBox) mDialogView.findViewById(R.id.flow_conn_dialog_second_conn_check);
            mSecondDisconn = (CheckBox) mDialogView.findViewById(R.id.flow_conn_dialog_second_disconn_check);

            // Each sensor has a connect and a disconnect box; these listeners keep the two boxes
            // for one sensor from being checked together.
            mFirstConn.setOnCheckedChangeListener(new FirstConnCheckChangedListener());
            mFirstDisconn.setOnCheckedChangeListener(new FirstDisconnCheckChangedListener());
            mSecondConn.setOnCheckedChangeListener(new SecondConnCheckChangedListener());
            mSecondDisconn.setOnCheckedChangeListener(new SecondDisconnCheckChangedListener());

            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Connect is checked before disconnect; when neither box is checked, that
                    // sensor is left as it is.
                    if(mFirstConn.isChecked()) {
                        // Connect first sensor
                        connectDevice(mFirstSensor);
                    } else if(mFirstDisconn.isChecked()) {
                        // Disconnect first sensor
                        disconnectDevice(mFirstSensor);
                    }

                    try {
                        // The button callback runs on the UI thread, so this pause holds it for
                        // one second before the second sensor's call.
                        Thread.sleep(1000); //pause between the first and second sensor's connection calls
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(mSecondConn.isChecked()) {
                        // Connect second sensor
                        connectDevice(mSecondSensor);
                    } else if(mSecondDisconn.isChecked()) {
                        // Disconnect second
                        disconnectDevice(mSecondSensor);
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            // The labels are filled after the dialog is shown, from the same inflated view.
            TextView firstMac = (TextView) mDialogView.findViewById(R.id.flow_conn_dialog_first_mac);
            TextView secondMac = (TextView) mDialogView.findViewById(R.id.flow_conn_dialog_second_mac);
            firstMac.setText(mFirstSensor.getMACAddress());
            secondMac.setText(mSecondSensor.getMACAddress());

            return true;
        }

        private class FirstConnCheckChangedListener implements OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkCheckState(mFirstDisconn, isChecked, new FirstDisconnCheckChangedListener());

            }
        }

        private class FirstDisconnCheckChangedListener implements OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkCheckState(mFirstConn, isChecked, new FirstConnCheckChangedListener());
            }
        }


        private class SecondConnCheckChangedListener implements OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkCheckState(mSecondDisconn, isChecked, new SecondDisconnCheckChangedListener());
            }
        }

        private class SecondDisconnCheckChangedListener implements OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkCheckState(mSecondConn, isChecked, new SecondConnCheckChangedListener());
            }
        }

        //Uncheck the opposite box without triggering its listener
        private void checkCheckState(CheckBox check, boolean isChecked, OnCheckedChangeListener listener) {
            // Acts only when the changed box became checked while its opposite is checked. The
            // opposite's listener is removed while it is unchecked so that change does not
            // re-enter, then a new listener of the same kind is attached.
            boolean isOppositeChecked = check.isChecked();
            if(isOppositeChecked && isChecked) {
                check.setOnCheckedChangeListener(null);
                check.setChecked(false);
                check.setOnCheckedChangeListener(listener);
            }
        }




    }

    private void resetConnections() {
        for(SerializablePair<Sensor, Sensor> pair : mPairList) {
            Sensor first = pair.getFirst();
            Sensor second = pair.getSecond();

            // Each sensor of each pair is reconnected through the service; only the list is
            // redrawn here, and statuses change as broadcasts arrive.
            mBluetoothService.reconnectDevice(first.getMACAddress());
            mBluetoothService.reconnectDevice(second.getMACAddress());
        }

        mPairListAdapter.notifyDataSetChanged();
    }

    private void connectDevice(Sensor sensor) {
        // An already connected sensor is left alone. Otherwise its pressure is set to 0 and its
        // status to CONNECTING before the service connects it.
        if(sensor.getConnStatus() == BluetoothProfile.STATE_CONNECTED) {
            return;
        }

        final String address = sensor.getMACAddress();
        sensor.setPressure(0, mMainApplication.getDamping());
        sensor.setConnStatus(BluetoothProfile.STATE_CONNECTING);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPairListAdapter.notifyDataSetChanged();
            }
        });
        Log.i(TAG, "Single connect to: " + address);
        mBluetoothService.connect(address);
    }

    private void disconnectDevice(Sensor sensor) {
        String address = sensor.getMACAddress();
        // The service call comes first, then the row is shown as DISCONNECTED with a pressure of
        // 0.
        mBluetoothService.disconnectFromDevice(address);

        sensor.setConnStatus(BluetoothProfile.STATE_DISCONNECTED);
        sensor.setPressure(0, mMainApplication.getDamping());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPairListAdapter.notifyDataSetChanged();
            }
        });
    }

    /*************************************************************************************************
     * Logging
     ************************************************************************************************/
    //Keep track of the logging
    private class DurationTimer implements Runnable {

        @Override
        public void run() {
            // Duration is in seconds: 60 gives an end time 60000 ms after now. The text is read
            // again on the background thread when the task starts.
            long duration = Long.valueOf(mDuration.getText().toString());
            long systemTime = System.currentTimeMillis();
            long endTime = systemTime + duration * 1000;

            Sensor pairFirst = null;
            Sensor pairSecond = null;
            // Takes the first pair with both sensors marked for logging.
            for(SerializablePair<Sensor, Sensor> pair: mPairList) {
                pairFirst = pair.getFirst();
                pairSecond = pair.getSecond();

                if(pairFirst.getIsLogging() && pairSecond.getIsLogging()) {
                    break;
                }
            }

            // Each pass logs one point and then sleeps for the data rate in milliseconds. Past the
            // end time it clears mLogging and asks to save, and the loop ends at the next check;
            // save and delete also stop it by clearing mLogging.
            while(mLogging && pairFirst != null && pairSecond != null) {
                LogPoint(pairFirst, pairSecond);
                try {
                    Thread.sleep(mMainApplication.getDataRate());
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                if(System.currentTimeMillis() > endTime) {
                    mLogging = false;
                    AskToSave();
                }
            }
        }
    }

    private class StartLoggingBtnOnClickListener implements OnClickListener {

        private Context mContext;

        private StartLoggingBtnOnClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            // Any tap cancels the pending panel collapse so the panel stays open while logging is
            // set up.
            stopPanelCollapse();

            Sensor pairFirst = null;
            Sensor pairSecond = null;
            boolean found = false;
            for(SerializablePair<Sensor, Sensor> pair: mPairList) {
                pairFirst = pair.getFirst();
                pairSecond = pair.getSecond();

                if(pairFirst.getIsLogging() && pairSecond.getIsLogging()) {
                    found = true;
                    break;
                }
            }

            // Nothing happens while a timed run is active or when no pair has both sensors marked
            // for logging.
            if(!mLogging && found) {
                if(pairFirst != null && pairSecond != null) {
                    String duration = mDuration.getText().toString();
                    // A blank duration only shows a warning.
                    if(duration == null || duration.equals("")) {
                        Toast durationToast = Toast.makeText(mContext, R.string.flow_blank_duration_warning, Toast.LENGTH_LONG);
                        durationToast.show();
                    }
                    else {
                        long longDur = Long.valueOf(duration);
                        // A positive duration runs the timed loop on the AsyncTask executor; 0 or
                        // less logs a single point right away.
                        if (longDur > 0) {
                            DurationTimer durationTimer = new DurationTimer();
                            mLogging = true;
                            AsyncTask.execute(durationTimer);
                        }
                        else {
                            LogPoint(pairFirst, pairSecond);
                        }

                        UpdateSaveLogBtn();
                    }
                }
            }
        }

    }

    private class DurationOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            stopPanelCollapse();
        }
    }

    //Log a single record for the pair, converted to the current units
    private void LogPoint(Sensor firstSensor, Sensor secondSensor) {
        Valve selectedValve = mValveManager.getSelectedValve(this);

        // DP and flow are read from the first sensor, since both sensors of a pair hold the same
        // values. They pass through float when converted from the default units to the current
        // ones.
        double diffPressValue = firstSensor.getDP();
        diffPressValue = mUnitManager.getDefaultUnitToCurrentUnitDiffPressureValue((float) diffPressValue);
        UHHUnits diffPressUnits = mUnitManager.getCurrentDiffPressureUnit();

        double volFlowValue = firstSensor.getFlow();
        volFlowValue = mUnitManager.getDefaultUnitToCurrentUnitVolumeFlowValue((float) volFlowValue);
        UHHUnits volFlowUnits = mUnitManager.getCurrentVolumeFlowUnit();

        double vhPos = firstSensor.getValveHandlePos();

        // Each record keeps the converted values with their units, the valve, both sensors and the
        // handle position.
        mLogger.addFlowRecord(diffPressValue, diffPressUnits, volFlowValue, volFlowUnits, selectedValve, firstSensor, secondSensor, vhPos);
        // May run on the timer thread, so both updates post their view changes to the UI thread.
        UpdatePointsLogged();
        UpdateSaveLogBtn();
    }

    //Update the number of points logged.
    private void UpdatePointsLogged() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The count is read when the runnable runs, not when it was posted.
                int count = mLogger.getLogCount();
                mLoggedPoints.setText(String.valueOf(count));
            }

        });
    }

    private void UpdateSaveLogBtn() {
        int count = mLogger.getLogCount();
        // The button is enabled only when at least one record exists; the result is stored in a
        // field that the posted runnable reads.
        shouldEnableSaveBtn = false;
        if(count > 0) {
            shouldEnableSaveBtn = true;
        }

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSaveLogsBtn.setEnabled(shouldEnableSaveBtn);
            }

        });
    }

    //Popup the dialog asking if the user wants to save the contents
    private void AskToSave() {
        final Context context = this;
        // Built on the UI thread because the timed loop calls this from its background thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.flow_save_log_dialog_title);
                builder.setMessage(R.string.flow_save_log_dialog_message);
                builder.setPositiveButton(R.string.yes, new SaveLogsNowYesBtnOnclickListener(context));
                builder.setNegativeButton(R.string.no, new SaveLogsNowNoBtnOnclickListener(context));
                builder.setNeutralButton(R.string.cancel, new SaveLogsCancelNoBtnOnclickListener());
                builder.create().show();
            }
        });
    }

    private class SaveLogsBtnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AskToSave();
        }

    }

    private class SaveLogsNowYesBtnOnclickListener implements DialogInterface.OnClickListener {

        private Context mContext;

        SaveLogsNowYesBtnOnclickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stops any timed run and keeps connections open while the save chooser is shown. The
            // chosen path comes back in onActivityResult.
            mLogging = false;
            mShouldClose = false;
            UpdatePointsLogged();
            Intent intent = new Intent(mContext, SaveFileChooserActivity.class);

            Bundle extensionBundle = new Bundle();
            extensionBundle.putString(SaveFileChooserActivity.EXTENSION_NAME_KEY, Logger.CSV_EXTENSION);
            intent.putExtras(extensionBundle);
            startActivityForResult(intent, SAVE_FILE_CHOOSER_REQUEST_KEY);
        }
    }

    private class SaveLogsNowNoBtnOnclickListener implements DialogInterface.OnClickListener {

        private Context mContext;

        SaveLogsNowNoBtnOnclickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Choosing not to save asks a second time before deleting; declining keeps the records
            // and the save button.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.pressure_logging_delete_dialog_title);
            builder.setMessage(R.string.pressure_logging_delete_dialog_message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes, new DeleteLogsDialogPosBtnOnClickListener());
            builder.setNegativeButton(R.string.no, new DeleteLogsDialogNegBtnOnClickListener());
            builder.create().show();
        }

    }

    private class SaveLogsCancelNoBtnOnclickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private class DeleteLogsDialogPosBtnOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Deleting stops logging, empties the logger and resets the counter and save button,
            // which also allows leaving the screen again.
            stopAndClearLogging();
        }
    }

    private class DeleteLogsDialogNegBtnOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private void stopAndClearLogging() {
        mLogging = false;
        mLogger.resetLogs();
        UpdatePointsLogged();
        UpdateSaveLogBtn();
    }

    private class DurationEnterActionListener implements OnEditorActionListener {
        Context mContext;

        DurationEnterActionListener(Context context) { mContext = context; }

        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            // Only an editor action with a key event whose code is Enter hides the keyboard and is
            // consumed. With a null event, false is returned and the default handling runs.
            boolean handled = false;
            if (event != null &&
                    ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == EditorInfo.IME_ACTION_DONE))) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);

                View view = getCurrentFocus();
                if (view == null) {
                    // With no focused view, a throwaway view supplies the window token passed to
                    // the keyboard hide call.
                    view = new View(mContext);
                }
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                handled = true;
            }

            return handled;
        }
    }

    /**
     * The two request codes only need to differ so onActivityResult can tell the save chooser from
     * the log chooser.
     */
    private static final int SAVE_FILE_CHOOSER_REQUEST_KEY = 888;
    private static final int FILE_CHOOSER_REQUEST_KEY = 222;

    //when the save file activity returns, we either get the file name or not.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled choosers are ignored. The chosen path comes back under FILE_RESULT_KEY.
        if (requestCode == SAVE_FILE_CHOOSER_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            // The returned path becomes the destination file; saving also clears the logger.
            String newFile = data.getStringExtra(SaveFileChooserActivity.FILE_RESULT_KEY);
            File destFile = new File(newFile);
            saveLogs(destFile);
        }

        //Once the Log Viewer has file information passed back, we should start the new Activity passing the directory of the new file.
        if (requestCode == FILE_CHOOSER_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            // The chosen file's path is passed to the log viewer.
            Intent intent = new Intent(this, LogViewingScreen.class);
            String fileName = data.getStringExtra(FileChooserActivity.FILE_RESULT_KEY);
            intent.putExtra(LogViewingScreen.INCOMING_LOGS_KEY, fileName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    private void saveLogs(File destination) {
        // Records are written first and then cleared, so after a save the count is 0 and leaving
        // the screen is allowed again.
        mLogger.saveRecords(this, destination);
        mLogger.resetLogs();

        UpdatePointsLogged();
        UpdateSaveLogBtn();
    }

}
