/*
 * Screen that connects to every sensor the application has selected and enables Done once all of
 * them are connected. onCreate clears each sensor's status and pressures and builds the list.
 * onResume registers the broadcast receiver and either re-initializes the bound BluetoothLeService
 * or starts and binds it; binding then stores the service and calls reconnectUnconnectedSensors.
 * The receiver matches each broadcast's address to a Sensor and updates its status, requests
 * min/max after service discovery, and stores the returned pressures before registering the sensor
 * with the service. onPause closes the service; the ALL_GATTS_CLOSED broadcast unbinds it and
 * unregisters the receiver.
 */
package com.alrevel.hydronicapp.ui;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.adapters.SetupConnListAdapter;
import com.alrevel.hydronicapp.service.BluetoothLeService;
import com.alrevel.hydronicapp.util.Log;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class SetupConnectionScreen extends AppCompatActivity {

    /**
     * Tag for service-related log lines; receiver and close handling log under "GATT_WATCH"
     * instead.
     */
    private static final String TAG = "BlueToothServices";

    private Toolbar mToolbar;
    private Window mWindow;

    /**
     * Its callbacks assign and clear mBluetoothService, so every use of the service depends on
     * binding having completed.
     */
    private final DiscoveredServiceConnection mServiceConnection = new DiscoveredServiceConnection(this);
    /**
     * Null until onServiceConnected, and set back to null by onServiceDisconnected and
     * receivedAllGattsClosed; onResume and onContextItemSelected branch on that.
     */
    private BluetoothLeService mBluetoothService;
    /**
     * One instance for the activity's life: registered in every onResume and unregistered only in
     * receivedAllGattsClosed.
     */
    private GattUpdateBroadcastReceiver mGattUpdateReceiver = new GattUpdateBroadcastReceiver();

    private SetupConnListAdapter mConnListAdapter;
    private ListView mConnSensorListView;
    private ProgressBar mConnProgressBar;
    private Button mDoneBtn;

    /**
     * Searched by getDeviceFromString to turn a broadcast's address into the Sensor to update.
     */
    private ArrayList<Sensor> mConnSensors;

    private MainApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_conn_screen);

        // Report uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, SetupConnectionScreen.class));

        mApplication = (MainApplication) getApplication();
        // The data rate goes back to the default each time this screen is created.
        mApplication.setDataRate(MainApplication.DATA_RATE_DEFAULT);

        // Setup ActionBar / Toolbar
        mToolbar = (Toolbar) findViewById(R.id.sensor_discover_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keep the Display On
        mWindow = getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Setup the Done Button
        mDoneBtn = (Button) findViewById(R.id.setup_conn_done_btn);
        mDoneBtn.setOnClickListener(new DoneBtnOnClickListener(this));
        // Starts disabled; only updateDoneBtn turns it on.
        mDoneBtn.setEnabled(false);

        // Get the currently selected sensors
        mConnSensors = mApplication.getSelectedSensors();
        // Reset all of the connection status'
        for (Sensor s : mConnSensors) {
            // Every selected sensor starts disconnected with min and max of 0, so old pressures
            // are not shown and must be refilled by the min/max broadcasts.
            s.setConnStatus(BluetoothProfile.STATE_DISCONNECTED);
            s.setMinPressure(0);
            s.setMaxPressure(0);
        }

        // Connection List View
        mConnSensorListView = (ListView) findViewById(R.id.setup_conn_list_view);
        mConnListAdapter = new SetupConnListAdapter(this, mConnSensors);
        mConnSensorListView.setAdapter(mConnListAdapter);

        // Connection Circular Progress Bar
        mConnProgressBar = (ProgressBar) findViewById(R.id.sensor_discover_scan_progress);
        // Always start with the progress bar hidden
        mConnProgressBar.setVisibility(View.GONE);

        // All sensors were just marked disconnected, so this leaves Done disabled; with no sensors
        // it returns before touching the button.
        updateDoneBtn();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register the view with the context menu
        registerForContextMenu(mConnSensorListView);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateReceiverFilter());

        // When the service is still bound from before a pause, its connections were closed in
        // onPause, so it is initialized again and sensors reconnected here; otherwise reconnection
        // waits for onServiceConnected.
        if (mBluetoothService != null) {
            mBluetoothService.initialize();
            reconnectUnconnectedSensors();
        } else {
            initializeService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disconnect the view from the context menu
        try  {
            // Wrapped because the call is made on every pause and may throw
            // IllegalArgumentException.
            unregisterForContextMenu(mConnSensorListView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (mBluetoothService != null) {
            // Closes the service's connections; unbinding waits for the ACTION_ALL_GATTS_CLOSED
            // broadcast handled in receivedAllGattsClosed.
            mBluetoothService.close();
        }
    }

    /**
     * Requires mBluetoothService to be non-null. Shows the spinner, which checkIfAllConnected
     * hides once every sensor is connected. Each sensor not yet connected is disconnected and then
     * connected again, its status moving DISCONNECTED then CONNECTING; e.g. with three sensors of
     * which one is connected, two disconnect/connect pairs are issued and the connected one is
     * left alone.
     */
    private void reconnectUnconnectedSensors() {
        mConnProgressBar.setVisibility(View.VISIBLE);

        List<Sensor> deviceList = mConnListAdapter.getAllSensors();
        for (Sensor s : deviceList) {
            if (s.getConnStatus() != BluetoothProfile.STATE_CONNECTED) {
                // Close any open instances then reconnect
                mBluetoothService.disconnectFromDevice(s.getMACAddress());
                s.setConnStatus(BluetoothProfile.STATE_DISCONNECTED);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnListAdapter.notifyDataSetChanged();
                    }
                });

                mBluetoothService.connect(s.getMACAddress());
                s.setConnStatus(BluetoothProfile.STATE_CONNECTING);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Stops at the first sensor not connected; an empty list counts as all connected. Hiding the
     * spinner is a side effect callers rely on.
     */
    private boolean checkIfAllConnected() {
        boolean isAllConnected = true;
        List<Sensor> deviceList = mConnListAdapter.getAllSensors();
        for (Sensor s : deviceList) {
            if (s.getConnStatus() != BluetoothProfile.STATE_CONNECTED) {
                isAllConnected = false;
                break;
            }
        }

        if (isAllConnected) { mConnProgressBar.setVisibility(View.GONE); }
        return isAllConnected;
    }

    private void initializeService() {
        // Bind the Bluetooth Service
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Starting the service as well as binding keeps it running after unbinding, not only while
        // bound.
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Covers every action the receiver's handlers test for.
     */
    private IntentFilter makeGattUpdateReceiverFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CHARACTER_WRITTEN);
        intentFilter.addAction(BluetoothLeService.ACTION_SET_PHOENIX_MIN_MAX);
        intentFilter.addAction(BluetoothLeService.ACTION_SET_MEAS_MIN_MAX);
        intentFilter.addAction(BluetoothLeService.ACTION_ALL_GATTS_CLOSED);
        return intentFilter;
    }

    /**
     * Returns the first sensor whose MAC address equals the given string exactly; null for a null
     * or empty address or when none match.
     */
    private Sensor getDeviceFromString(String address) {
        if (address != null && !address.equals("")) {
            for (Sensor s : mConnSensors) {
                if (s.getMACAddress().equals(address)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Re-evaluates Done because this may be the last sensor to connect.
     */
    private void receivedConnected(Sensor s) {
        // Update the status to connected
        s.setConnStatus(BluetoothProfile.STATE_CONNECTED);
        updateDoneBtn();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void receivedDisConnected(Sensor s, Intent i) {
        // A true IS_CONNECTING_KEY extra means a connection attempt is still under way, so the row
        // shows CONNECTING; a missing extra defaults to false and shows DISCONNECTED.
        if (i.getBooleanExtra(BluetoothLeService.IS_CONNECTING_KEY, false)) {
            s.setConnStatus(BluetoothProfile.STATE_CONNECTING);
        } else {
            s.setConnStatus(BluetoothProfile.STATE_DISCONNECTED);
        }
        updateDoneBtn();

        // Refresh the displayed connection status
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks the service for this sensor's min/max; the values come back through the
     * SET_PHOENIX_MIN_MAX or SET_MEAS_MIN_MAX handlers.
     */
    private void receivedServiceDiscovery(Sensor s) {
        Log.i(TAG, "Calling Bluetooth Service's setMinMax");
        mBluetoothService.setMinMaxValue(s);

        try {
            // Pauses the thread delivering the broadcast for 500 ms; for a receiver registered
            // without a handler that is the main thread.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * onReceive has already checked that this intent's address maps to a sensor, so the lookup
     * here finds it again.
     */
    private void receivedSetPhoenixMinMax(Intent i) {
        String address = i.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
        Sensor sensor = getDeviceFromString(address);
        double max = i.getDoubleExtra(BluetoothLeService.MIN_MAX_PRESSURE_KEY, 0.0);
        // Only a maximum is read for this kind; the minimum is always set to 0.0, and a missing
        // MIN_MAX_PRESSURE_KEY gives a max of 0.0.
        sensor.setMinPressure(0.0);
        sensor.setMaxPressure(max);
        // Register Sensor with the Bluetooth Service
        mBluetoothService.registerSensor(sensor);

        // Update the displayed Min/Max Pressure
        mConnListAdapter.notifyDataSetChanged();
        updateDoneBtn();
    }

    private void receivedSetMEASMinMax(Intent i) {
        String address = i.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
        Sensor sensor = getDeviceFromString(address);

        Log.i(TAG, "Processing MEAS " + address + " min/max information for display");

        // Read the min/max and update the associated Sensor
        double minPressure = i.getDoubleExtra(BluetoothLeService.MIN_PRESSURE_KEY, 0.0);
        double maxPressure = i.getDoubleExtra(BluetoothLeService.MAX_PRESSURE_KEY, 0.0);
        sensor.setMinPressure(minPressure);
        sensor.setMaxPressure(maxPressure);

        // Register Sensor with the Bluetooth Service
        mBluetoothService.registerSensor(sensor);

        // Update the displayed Min/Max Pressure
        mConnListAdapter.notifyDataSetChanged();
        updateDoneBtn();
    }

    private void receivedCharacteristicWritten(Intent i) {
    }

    /**
     * Done is enabled when every sensor is connected and no sensor's max pressure is below -1.
     * Example: a connected sensor with max -2 keeps it disabled, while max -1 or the reset value 0
     * allow it. A null or empty list returns without changing the button.
     */
    private void updateDoneBtn() {
        ArrayList<Sensor> sensors = mConnListAdapter.getAllSensors();
        if (sensors == null || sensors.isEmpty()) { return; }
        boolean enableBtn = checkIfAllConnected();

        for (Sensor s : sensors) {
            if (s.getMaxPressure() < -1) {
                enableBtn = false;
            }
        }
        mDoneBtn.setEnabled(enableBtn);
    }

    private void receivedAllGattsClosed() {
        Log.i("GATT_WATCH", "Received ALL GATT CLOSED!");
        try {
            // Unbinding throws IllegalArgumentException when not bound, so it is caught; the field
            // is then cleared so later calls start a fresh bind.
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mBluetoothService = null;

        try {
            Log.i("GATT_WATCH", "Unregistering Receiver");
            // After this no broadcasts arrive until the next onResume registers the receiver
            // again.
            unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Only the sensor list registers for this menu; exactly one of connect and disconnect is
        // shown, chosen from the long-pressed sensor's status.
        switch(view.getId()) {
            case R.id.setup_conn_list_view:
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.connection_long_click_context_menu, menu);

                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;

                Sensor sensor = mConnListAdapter.getItem(menuInfo.position);
                if (sensor.getConnStatus() == BluetoothProfile.STATE_CONNECTED) {
                    menu.findItem(R.id.disconnect_menu_item).setVisible(true);
                    menu.findItem(R.id.connect_menu_item).setVisible(false);
                } else {
                    menu.findItem(R.id.disconnect_menu_item).setVisible(false);
                    menu.findItem(R.id.connect_menu_item).setVisible(true);
                }

                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The long-pressed row's position selects the sensor in the adapter.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Sensor sensor = mConnListAdapter.getItem(menuInfo.position);
        String address = sensor.getMACAddress();

        // Without the bound service there is nothing to connect or disconnect through.
        if (mBluetoothService == null) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.disconnect_menu_item:
                // Disconnect From The Sensor
                mConnProgressBar.setVisibility(View.VISIBLE);
                // The row shows DISCONNECTING with pressures zeroed; the final status arrives
                // through the DISCONNECTED broadcast.
                mBluetoothService.disconnectFromDevice(address);
                sensor.setConnStatus(BluetoothProfile.STATE_DISCONNECTING);
                sensor.setMinPressure(0);
                sensor.setMaxPressure(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnListAdapter.notifyDataSetChanged();
                    }
                });
                return true;
            case R.id.connect_menu_item:
                // Disconnect From The Sensor
                mConnProgressBar.setVisibility(View.VISIBLE);
                // Same close-then-connect sequence as reconnectUnconnectedSensors, applied to the
                // one chosen sensor.
                mBluetoothService.disconnectFromDevice(address);
                sensor.setConnStatus(BluetoothProfile.STATE_DISCONNECTED);
                sensor.setMinPressure(0);
                sensor.setMaxPressure(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnListAdapter.notifyDataSetChanged();
                    }
                });

                // Reconnect to the sensor
                mBluetoothService.connect(address);
                sensor.setConnStatus(BluetoothProfile.STATE_CONNECTING);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnListAdapter.notifyDataSetChanged();
                    }
                });
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // =============================================================================================
    // InnerClasses
    // =============================================================================================

    private class DoneBtnOnClickListener implements View.OnClickListener {

        /**
         * The activity itself, passed when the listener is created in onCreate.
         */
        private Context mContext;

        DoneBtnOnClickListener(Context c) {
            mContext = c;
        }

        @Override
        public void onClick(View v) {
            // The adapter's sensors, with the statuses and pressures gathered here, are stored in
            // the application before returning to TitleScreen with no transition animation; this
            // activity is not finished here.
            ArrayList<Sensor> sensors = mConnListAdapter.getAllSensors();
            mApplication.updateSelectedSensors(mContext, sensors);


            Intent backToMain = new Intent(mContext, TitleScreen.class);
            backToMain.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(backToMain);
        }
    }

    private class GattUpdateBroadcastReceiver extends BroadcastReceiver {
        public GattUpdateBroadcastReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Every action, including ACTION_ALL_GATTS_CLOSED, is handled only when its address
            // extra matches a listed sensor; other broadcasts are logged and dropped.
            String deviceAddress = intent.getStringExtra(BluetoothLeService.INTENT_ADDRESS_KEY);
            Sensor sensor = getDeviceFromString(deviceAddress);
            Log.i("GATT_WATCH", "Received Broadcast: " + action);

            if (sensor != null) {
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    // Received intent indicating that the GATT is connected
                    receivedConnected(sensor);

                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    // Received intent indicating that the GATT is not connected
                    receivedDisConnected(sensor, intent);

                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    // Received intent indicating that the GATT services have been discovered
                    Log.i(TAG, "Received Services Discovered Broadcast");
                    receivedServiceDiscovery(sensor);

                } else if (BluetoothLeService.ACTION_SET_PHOENIX_MIN_MAX.equals(action)) {
                    Log.i(TAG, "Received PHOENIX min max");
                    receivedSetPhoenixMinMax(intent);

                } else if (BluetoothLeService.ACTION_SET_MEAS_MIN_MAX.equals(action)) {
                    Log.i(TAG, "Received MEAS min max");
                    receivedSetMEASMinMax(intent);

                } else if (BluetoothLeService.ACTION_GATT_CHARACTER_WRITTEN.equals(action)) {
                    Log.i(TAG, "Received characteristic written");
                    receivedCharacteristicWritten(intent);

                } else if (BluetoothLeService.ACTION_ALL_GATTS_CLOSED.equals(action)) {
                    // It is now safe to unbind the bluetooth service
                    Log.i("GATT_WATCH", "Received Broadcast That All GATTS Closed");
                    receivedAllGattsClosed();

                }
            }
        }
    }

    private class DiscoveredServiceConnection implements ServiceConnection {

        private Context mContext;

        DiscoveredServiceConnection(Context context) {
            mContext = context;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to BluetoothLeService.LocalBinder, so this connection only works
            // for that service.
            mBluetoothService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // On failure a toast is shown and the activity is asked to finish, but the reconnect
            // below still runs, since finish() does not stop this method.
            if (!mBluetoothService.initialize()) {
                Toast.makeText(mContext, "Could not initialize the Bluetooth Service.", Toast.LENGTH_LONG).show();
                finish();
            }
            reconnectUnconnectedSensors();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service is lost unexpectedly; clearing the field makes onResume bind
            // again.
            mBluetoothService = null;
        }
    }

}
