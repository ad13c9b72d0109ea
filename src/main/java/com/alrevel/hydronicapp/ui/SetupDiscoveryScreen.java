/*
 * Lists nearby Bluetooth LE sensors whose advertised names match known makes, lets the user tick
 * some, and hands the ticked ones to the application before opening the connection screen.
 * onCreate builds the list and gets a scanner only if Bluetooth is already on. If it is off,
 * onResume asks the user to turn it on, and onActivityResult then gets the scanner or, after a
 * refusal, closes the screen. The scan menu item toggles scanning through onScan, which also
 * schedules an automatic stop. Scan callbacks pass each device through addSensorIfViable into the
 * adapter, and every checkbox change re-evaluates whether Next is enabled; mIsScanning is the flag
 * that startScan, stopScan, the menu title and the Next button all read.
 */
package com.alrevel.hydronicapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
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
import com.alrevel.hydronicapp.adapters.SetupDiscoveryListAdapter;
import com.alrevel.hydronicapp.util.Log;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SetupDiscoveryScreen extends AppCompatActivity implements SetupDiscoveryListAdapter.CheckChangedListener {
    /**
     * Scan length in milliseconds: 60000 ms, so a scan left running stops itself after one minute
     * through the delayed runnable posted in onScan.
     */
    private final static int SCAN_PERIOD = 60000;
    /**
     * Request code that onActivityResult matches to recognise the answer from the enable-Bluetooth
     * system prompt.
     */
    private final static int REQUEST_BLUETOOTH_ENABLE = 6767;

    private MainApplication mApplication;
    private SetupDiscoveryListAdapter mDiscoveredDeviceListAdapter;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    /**
     * One callback instance is used for every start and stop, because stopScan must pass the same
     * object that startScan registered for the scanner to stop it.
     */
    private ScanCallback mScanCallback;
    /**
     * Created on the UI thread in onCreate, so the delayed auto-stop runnable runs on the UI
     * thread, where menu and view updates are allowed.
     */
    private Handler mHandler;

    private ListView mDiscoveredList;
    private ProgressBar mScanProgress;
    private Button mNextBtn;
    private MenuItem mScanBtn;
    private Toolbar mToolbar;
    private Window mWindow;

    private boolean mIsScanning = false; // keeps track of whether the app is scanning for devices
    /**
     * Set once the user refuses to enable Bluetooth, so onResume stops re-prompting while the
     * refusal dialog is up and the screen is finishing.
     */
    private boolean mIsClosing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_screen);
        // Replaces the process-wide handler for uncaught exceptions on every thread, not only on
        // this screen.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, SetupDiscoveryScreen.class));

        mApplication = (MainApplication) getApplication();

        mToolbar = (Toolbar) findViewById(R.id.setup_discovered_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mWindow = getWindow();
        // Keeps the display awake while this screen is visible, so a scan of up to a minute is not
        // cut short by the screen timeout.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mScanProgress = (ProgressBar) findViewById(R.id.setup_discovered_scan_progress);
        mNextBtn = (Button) findViewById(R.id.setup_discovery_next_btn);
        mDiscoveredList = (ListView) findViewById(R.id.setup_discovery_list_view);

        // default state
        mNextBtn.setEnabled(false);
        mNextBtn.setOnClickListener(new NextBtnOnClickListener(this));
        mScanProgress.setVisibility(View.GONE);

        // set up the list
        initializeDeviceList();
        // The new adapter has no selected sensors yet, so this leaves Next disabled until a row is
        // ticked.
        checkBtnEnabled();

        // set up handler, callback, and try to grab a scanner
        mHandler = new Handler();
        mScanCallback = new BluetoothScanCallback(this);
        ensureBluetoothAdapter();
        // A scanner can only be obtained while Bluetooth is on; otherwise mBluetoothScanner stays
        // null here and is filled in by onActivityResult once the user turns Bluetooth on.
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
    }

    /**
     * Fetches the system BluetoothManager and its adapter only when they are not yet set, so it
     * can be called repeatedly from onCreate, onResume and checkIfBTIsEnabled.
     */
    private void ensureBluetoothAdapter() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
    }

    // checks if the bluetooth adapter is enabled
    // if not, opens a dialog/activity to turn on bluetooth
    private boolean checkIfBTIsEnabled() {
        // The state is read before any prompt is launched, so a call that opens the prompt returns
        // false and the scan menu item does nothing until the user comes back.
        boolean result = mBluetoothAdapter.isEnabled();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            ensureBluetoothAdapter();
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetoothIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The user's answer arrives later in onActivityResult under REQUEST_BLUETOOTH_ENABLE.
            startActivityForResult(enableBluetoothIntent, REQUEST_BLUETOOTH_ENABLE);
        }
        return result;
    }

    private void initializeDeviceList() {
        // set up the list adapter
        mDiscoveredDeviceListAdapter = new SetupDiscoveryListAdapter(this);
        // Registers this activity so checkChanged fires whenever a row's checkbox toggles, keeping
        // the Next button in step with the selection.
        mDiscoveredDeviceListAdapter.addCheckChangedListener(this);
        mDiscoveredList.setAdapter(mDiscoveredDeviceListAdapter);
        mDiscoveredDeviceListAdapter.notifyDataSetChanged();

    }

    // this method will toggle scanning on or off
    private void onScan() {
        if (mDiscoveredDeviceListAdapter == null) { // this should never happen
            initializeDeviceList();
        }
        // Pressing the item during a scan stops it, and stopScan also cancels the pending
        // auto-stop.
        if (mIsScanning) {
            stopScan();
        } else {
            // set up the handler
            // this is responsible for shutting off the scan callback after x amount of time
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanBtn.setTitle(R.string.scan); // when the button is clicked, it says stop because it's scanning
                    stopScan();
                }
            }, SCAN_PERIOD);
            startScan();
        }
    }

    // this method will start scanning
    private void startScan() {
        mScanProgress.setVisibility(View.VISIBLE);
        // Each new scan starts from an empty list, so sensors found by an earlier scan, and their
        // ticks, are dropped.
        mDiscoveredDeviceListAdapter.clearList();
        ScanSettings bleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // A null filter list reports every advertising device; filtering by name happens
        // afterwards in addSensorIfViable.
        mBluetoothScanner.startScan(null, bleScanSettings, mScanCallback);
        mIsScanning = true;
    }

    // this method will stop scanning
    private void stopScan() {
        mScanProgress.setVisibility(View.GONE);
        mIsScanning = false;
        // stop the handler and scanner
        mHandler.removeCallbacksAndMessages(null);
        // The scanner is still null if Bluetooth was never turned on while this screen existed.
        if (mBluetoothScanner != null) {
            mBluetoothScanner.stopScan(mScanCallback);
        }
    }

    private void checkBtnEnabled() {
        boolean enabled = false;
        // Next is enabled when at least one sensor is selected; for example, three rows with only
        // the second ticked still enable it.
        for (Sensor sensor : mDiscoveredDeviceListAdapter.getAllSensors()) {
            if (sensor.getIsSelected()) {
                enabled = true;
            }
         }
        if (enabled) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    /**
     * Matches the advertised name by prefix. Names starting with either of the first two prefixes
     * are both recorded under MEAS_SENSOR_MAKE_NAME, the third prefix maps to
     * PHOENIX_SENSOR_MAKE_DWYER_NAME, and any other name is ignored.
     */
    private void addSensorIfViable(Context context, BluetoothDevice device) {
        String name = device.getName();
        // getName returns null when the device's name is not known, and such devices are skipped.
        if (name != null) {
            if (name.startsWith(Sensor.SensorMake.MEAS_DWYER_SENSOR_NAME.toString())
                    || name.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString())) {
                String address = device.getAddress();
                Sensor sensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, address);
                mDiscoveredDeviceListAdapter.addDevice(sensor);
            } else if (name.startsWith(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString())) {
                String address = device.getAddress();
                Sensor sensor = new Sensor(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, address);
                mDiscoveredDeviceListAdapter.addDevice(sensor);
            }
        }

    }

    @Override
    public void checkChanged(boolean isChecked) {
        checkBtnEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BLUETOOTH_ENABLE) {
            if (resultCode == Activity.RESULT_OK) {
                // Gets a scanner only if onCreate could not, because Bluetooth was off at that
                // point.
                if (mBluetoothScanner == null) {
                    mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // onActivityResult runs before the following onResume, so setting this first stops
                // that onResume from opening the prompt again.
                mIsClosing = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setup_discovery_bluetooth_denied_title);
                builder.setMessage(R.string.setup_discovery_bluetooth_denied_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SetupDiscoveryScreen.this.finish();
                    }
                });
                builder.create().show();

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen re-checks Bluetooth and re-prompts if it is off, unless the
        // user has already refused.
        if (!mIsClosing) {
            ensureBluetoothAdapter();
            checkIfBTIsEnabled();
        }
        // onPause stops any scan, so the title is reset to Scan to match; on the first resume the
        // menu does not exist yet.
        if (mScanBtn != null) { // when the screen is right reloaded, the scan button is null
            mScanBtn.setTitle(R.string.scan);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running scan when the screen leaves the foreground, so scanning does not
        // continue behind other screens.
        if (mBluetoothAdapter != null && mIsScanning) {
            stopScan();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setup_discovered_menu, menu);
        // Takes the first menu item as the scan action and keeps it, so the auto-stop and
        // scan-failure paths can reset its title.
        mScanBtn = menu.getItem(0);
        mScanBtn.setTitle(R.string.scan);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.setup_discovered_menu_item_scan:
                // When Bluetooth is off, only the enable prompt is launched. Otherwise the title
                // is flipped before onScan toggles, so it reads Stop while scanning and Scan while
                // idle.
                if (checkIfBTIsEnabled()) {
                    if (mIsScanning) {
                        item.setTitle(R.string.scan);
                    } else {
                        item.setTitle(R.string.stop);
                    }
                    onScan();
                }
                return true;

            case R.id.setup_discovered_menu_item_clear:
                ArrayList<Sensor> clearList = new ArrayList<>();
                // Clears the selection stored in the application as well as the visible list, so
                // an earlier selection is not carried forward.
                mApplication.updateSelectedSensors(this, clearList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDiscoveredDeviceListAdapter.clearList();
                        mDiscoveredDeviceListAdapter.notifyDataSetChanged();
                    }
                });
                // This handler runs on the UI thread, where runOnUiThread runs its runnable at
                // once, so the list is already empty here and Next ends up disabled.
                checkBtnEnabled();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds matching devices to the adapter inside the callback and posts notifyDataSetChanged
     * through runOnUiThread, so the list view is refreshed on the UI thread.
     */
    private class BluetoothScanCallback extends ScanCallback {
        private Context mContext;

        BluetoothScanCallback(Context context) {
            super();
            mContext = context;
        }

        /**
         * Handled like single results, but with one list refresh after the whole batch.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice();
                addSensorIfViable(mContext, device);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDiscoveredDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            addSensorIfViable(mContext, device);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDiscoveredDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.i("DISCOVER SCAN - ", "Discovery scan failed: " + errorCode);
            super.onScanFailed(errorCode);
            // The scan did not start, so the screen leaves its scanning state.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScanBtn.setTitle(R.string.scan);
                    stopScan();
                }
            });
        }
    }

    // this class is required in order to pass the context to the onclick method
    private class NextBtnOnClickListener implements View.OnClickListener {

        private Context mContext;

        NextBtnOnClickListener(Context context) {
            mContext = context;
        }

        /**
         * Stops any scan first, so no results reach the adapter after the selection has been
         * handed over.
         */
        public void onClick(View v) {
            if (mIsScanning) {
                stopScan();
            }
            MainApplication application = (MainApplication) mContext.getApplicationContext();
            application.updateSelectedSensors(mContext, mDiscoveredDeviceListAdapter.getSelectedSensors());

            Intent intent = new Intent(mContext, SetupConnectionScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // This screen is not finished, so Back returns to the list with its ticks intact.
            startActivity(intent);
        }
    }

}
