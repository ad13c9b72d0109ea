package com.alrevel.hydronicapp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.adapters.SensorDiscoveryAdapter;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class SensorDiscoveryScreen extends AppCompatActivity implements SensorDiscoveryAdapter.SelectionChangedObserver {
    private static final int REQUEST_BLUETOOTH_ENABLE = 11001;

    private Toolbar mToolbar;
    private Menu mMenu;
    private MenuItem mScanButton;
    private ProgressBar mScanningProgressBar;
    private ListView mSensorListView;
    private SensorDiscoveryAdapter mSensorListAdapter;
    private Button mNextButton;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    private BluetoothManager mBluetoothManager;
    private SensorDiscoverScanCallback mDiscoveredSensorCallback;

    private static final long SCAN_PERIOD = 60000;
    private boolean mIsScanning = false;
    private Handler mHandler;

    private MainApplication mApplication;
    private Window mWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_discovery_screen);
        // Installs a process-wide default handler each time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, SensorDiscoveryScreen.class));

        mApplication = (MainApplication) this.getApplicationContext();

        mToolbar = (Toolbar) findViewById(R.id.sensor_discover_toolbar);
        setSupportActionBar(mToolbar);

        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Guarantee that the screen stays on
        mWindow = this.getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Progress bar for scanning
        mScanningProgressBar = (ProgressBar) findViewById(R.id.sensor_discover_scan_progress);
        mScanningProgressBar.setVisibility(View.GONE);

        // List of detected sensors
        mSensorListView = (ListView) findViewById(R.id.sensor_discover_list_view);

        // Next button navigates to the flow or pressure display screen
        mNextButton = (Button) findViewById(R.id.sensor_discover_next_button);
        // Stays disabled until selectionHasChanged reports at least one selected sensor.
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(new NextOnClickListener(this));

        // Use this to stop the scan after an allotted period - see static definitions above
        mHandler = new Handler();

        // Callback for initiating Bluetooth scans
        mDiscoveredSensorCallback = new SensorDiscoverScanCallback(this);

        ensureBluetoothAdapter();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Stop scanning when leaving the screen. This also drops the pending auto-stop timer.
        if(mBluetoothAdapter != null) {
            if (mIsScanning) {
                stopScan();
            }
        }

        // The whole list, not only the selection, is handed to the application before leaving.
        mApplication.updateSelectedSensorsData(this, mSensorListAdapter.getAllSensors());
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Scanning was stopped in onPause, so the action reads scan again, unless the Bluetooth
        // prompt's result has already started a new scan.
        if(mScanButton != null)
            mScanButton.setTitle(mIsScanning ? R.string.stop : R.string.scan);

        // A new adapter is built on every resume. Sensors found earlier but not stored by the
        // application are dropped, and stored ones come back reset.
        initializeDeviceList();
        mSensorListAdapter.notifyDataSetChanged();
        checkIfBTIsEnabled();
    }

    private void loadStoredSensors(){
        ArrayList<Sensor> storedSensors = mApplication.getSelectedSensors();
        if(storedSensors!=null && !storedSensors.isEmpty()){
            // Reset sensor states in case anything changed while on other screens (i.e. data rate)
            for(Sensor s : storedSensors){
                s.setIsSelected(false);
                s.setDirectionState(Sensor.HighLowEnum.NONE);
                s.setPressure(0, mApplication.getDamping());
                s.setHasBeenDiscovered(false);
                s.setConnStatus(BluetoothGatt.STATE_DISCONNECTED);
                mSensorListAdapter.addSensor(s);
            }
        }
        mSensorListAdapter.notifyDataSetChanged();
    }

    private void initializeDeviceList(){
        mSensorListAdapter = new SensorDiscoveryAdapter(this, this);
        mSensorListView.setAdapter(mSensorListAdapter);
        loadStoredSensors();
        mSensorListAdapter.notifyDataSetChanged();
    }

    // Callback for when the scan button is clicked
    private void onScan(){
        if(mSensorListAdapter == null)
            initializeDeviceList();

        // onScan toggles, so calling it while a scan runs stops that scan instead of starting one.
        if(mIsScanning){
            stopScan();
        }
        else{
            // Stop scanning automatically once the scan period has ended
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            }, SCAN_PERIOD);
            startScan();
        }

    }

    private void startScan(){
        mScanningProgressBar.setVisibility(View.VISIBLE);

        // Clear the list of sensors before the scan
        mSensorListAdapter.clearList();
        loadStoredSensors();
        mSensorListAdapter.notifyDataSetChanged();

        // Low latency scan settings
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = settingsBuilder.build();

        // Discard any results still pending from a previous scan
        mBluetoothScanner.flushPendingScanResults(mDiscoveredSensorCallback);

        // Devices connected as GATT are queried, but the result is not used
        mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

        // No filters, so every advertising device is reported. Filtering by name happens in
        // addSensorIfViable.
        mBluetoothScanner.startScan(null, settings, mDiscoveredSensorCallback);
        mIsScanning = true;
        updateScanButton(mIsScanning);
    }

    // Clean up when stopping a scan. Also called defensively when pausing the activity to
    // ensure scanning has stopped
    private void stopScan(){
        mScanningProgressBar.setVisibility(View.GONE);
        mIsScanning = false;
        // Clears every pending message on mHandler, including the auto-stop timer from onScan. A
        // stale timer from an earlier scan therefore cannot cut a later scan short.
        mHandler.removeCallbacksAndMessages(null);

        // The scanner is null if Bluetooth was never enabled, so there is nothing to stop.
        if(mBluetoothScanner != null){
            mBluetoothScanner.stopScan(mDiscoveredSensorCallback);
        }

        updateScanButton(mIsScanning);
    }

    private void updateScanButton(boolean isScanning){
        // The menu may not be inflated yet when a scan starts or stops, so the title update is
        // skipped.
        if(mMenu == null)
            return;
        MenuItem scanButton = mMenu.findItem(R.id.scan);
        if(isScanning)
            scanButton.setTitle(R.string.stop);
        else
            scanButton.setTitle(R.string.scan);
    }

    private void ensureBluetoothAdapter(){
        if(mBluetoothManager == null)
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

        if(mBluetoothAdapter == null)
            mBluetoothAdapter = mBluetoothManager.getAdapter();

        // The scanner is only obtained while Bluetooth is on. Otherwise it stays null until
        // onActivityResult fetches it.
        if(mBluetoothAdapter.isEnabled())
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    private boolean checkIfBTIsEnabled(){
        // Returns the state before any prompt. When Bluetooth is off the caller gets false, and
        // the scan is started from onActivityResult once the user enables it.
        boolean isOn = mBluetoothAdapter.isEnabled();

        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            ensureBluetoothAdapter();
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH_ENABLE);
        }

        return isOn;
    }

    private ArrayList<SerializablePair<Sensor, Sensor>> pairSelectedSensors(Context context, ArrayList<Sensor> list){
        ArrayList<SerializablePair<Sensor, Sensor>> pairs = new ArrayList<>();
        ArrayList<String> paired = new ArrayList<>();

        // For each sensor in the list, search for its pair MAC address and create a new pair
        // object when the paired sensor is found. Sensors without a selected pair are skipped.
        for(Sensor sensor : list){
            String mac = sensor.getMACAddress();
            if(!paired.contains(mac)){
                String pairedMac = sensor.getPairedMacAddress();
                paired.add(pairedMac);
                for(Sensor pair : list){
                    if(pair.getMACAddress().equals(pairedMac)) {
                        // High, low is significant
                        pairs.add(sensor.getDirectionState() == Sensor.HighLowEnum.HIGH
                                    ? new SerializablePair<>(context, sensor, pair)
                                    : new SerializablePair<>(context, pair, sensor));
                        break;
                    }
                }
            }
        }
        return pairs;
    }

    // Method to actually navigate to the next screen, which we pass as a parameter.
    // Facilitates switching between two possible follow-on screens.
    private void startNextScreen(Class<?> nextScreen){
        Intent intent = new Intent(this, nextScreen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void updateNextButton(){
        ArrayList<Sensor> selected = mSensorListAdapter.getSelectedSensors();
        if(selected != null && !selected.isEmpty())
            mNextButton.setEnabled(true);
        else
            mNextButton.setEnabled(false);
    }

    // Add a sensor if it is a desired type, for now either Meas or Phoenix.
    private void addSensorIfViable(Context context, BluetoothDevice device){
        String deviceName = device.getName();

        if(deviceName != null) {
            String macAddress = device.getAddress();
            Sensor viableSensor = null;
            // Both MEAS name prefixes map to the same MEAS_SENSOR_MAKE_NAME make. Devices with no
            // advertised name are ignored.
            if(deviceName.startsWith(Sensor.SensorMake.MEAS_DWYER_SENSOR_NAME.toString()) ||
                    deviceName.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString()))
                viableSensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, macAddress);
            else if(deviceName.startsWith(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString()))
                viableSensor = new Sensor(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, macAddress);

            // If we've created a new sensor and adding it was successful, mark it as discovered.
            if(viableSensor != null && mSensorListAdapter.addSensor(viableSensor)) {
                mSensorListAdapter.getSensorFromAddress(macAddress).setHasBeenDiscovered(true);
            }
        }

        mSensorListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_BLUETOOTH_ENABLE) {
            if(resultCode == RESULT_OK){
                // Bluetooth was off when the activity was created, so the scanner has to be
                // fetched now.
                if (mBluetoothScanner == null) {
                    mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if (mBluetoothScanner != null) {
                    onScan();
                }
            } else if (resultCode == RESULT_CANCELED){
                // If they deny permission they don't get to use the app
                finish();
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sensor_discover_menu, menu);
        // Assumes the scan action is the first item in sensor_discover_menu.
        mScanButton = menu.getItem(0); // Scan is the first item
        mScanButton.setTitle(R.string.scan);
        mMenu = menu;

        // Scanning starts by itself once the menu exists, but only if Bluetooth was already on.
        // Otherwise onActivityResult starts it.
        if(mBluetoothScanner != null)
            onScan();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.scan:
                if(checkIfBTIsEnabled()){
                    // The title is set from the state before the toggle. startScan and stopScan
                    // set it again through updateScanButton.
                    if(mIsScanning)
                        item.setTitle(R.string.scan);
                    else
                        item.setTitle(R.string.stop);
                    onScan();
                }
                return true;
            case R.id.discover_data_rate:
                Intent intent = new Intent(this, DataRateScreen.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void selectionHasChanged(){
        updateNextButton();
    }

    // Handle single and batch scan results. Both are processed on the UI thread and each
    // discovered device is added to the list if it is a supported sensor.
    private class SensorDiscoverScanCallback extends ScanCallback {
        private Context mContext;

        private SensorDiscoverScanCallback(Context in){
            mContext = in;
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Scan callbacks may arrive off the main thread. The adapter and list view are only
            // touched on the UI thread.
            SensorDiscoveryScreen.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        BluetoothDevice device = result.getDevice();

                        addSensorIfViable(mContext, device);
                    }
                    mSensorListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onScanResult(int event, final ScanResult result) {
            SensorDiscoveryScreen.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = result.getDevice();

                    addSensorIfViable(mContext, device);
                    mSensorListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode){
            super.onScanFailed(errorCode);
            // The scan did not start, so the screen leaves its scanning state.
            SensorDiscoveryScreen.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            });
        }
    }

    // Check and execute the next screen when the next button is clicked.
    // Display an error if it isn't correct.
    // We either want an even set of sensors, or one sensor (for single sensor mode).
    private class NextOnClickListener implements View.OnClickListener {
        private Context mContext;

        private NextOnClickListener(Context in){
            mContext = in;

        }

        public void onClick(View v){
            ArrayList<Sensor> selected = mSensorListAdapter.getSelectedSensors();
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            if(selected != null){
                ArrayList<SerializablePair<Sensor, Sensor>> sensorPairs = pairSelectedSensors(mContext, selected);
                // Multi-sensor requires a minimum of 2 and a maximum of 12 sensors, each paired with
                // another selected sensor
                if((sensorPairs.size() * 2 == selected.size()) && (selected.size() >= 2) && (selected.size() <= 12))
                {
                    boolean highLowSet = true;

                    // Parse through the list of pairs, verifying that they've been set to something
                    // other than "none." Early exit upon any failure
                    for(SerializablePair<Sensor, Sensor> sensors : sensorPairs){
                        Sensor sensor1 = sensors.getFirst();
                        Sensor sensor2 = sensors.getSecond();
                        if(sensor1.getDirectionState() == Sensor.HighLowEnum.NONE
                                || sensor2.getDirectionState() == Sensor.HighLowEnum.NONE) {
                            highLowSet = false;
                            break;
                        }
                    }

                    if(highLowSet) {
                        MainApplication application = (MainApplication) mContext.getApplicationContext();
                        application.setSelectedSensorPairs(mContext, sensorPairs);
                        // Paired sensors go to the flow display.
                        startNextScreen(DisplayFlowScreen.class);
                    }else {
                        ad.setTitle(R.string.sensor_discover_high_not_set_error_title);
                        ad.setMessage(R.string.sensor_discover_high_not_set_error_message);
                        ad.create().show();
                    }
                }
                // Handle a single sensor by pairing it with a placeholder sensor using the
                // default MAC address.
                else if(selected.size() == 1) {
                    // A lone sensor is paired with a MEAS placeholder built from the default MAC
                    // string, and goes to the pressure display.
                    Sensor pairedSensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME,
                            mContext.getString(R.string.sensor_discover_mac_address_default));
                    SerializablePair<Sensor, Sensor> singleSensorPair =
                            new SerializablePair<>(mContext, selected.get(0), pairedSensor);
                    ArrayList<SerializablePair<Sensor, Sensor>> singleSensorList = new ArrayList<>();
                    singleSensorList.add(singleSensorPair);
                    MainApplication application = (MainApplication) mContext.getApplicationContext();
                    application.setSelectedSensorPairs(mContext, singleSensorList);
                    startNextScreen(DisplayPressureScreen.class);
                }
                else{
                    ad.setTitle(R.string.sensor_discover_pairs_not_set_error_title);
                    ad.setMessage(R.string.sensor_discover_pairs_not_set_error_message);
                    ad.create().show();
                }
            }
        }
    }
}
