/*
 * Runs as a bound Android service that keeps one BluetoothGatt per sensor address in
 * mDeviceGattMap and turns GATT callbacks into app-wide broadcast Intents. Service discovery,
 * characteristic reads and writes, and notification descriptor writes are not started by callers
 * directly: they are added to the shared mCallbackQueue as GattItems, and the matching callback in
 * mGATTCallback calls poll() once that operation finishes. On each disconnect, mIsClosingMap and
 * mIsAllClosing decide whether the link is closed for good or reopened through connect(). Callers
 * must call initialize() before any other method, because the maps and the queue are created
 * there. Raw characteristic bytes are decoded in broadcastUpdate and its helpers into temperature
 * and pressure extras.
 */
package com.alrevel.hydronicapp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.alrevel.hydronicapp.util.CallbackQueue;
import com.alrevel.hydronicapp.util.GattAttributes;
import com.alrevel.hydronicapp.util.Log;
import com.alrevel.hydronicapp.util.Sensor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothLeService extends Service
{
    /**
     * Each string below is either an Intent action sent by broadcastUpdate or an extra key inside
     * those Intents, and receivers match on these exact values.
     */
    public final static String ACTION_GATT_CONNECTED = "com.alrevel.hydronicapp.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.alrevel.hydronicapp.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.alrevel.hydronicapp.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_CHARACTER_WRITTEN = "com.alrevel.hydronicapp.ACTION_GATT_CHARACTER_WRITTEN";
    public final static String ACTION_SET_MEAS_MIN_MAX = "com.alrevel.hydronicapp.ACTION_SET_MEAS_MIN_MAX";
    public final static String ACTION_SET_PHOENIX_MIN_MAX = "com.alrevel.hydronicapp.ACTION_SET_PHOENIX_MIN_MAX";
    public final static String ACTION_DATA_AVAILABLE = "com.alrevel.hydronicapp.ACTION_DATA_AVAILABLE";
    public final static String ACTION_ALL_GATTS_CLOSED = "com.alrevel.hydronicapp.ACTION_ALL_GATTS_CLOSED";
    public final static String ACTION_BAT_DATA = "com.alrevel.hydronicapp.ACTION_BAT_DATA";
    public final static String NAME_CHANGE_STRING = "com.alrevel.hydronicapp.NAME_CHANGE_STRING";
    public final static String WRITTEN_DEVICE_NAME = "com.alrevel.hydronicapp.WRITTEN_DEVICE_NAME";
    public final static String CHARACTERISTIC_WRITTEN_STATUS = "com.alrevel.hydronicapp.CHARACTERISTIC_WRITTEN_STATUS";
    public final static String BAT_LEVEL_KEY = "Battery Level";
    public final static String BAT_STATUS_KEY = "Battery Status";
    public final static String BAT_STATUS_DISCHARGING = "DISCHARGING";
    public final static String BAT_STATUS_CHARGING = "CHARGING";
    public final static String BAT_STATUS_NONE = "NONE";
    public final static String IS_CONNECTING_KEY = "Is Connecting";
    public final static String TEMP_VALUE_KEY = "Temp";
    public final static String PRESSURE_VALUE_KEY = "Pressure Value";
    public final static String CHARACTERISTIC_KEY = "Char Key";
    public final static String CHARACTERISTIC_UUID_KEY = "Char UUID Key";
    public final static String INTENT_ADDRESS_KEY = "Intent Address";
    public final static String MAX_PRESSURE_KEY = "Max Pressure";
    public final static String MIN_PRESSURE_KEY = "Min Pressure";
    public final static String IS_MIN_PRESSURE_KEY = "Is Min Pressure Key";
    public final static String MIN_MAX_PRESSURE_KEY = "Min Max Pressure Key";

    private final static String TAG = "DwyerBlueToothServices";
    private final static String GATT_TAG = "GATT_WATCH";
    private final static String DATA_TAG = "DATA_WATCH";

    /**
     * Both limits are written as the second and third 32-bit fields of the MEAS data-rate payload
     * in setMEASDataRate.
     */
    public final static int MAX_DATA_RATE = 5000; // Max Data Rate in ms
    public final static int MIN_DATA_RATE = 500; // 0.5 second
    private final static int NUMBER_OF_RETRIES = 5;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Keyed by device address. connect() stores each new BluetoothGatt here under
     * device.getAddress(). Most lookups scan the values and compare each GATT's device address
     * rather than calling get().
     */
    private Map<String, BluetoothGatt> mDeviceGattMap;
    /**
     * Per-address flag. When it is true, the next disconnect closes the GATT instead of
     * reconnecting. connect() and reconnectDevice() set it false, while disconnectFromDevice(),
     * close() and a missing config descriptor set it true.
     */
    private Map<String, Boolean> mIsClosingMap;
    /**
     * A single queue shared by all devices. It is created and started in initialize() and stopped
     * in onUnbind().
     */
    private CallbackQueue mCallbackQueue;
    /**
     * Sensors by MAC address. sendPHOENIXData reads the registered sensor's max pressure to scale
     * new-firmware readings, so a Phoenix sensor must be registered before its pressure
     * notifications arrive.
     */
    private HashMap<String, Sensor> mRegisteredSensors;


    /**
     * Handed to binding clients by onBind, and getService() on it returns this service instance.
     */
    private IBinder mBinder = new LocalBinder();
    /**
     * Format constants passed to getIntValue, which reads unsigned fields in little-endian order
     * at the given offset.
     */
    private int uint16Format = BluetoothGattCharacteristic.FORMAT_UINT16;
    private int uint32Format = BluetoothGattCharacteristic.FORMAT_UINT32;

    /**
     * Set by close(), and cleared by initialize() and reconnectDevice(). While it is true, a
     * status-0 disconnect of any device takes the close branch instead of reconnecting.
     */
    private boolean mIsAllClosing = false;
    /**
     * Address of the device whose notification enable is still pending, or empty when none is.
     * Only one address is held at a time, and onCharacteristicChanged calls poll() only for a
     * notification from this address before clearing it.
     */
    private String mNotificationStartAddress = "";

    public BluetoothLeService()
    {
    }

    /**
     * Lets a client in the same process reach the service object directly after binding.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    /**
     * One callback object receives the GATT events of every device, because connect() passes it to
     * each connectGatt call.
     */
    private final BluetoothGattCallback mGATTCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            BluetoothDevice device = gatt.getDevice();
            // connect() adds the address to mIsClosingMap before connectGatt, so the entry exists
            // however soon this callback arrives.
            boolean isClosing = mIsClosingMap.get(device.getAddress());

            // A CONNECTED event is always broadcast. Discovery is only queued, as a
            // SERVICE_QUEUE_TYPE item with no payload, when the device is not flagged closing, and
            // onServicesDiscovered polls that item.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.i(GATT_TAG, "Received CONNECTED from: " + device.getAddress() + " STATUS: " + status + " NEWSTATE: " + newState);
                broadcastUpdate(ACTION_GATT_CONNECTED, gatt, null, status);

                if (!isClosing)
                {
                    Log.i(GATT_TAG, "Discovering Service for: " + device.getAddress());
                    CallbackQueue.GattItem<String> g = mCallbackQueue.new GattItem<>(CallbackQueue.SERVICE_QUEUE_TYPE, null, gatt);
                    mCallbackQueue.add(g);
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.i(GATT_TAG, "Received DISCONNECTED from: " + device.getAddress() + " STATUS: " + status + " NEWSTATE: " + newState);
                broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt, null, status);

                // Status 0 is GATT_SUCCESS. The three branches below choose between the close-all
                // path, a reconnect, and closing just this device.
                if (status == 0)
                {
                    if (mIsAllClosing)
                    {
                        Log.i(GATT_TAG, "CLOSING GATT: " + device.getAddress());

                        try
                        {
                            // The sleep runs inside the callback, so during close() each GATT is
                            // closed one second after its disconnect broadcast.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        // mCallbackQueue is one queue shared by all devices, so only this device's
                        // pending operations are dropped here and below.
                        mCallbackQueue.clearQueue(gatt);
                        gatt.close();
                    }
                    else if (!isClosing) // Only reopen if we're not actively closing the connection
                    {
                        Log.i(GATT_TAG, "Attempting to RECONNECT.");

                        mCallbackQueue.clearQueue(gatt);
                        gatt.close();

                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        // connect() still finds the old, now closed GATT in mDeviceGattMap. It
                        // resets the flag and checks that device's connection state before it
                        // opens the new link.
                        connect(gatt.getDevice().getAddress());
                    }
                    else if (isClosing)
                    {
                        Log.i(GATT_TAG, "Closing this GATT after disconnecting.");

                        mCallbackQueue.clearQueue(gatt);
                        gatt.close();
                    }
                }
                else
                {
                    // A non-zero status reconnects too, unless this device is being closed (close()
                    // flags every device as closing).
                    Log.i(GATT_TAG, "DISCONNECTED due to ERROR: " + status + " Reconnecting!");

                    mCallbackQueue.clearQueue(gatt);
                    gatt.close();

                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // The GATT is already closed at this point, so a device flagged closing ends
                    // here and no new connect follows.
                    if (!isClosing)
                    {
                        connect(gatt.getDevice().getAddress());
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.i(GATT_TAG, "Service Discovered.");

            // The poll comes before the status check. A failed discovery therefore releases its
            // item and adds a new SERVICE_QUEUE_TYPE item, and each further failure adds another
            // retry with no count kept.
            mCallbackQueue.poll();

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.i(GATT_TAG, "Got Service. ADDRESS: " + gatt.getDevice().getAddress());
                Log.i(GATT_TAG, "Sending Service Broadcast from onServicesDiscovered");
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt, null, status);
            }
            else
            {
                Log.i(GATT_TAG, "SERVICE DISCOVERED FAILED WITH: " + status + " Attempting to rediscover services");
                CallbackQueue.GattItem<String> g = mCallbackQueue.new GattItem<>(CallbackQueue.SERVICE_QUEUE_TYPE, null, gatt);
                mCallbackQueue.add(g);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Only the two min/max reads queued by setMinMaxValue lead to a broadcast and a poll()
            // here. A read of any other characteristic, or of one in neither UUID list, is ignored
            // and does not poll.
            String deviceName = checkDeviceName(characteristic);
            Log.i(GATT_TAG, "Characteristic read for device: " + deviceName + " and CHARACTERISTIC: " + characteristic.getUuid());

            if (deviceName.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString()))
            {
                if (characteristic.getUuid().compareTo(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_DATA)) == 0)
                {
                    Log.i(GATT_TAG, "Read MEAS Max");
                    broadcastUpdate(ACTION_SET_MEAS_MIN_MAX, gatt, characteristic, status);
                    Log.i(GATT_TAG, "Done broadcasting MEAS characteristic.");
                    mCallbackQueue.poll();
                }
            }
            else if (deviceName.startsWith(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString()))
            {
                if (characteristic.getUuid().compareTo(UUID.fromString(GattAttributes.PHOENIX_CAL_MAX_PRESS)) == 0)
                {
                    Log.i(GATT_TAG, "Read PHOENIX Max");
                    broadcastUpdate(ACTION_SET_PHOENIX_MIN_MAX, gatt, characteristic, status);
                    Log.i(GATT_TAG, "Done broadcasting PHOENIX characteristic. Unblocking");

                    mCallbackQueue.poll();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Log.i(DATA_TAG, "Received notification from " + gatt.getDevice().getAddress());
            // Status -1 stands in for the status a notification lacks, and broadcastUpdate does
            // not use it for this action.
            broadcastUpdate(ACTION_DATA_AVAILABLE, gatt, characteristic, -1);

            // Make sure we got the first values before we poll again
            if (!mNotificationStartAddress.equals("") && mNotificationStartAddress.equals(gatt.getDevice().getAddress()))
            {
                mNotificationStartAddress = "";
                mCallbackQueue.poll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // The queue is polled first and the broadcast follows. This happens for every status,
            // including failed writes, which receivers can detect through
            // CHARACTERISTIC_WRITTEN_STATUS.
            mCallbackQueue.poll();
            Log.i(GATT_TAG, "Broadcasting WRITTEN characteristic: " + characteristic.getUuid() + ".");
            broadcastUpdate(ACTION_GATT_CHARACTER_WRITTEN, gatt, characteristic, status);
            Log.i(GATT_TAG, "Characteristic written to for: " + checkDeviceName(characteristic));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // A disable brings no notification, so its write completes the queued item. An enable
            // completes at its device's first notification, so the marker is set again for the
            // write just done.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
            {
                mCallbackQueue.poll();
            }
            else
            {
                mNotificationStartAddress = gatt.getDevice().getAddress();
            }
        }
    };

    private boolean refreshServiceCache(BluetoothGatt gatt)
    {
        boolean result = false;

        try
        {
            Log.i(GATT_TAG, "CLEARING SERVICE CACHE!!!");

            Method refreshMethod = gatt.getClass().getMethod("refresh");

            if (refreshMethod != null)
            {
                result = (Boolean) refreshMethod.invoke(gatt);
            }

            Log.i(GATT_TAG, "BLE SERVICE CLEARED CACHE: " + result);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    // Queues a write of the new name to the MEAS sensor with the given address
    public void setMEASName(String name, String address)
    {
        Log.i(GATT_TAG, "Setting MEAS Name for ADDRESS: " + address);

        for (Map.Entry<String, BluetoothGatt> entry: mDeviceGattMap.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();

            // Keys and device addresses are the same strings, because connect() keys each entry by
            // device.getAddress().
            if (!address.equals(gatt.getDevice().getAddress()))
            {
                continue;
            }

            BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.MEAS_NAME_SERVICE));

            // A device without the name service is skipped. An address that belongs to a Phoenix
            // sensor, or that is unknown, therefore queues nothing, and no write broadcast
            // follows.
            if (service == null)
            {
                continue;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(GattAttributes.MEAS_NAME_CHANGE));
            Log.i(GATT_TAG, "Setting up Characteristic: " + characteristic.getUuid().toString() + " for NAME: " + name);
            // US_ASCII encoding replaces each character it cannot map with a '?' byte. The value
            // is stored on the characteristic, and the queued item carries that characteristic.
            characteristic.setValue(name.getBytes(StandardCharsets.US_ASCII));
            Log.i(GATT_TAG, "Writing Characteristic: " + characteristic.getUuid().toString());
            Log.i(GATT_TAG, "Characteristic: " + characteristic.getUuid().toString() + " Was written: ");

            CallbackQueue.GattItem<BluetoothGattCharacteristic> g = mCallbackQueue.new GattItem<>
                    (CallbackQueue.WRITE_CHARACTERISTIC_QUEUE_TYPE, characteristic, gatt);
            mCallbackQueue.add(g);
            // The loop stops at the first matching address, so at most one write is queued per
            // call.
            break;
        }
    }

    // Enables or disables sensor notifications
    public void setCharacterNotification(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        // Quit if the BluetoothAdapter isn't initialized or there's an error.
        if (mBluetoothAdapter == null || gatt == null)
        {
            return;
        }

        // The local notification switch flips at once, while the descriptor write that tells the
        // sensor is queued below.
        gatt.setCharacteristicNotification(characteristic, enabled);

        // The characteristic UUID to watch depends on the sensor firmware.
        String uuid = "";

        // Firmware is judged by whether the settings service exposes PHOENIX_CAL_MAX_PRESS. Any
        // GATT without it, including one with no such service, gets the old pressure UUID.
        if (isNewPhoenixFW(gatt))
        {
            uuid = GattAttributes.PHOENIX_NEW_PRESSURE;
        }
        else
        {
            uuid = GattAttributes.PHOENIX_OLD_PRESSURE;
        }

        // Main data characteristics for the MEAS and Phoenix sensors
        if (GattAttributes.MEAS_PRESSURE_TEMP_DATA.equals(characteristic.getUuid().toString()) ||
                uuid.equals(characteristic.getUuid().toString()) ||
                GattAttributes.PHOENIX_TEMPERATURE.equals(characteristic.getUuid().toString()) ||
                GattAttributes.PHOENIX_STATUS.equals(characteristic.getUuid().toString()) ||
                GattAttributes.PHOENIX_BATTERY.equals(characteristic.getUuid().toString()))
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));

            if (descriptor != null)
            {
                if (enabled)
                {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                else
                {
                    Log.i(GATT_TAG, "DISABLING NOTIFICATION: " + characteristic.getUuid().toString() + " On DEVICE: " + gatt.getDevice().getAddress());
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                // This must be set before the descriptor write is queued, so that the first
                // notification releases the queue. onDescriptorWrite sets it again as each enable
                // is written, and releases the queue itself for a disable.
                mNotificationStartAddress = gatt.getDevice().getAddress();

                CallbackQueue.GattItem<BluetoothGattDescriptor> g =
                        mCallbackQueue.new GattItem<>(CallbackQueue.NOTIFICATION_CHARACTERISTIC_QUEUE_TYPE, descriptor, gatt);
                mCallbackQueue.add(g);
                Log.i(GATT_TAG, "Started " + characteristic.getUuid().toString() + " notification. Has Started: ");
            }
            else
            {
                // A listed characteristic without a config descriptor gets the device flagged
                // closing and disconnected, so the disconnect callback closes the GATT without
                // reconnecting.
                mIsClosingMap.put(gatt.getDevice().getAddress(), true);
                gatt.disconnect();
            }
        }
    }

    /**
     * Classifies a characteristic by its UUID. The MEAS list is checked first and the Phoenix list
     * second. A UUID in neither list gives an empty name, and for MEAS the only name returned is
     * MEAS_SENSOR_MAKE_NAME.
     */
    private String checkDeviceName(BluetoothGattCharacteristic characteristic)
    {
        String deviceName = "";

        String uuid = characteristic.getUuid().toString();

        if (GattAttributes.getMEASCharacteristics().contains(uuid))
        {
            deviceName = Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString();

        }
        else if (GattAttributes.getPhoenixCharacteristics().contains(uuid))
        {
            deviceName = Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString();
        }

        return deviceName;
    }

    /**
     * Finds the first service of the device that holds this UUID and classifies that
     * characteristic. It expects a GATT for the address in mDeviceGattMap with its services
     * already discovered, and otherwise no service matches and the name stays empty.
     */
    private String checkDeviceName(String uuid, String deviceAddress)
    {
        String deviceName = "";

        BluetoothGatt gatt = getGattFromMACAddress(deviceAddress);
        List<BluetoothGattService> gattServices = gatt.getServices();


        for (BluetoothGattService s : gattServices)
        {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));

            if (c != null)
            {
                deviceName = checkDeviceName(c);

                break;
            }
        }

        return deviceName;
    }

    // Checks the device names
    private String checkDeviceName(BluetoothGattService service, String MACAddress)
    {
        String result = "";
        BluetoothGatt gatt = getGattFromMACAddress(MACAddress);
        String serviceUUID = service.getUuid().toString();

        List<BluetoothGattService> services = gatt.getServices();

        for (BluetoothGattService gattService : services)
        {
            String uuid = gattService.getUuid().toString();

            if (uuid.equals(serviceUUID))
            {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                result = checkDeviceName(characteristics.get(0));
            }
        }

        return result;
    }

    /**
     * The sensor type comes from the first UUID in the list only, and every UUID is then looked up
     * in that one service. Callers should therefore pass UUIDs of a single device and service.
     * Each characteristic goes through setCharacterNotification, which queues one descriptor write
     * for each listed data characteristic.
     */
    public void startNotifications(String address, ArrayList<String> characters, boolean enabled)
    {
        BluetoothGatt gatt = getGattFromMACAddress(address);

        String characterUUID = characters.get(0);
        List<BluetoothGattService> gattServices = gatt.getServices();
        BluetoothGattService service = null;
        String deviceName = checkDeviceName(characterUUID, address);

        if (deviceName.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString()))
        {
            service = gatt.getService(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_MEASUREMENT_SERVICE));
        }
        else if (deviceName.startsWith(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString()))
        {
            service = gatt.getService(UUID.fromString(GattAttributes.PHOENIX_DIAGNOSTICS_SERVICE));
        }

        // A name that matches neither make leaves the service null, and the call then does
        // nothing.
        if (service != null)
        {
            Log.i(GATT_TAG, "Starting notifications for " + deviceName);
            for (String characteristicUuid: characters)
            {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
                setCharacterNotification(gatt, characteristic, enabled);
            }
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize()
    {
        boolean result = true;
        // Get a reference to BluetoothAdapter through BluetoothManager
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (mBluetoothManager == null)
            {
                result = false;
            }
        }

        if (mBluetoothAdapter == null)
        {
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            if (mBluetoothAdapter == null)
            {
                result = false;
            }
        }

        // The collections are created only once. Calling initialize() again keeps the existing
        // GATTs, flags, sensors and queued items, and only mIsAllClosing is reset each time.
        if (mDeviceGattMap == null)
        {
            mDeviceGattMap = new HashMap<>();
        }

        if (mIsClosingMap == null)
        {
            mIsClosingMap = new HashMap<>();
        }

        mIsAllClosing = false;

        // The queue is started only when it is first created here.
        if (mCallbackQueue == null)
        {
            mCallbackQueue = new CallbackQueue();
            mCallbackQueue.startQueue();
        }

        if (mRegisteredSensors == null)
        {
            mRegisteredSensors = new HashMap<>();
        }

        return result;
    }

    /**
     * Builds one Intent per call from the action, the device address and extras chosen by the
     * action. The address is empty when gatt is null, as it is for ACTION_ALL_GATTS_CLOSED. Every
     * path ends in a single sendBroadcast.
     */
    private void broadcastUpdate(final String action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        boolean isClosing = false;
        String address = "";

        if (gatt != null)
        {
            BluetoothDevice device = gatt.getDevice();
            isClosing = mIsClosingMap.get(device.getAddress());
            address = device.getAddress();
        }

        final Intent intent = new Intent(action);
        intent.putExtra(INTENT_ADDRESS_KEY, address);

        // IS_CONNECTING_KEY tells receivers whether a link is expected to come up. It is true on
        // connect and on a disconnect that will reconnect, and false on a disconnect of a closing
        // device. A CONNECTED event for a device already flagged closing gets no such extra.
        if (action.equals(ACTION_GATT_CONNECTED) && isClosing == false) // If we're connecting
        {
            intent.putExtra(IS_CONNECTING_KEY, true);
        }
        else if (action.equals(ACTION_GATT_DISCONNECTED) && isClosing == true) // We can tell user we disconnected
        {
            Log.i(GATT_TAG, "Setting up disconnect broadcast and sending. Should attempt to reconnect: " + !isClosing);
            intent.putExtra(IS_CONNECTING_KEY, false);
        }

        else if (action.equals(ACTION_GATT_DISCONNECTED) && isClosing == false) // If we're reconnecting
        {
            Log.i(GATT_TAG, "Setting up disconnect broadcast and sending. Should attempt to reconnect: " + !isClosing);
            intent.putExtra(IS_CONNECTING_KEY, true);
        }

        else if (action.equals(ACTION_GATT_SERVICES_DISCOVERED))
        {
            Log.i(GATT_TAG, "Setting up service discovered broadcast and sending.");
        }

        else if (action.equals(ACTION_GATT_CHARACTER_WRITTEN)) // If we've written to a characteristic
        {
            intent.putExtra(CHARACTERISTIC_WRITTEN_STATUS, status);

            String deviceName = checkDeviceName(characteristic);
            intent.putExtra(WRITTEN_DEVICE_NAME, deviceName);
            intent.putExtra(CHARACTERISTIC_UUID_KEY, characteristic.getUuid().toString());
        }

        else if (action.equals(ACTION_SET_PHOENIX_MIN_MAX)) // If we're setting the min and max for the phoenix sensors
        {
            Log.i(GATT_TAG, "Setting up PHOENIX min and max to broadcast");
            double value = 0;
            // The only read routed to this branch is PHOENIX_CAL_MAX_PRESS, so isMinPressure is
            // false here.
            boolean isMinPressure = !characteristic.getUuid().toString().equals(GattAttributes.PHOENIX_CAL_MAX_PRESS);

            // The unsigned 16-bit value at offset 0 is sent as a double without any scaling.
            value = characteristic.getIntValue(uint16Format, 0);

            intent.putExtra(IS_MIN_PRESSURE_KEY, isMinPressure);
            intent.putExtra(MIN_MAX_PRESSURE_KEY, value);

            String deviceName = checkDeviceName(characteristic);
            intent.putExtra(WRITTEN_DEVICE_NAME, deviceName);
        }

        else if (action.equals(ACTION_SET_MEAS_MIN_MAX)) // If we're setting the min and max for MEAS sensors
        {
            Log.i(GATT_TAG, "Setting up MEAS min and max to broadcast");
            // MEAS min and max are unsigned 32-bit fields at offsets 6 and 10. Each is divided by
            // 10 and then by 6864.7, the same scaling sendMEASData uses. For example, raw 686470
            // gives 68647 and then 10.0.
            double min = characteristic.getIntValue(uint32Format, 6);
            double max = characteristic.getIntValue(uint32Format, 10);
            min /= 10;
            max /= 10;

            intent.putExtra(MIN_PRESSURE_KEY, min / 6864.7);
            intent.putExtra(MAX_PRESSURE_KEY, max / 6864.7);

            String deviceName = checkDeviceName(characteristic);
            intent.putExtra(WRITTEN_DEVICE_NAME, deviceName);
        }

        else if (action.equals(ACTION_DATA_AVAILABLE)) // Data to collect!
        {
            // Only a notification whose UUID is in the MEAS or Phoenix list gets data extras. Any
            // other notification is still broadcast, but with just the address.
            String deviceName = checkDeviceName(characteristic);

            if (deviceName.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString()))
            {
                Log.i(DATA_TAG, "Broadcasting MEAS notification.");
                sendMEASData(intent, action, gatt, address);
            }
            else if (deviceName.startsWith(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString()))
            {
                Log.i(DATA_TAG, "Broadcasting PHOENIX notification.");
                sendPHOENIXData(intent, action, characteristic, address);
            }
        }

        else if (action.equals(ACTION_ALL_GATTS_CLOSED))
        {
            Log.i(GATT_TAG, "Sending All GATTs Closed!");
        }

        sendBroadcast(intent);
    }

    /**
     * Looks the data characteristic up again on the GATT instead of taking it as a parameter. The
     * layout is a uint16 temperature at offset 0, then uint32 pressure, min and max at offsets 2,
     * 6 and 10, 14 bytes in all. For example, temperature raw 2345 gives 23.45, and pressure raw
     * 1372940 gives 137294 and then 20.0.
     */
    private void sendMEASData(Intent intent, String action, BluetoothGatt gatt, String address)
    {
        BluetoothGattService measService = gatt.getService(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_MEASUREMENT_SERVICE));
        BluetoothGattCharacteristic measheadC = measService.getCharacteristic(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_DATA));

        intent.putExtra(CHARACTERISTIC_KEY, measheadC.getUuid().toString());

        double tempfound = measheadC.getIntValue(uint16Format, 0);
        double pressfound = measheadC.getIntValue(uint32Format, 2);
        double minStats = measheadC.getIntValue(uint32Format, 6);
        double maxStats = measheadC.getIntValue(uint32Format, 10);

        double localTemp = tempfound / 100;
        double localPressure = pressfound / 10 / 6864.7;
        double localMinStats = minStats / 10 / 6864.7;
        double localMaxStats = maxStats / 10 / 6864.7;

        Log.i(DATA_TAG, "MEAS DATA. TEMP: " + localTemp + " PRESSURE: " + localPressure +
            " MIN: " + localMinStats + " MAX: " + localMaxStats);

        intent.putExtra(TEMP_VALUE_KEY, localTemp);
        intent.putExtra(PRESSURE_VALUE_KEY, localPressure);
        intent.putExtra(MIN_PRESSURE_KEY, localMinStats);
        intent.putExtra(MAX_PRESSURE_KEY, localMaxStats);
        // broadcastUpdate already set this key, and the same address is written again here.
        intent.putExtra(INTENT_ADDRESS_KEY, address);
    }

    /**
     * Chooses a decoding by the notified UUID. The switch requires the GattAttributes values to be
     * compile-time constant strings. A UUID matching no case leaves index at -1, and the Intent
     * then carries only the UUID and the address.
     */
    private void sendPHOENIXData(Intent intent, String action, BluetoothGattCharacteristic characteristic, String address)
    {
        intent.putExtra(CHARACTERISTIC_KEY, characteristic.getUuid().toString());
        intent.putExtra(INTENT_ADDRESS_KEY, address);

        double value = 0;

        String uuid = characteristic.getUuid().toString();

        int index = -1;

        switch (uuid)
        {
            case GattAttributes.PHOENIX_NEW_PRESSURE:
                index = 0; // NEW PRESSURE VALUES
                break;
            case GattAttributes.PHOENIX_TEMPERATURE:
                index = 2; // NEW TEMP VALUES
                break;
            case GattAttributes.PHOENIX_OLD_PRESSURE:
                index = 1; // OLD PRESSURE VALUES
                break;
            case GattAttributes.PHOENIX_STATUS:
                index = 3; // NEW LOGGING STATS
                break;
            case GattAttributes.PHOENIX_BATTERY:
                index = 4; // BATTERY LEVEL
                break;
            default:
                break;
        }

        if (index == 0)
        {
            int rawvalue = characteristic.getIntValue(uint16Format, 0);

            // The raw reading is 1620 at zero pressure; 13125 counts above that
            // span the sensor's max pressure.
            double pressurePerCount = mRegisteredSensors.get(address).getMaxPressure() / 13125;
            value = (rawvalue - 1620) * pressurePerCount;

            intent.putExtra(PRESSURE_VALUE_KEY, value);
        }
        else if (index == 1)
        {
            // Old-firmware pressure is offset by 5000 and scaled by 10. For example, raw 6250
            // gives (6250 - 5000) / 10 = 125.0, and raw 4000 gives -100.0.
            value = characteristic.getIntValue(uint16Format, 0);
            value -= 5000;
            value /= 10;

            intent.putExtra(PRESSURE_VALUE_KEY, value);
        }
        else if (index == 2) // New Temp Values
        {
            // Temperature is sent as the raw uint16 value, with no offset or scaling.
            value = characteristic.getIntValue(uint16Format, 0);
            intent.putExtra(TEMP_VALUE_KEY, value);
        }

        Log.i(DATA_TAG, "PHOENIX DATA. PRESSURE: " + value);
    }

    /**
     * A GATT whose services have not been discovered yet has no settings service, so it reports
     * old firmware.
     */
    private boolean isNewPhoenixFW(BluetoothGatt gatt)
    {
        boolean result = false;

        BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.PHOENIX_SETTINGS_SERVICE));
        if (service != null)
        {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(GattAttributes.PHOENIX_CAL_MAX_PRESS));

            if (characteristic != null)
            {
                result = true;
            }
        }

        return result;
    }

    public boolean isNewPhoenixFWFromAddress(String address)
    {
        // Expects a GATT for the address in mDeviceGattMap.
        return isNewPhoenixFW(getGattFromMACAddress(address));
    }

    /**
     * Queues one read per sensor: the MEAS data characteristic or the Phoenix
     * PHOENIX_CAL_MAX_PRESS. onCharacteristicRead then broadcasts the decoded range and polls. If
     * the service exists but the characteristic does not, the sensor is set to -1.0 for both min
     * and max at once and nothing is queued. If the service is missing, the sensor is left
     * unchanged.
     */
    public void setMinMaxValue(Sensor sensor)
    {
        Sensor.SensorMake make = sensor.getSensorMake();
        BluetoothGatt gatt = getGattFromMACAddress(sensor.getMACAddress());

        if (gatt != null)
        {
            if (make == Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME || make == Sensor.SensorMake.MEAS_DWYER_SENSOR_NAME)// MEAS Sensor
            {
                Log.i(GATT_TAG, "Adding MEAS Characteristics to the queue");

                BluetoothGattService gattService = gatt.getService(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_MEASUREMENT_SERVICE));

                if (gattService != null)
                {
                    if (gatt.getServices().size() > 0)
                    {
                        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_DATA));

                        if (characteristic != null)
                        {
                            Log.i(GATT_TAG, "Reading MIN MAX for characteristic: " + characteristic.getUuid().toString());

                            CallbackQueue.GattItem<BluetoothGattCharacteristic> g = mCallbackQueue.new GattItem<>
                                    (CallbackQueue.CHARACTERISTIC_QUEUE_TYPE, characteristic, gatt);
                            mCallbackQueue.add(g);
                        }
                        else
                        {
                            sensor.setMinPressure(-1.0);
                            sensor.setMaxPressure(-1.0);
                        }
                    }
                }
            }
            else if (make == Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME) // This is a Phoenix Sensor
            {
                Log.i(GATT_TAG, "Adding PHOENIX Characteristics to the queue");
                BluetoothGattService gattService = gatt.getService(UUID.fromString(GattAttributes.PHOENIX_SETTINGS_SERVICE));
                if (gattService != null && gatt.getServices().size() > 0)
                {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(GattAttributes.PHOENIX_CAL_MAX_PRESS));

                    if (characteristic != null)
                    {
                        Log.i(GATT_TAG, "Reading MAX for characteristic: " + characteristic.getUuid().toString());

                        CallbackQueue.GattItem<BluetoothGattCharacteristic> g = mCallbackQueue.new GattItem<>
                                (CallbackQueue.CHARACTERISTIC_QUEUE_TYPE, characteristic, gatt);
                        mCallbackQueue.add(g);
                    }
                    else
                    {
                        sensor.setMinPressure(-1.0);
                        sensor.setMaxPressure(-1.0);
                    }
                }
            }
        }
    }

    public void registerSensor(Sensor sensor)
    {
        // The first Sensor registered for an address stays, and later objects with the same
        // address are ignored. sendPHOENIXData therefore keeps scaling with the first object's max
        // pressure.
        if (!mRegisteredSensors.containsKey(sensor.getMACAddress()))
        {
            mRegisteredSensors.put(sensor.getMACAddress(), sensor);
        }
    }

    /**
     * A linear scan comparing each GATT's device address. It returns null when nothing matches,
     * and setRate and setMinMaxValue then return without doing anything.
     */
    private BluetoothGatt getGattFromMACAddress(String MACAddress)
    {
        BluetoothGatt result = null;

        for (Map.Entry<String, BluetoothGatt> entry: mDeviceGattMap.entrySet())
        {
            BluetoothGatt g = entry.getValue();

            if (g.getDevice().getAddress().equals(MACAddress))
            {
                result = g;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the device of the stored GATT for the address, or null. A closed GATT still stays in
     * the map, so its device is still found.
     */
    public BluetoothDevice getDeviceFromService(String MACAddress)
    {
        BluetoothDevice result = null;

        for (Map.Entry<String, BluetoothGatt> entry: mDeviceGattMap.entrySet())
        {
            BluetoothGatt g = entry.getValue();

            BluetoothDevice d = g.getDevice();

            if (d.getAddress().equals(MACAddress))
            {
                result = d;
                break;
            }
        }

        return result;
    }

    private BluetoothGatt getGattFromCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        UUID CharUUID = characteristic.getUuid();
        UUID ServiceUUID = characteristic.getService().getUuid();
        BluetoothGatt result = null;

        for (Map.Entry<String, BluetoothGatt> entry: mDeviceGattMap.entrySet())
        {
            BluetoothGatt g = entry.getValue();

            List<BluetoothGattCharacteristic> characters = g.getService(ServiceUUID).getCharacteristics();

            for (BluetoothGattCharacteristic i: characters)
            {
                String s = i.getUuid().toString();

                if (s.equals(CharUUID.toString()))
                {
                    result = g;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Delegates to the shared queue's no-argument clearQueue, while the disconnect callback uses
     * the overload that takes a GATT.
     */
    public void clearQueue()
    {
        mCallbackQueue.clearQueue();
    }

    /**
     * Opens a new link for the address even when a GATT already exists. An existing connected or
     * connecting GATT is told to disconnect first, and the new GATT from connectGatt replaces it
     * in mDeviceGattMap. Returns true once the attempt is started, and the outcome arrives later
     * in onConnectionStateChange.
     */
    public boolean connect(final String address)
    {
        if (mBluetoothAdapter == null || address == null)
        {
            return false;
        }

        BluetoothGatt gatt = mDeviceGattMap.get(address);

        if (gatt != null)
        {
            Log.i(GATT_TAG, "GATT is not NULL.");
            mIsClosingMap.put(gatt.getDevice().getAddress(), false);

            BluetoothDevice device = gatt.getDevice();
            int nState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            if (mBluetoothAdapter == null)
            {
                return false;
            }

            if (nState == BluetoothProfile.STATE_CONNECTED || nState == BluetoothProfile.STATE_CONNECTING) // User already connected
            {
                Log.i(GATT_TAG, "GATT is CONNECTED or CONNECTING");
                gatt.disconnect();
            }
        }

        Log.i(GATT_TAG, "Connection State was DISCONNECTED or DISCONNECTING.");

        // If we won't be able to launch the connect, then don't bother doing this.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        if (device == null)
        {
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        // The closing flag is in place before the connection callback can read it.
        Log.i(GATT_TAG, "CONNECTING TO: " + address);
        mIsClosingMap.put(device.getAddress(), false);
        BluetoothGatt connectedGatt = device.connectGatt(this, false, mGATTCallback);

        if (connectedGatt == null)
        {
            return false;
        }

        Log.i(GATT_TAG, "Attempted Connection and got GATT: " + connectedGatt.toString());
        Log.i(GATT_TAG, "Connecting to GATT(" + connectedGatt.toString() + " ): " + address);
        try
        {
            // The two sleeps add half a second on the calling thread. When connect() is called
            // from the disconnect callback, they also hold up that callback.
            Thread.sleep(250);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // The GATT is stored only after the first sleep. A callback arriving during that sleep
        // finds the device in mIsClosingMap but not yet in mDeviceGattMap.
        mDeviceGattMap.put(device.getAddress(), connectedGatt);
        mIsClosingMap.put(device.getAddress(), false);

        try
        {
            Thread.sleep(250);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Dispatches by the sensor's own make, and both MEAS makes use the MEAS payload. Does nothing
     * when the address has no GATT or the make is neither kind.
     */
    public void setRate(Sensor sensor, int value)
    {
        BluetoothGatt gatt = getGattFromMACAddress(sensor.getMACAddress());

        if (gatt != null)
        {
            if (sensor.getSensorMake() == Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME || sensor.getSensorMake() == Sensor.SensorMake.MEAS_DWYER_SENSOR_NAME)// MEAS Sensor
            {
                Log.i(GATT_TAG, "Setting MEAS Data Rate for: " + gatt.getDevice().getAddress());
                setMEASDataRate(gatt, value);
            }
            else if (sensor.getSensorMake() == Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME) // This is a Phoenix Sensor
            {
                Log.i(GATT_TAG, "Setting PHOENIX Data Rate for: " + gatt.getDevice().getAddress());
                setPhoenixSensorRate(gatt, value);
            }
        }
    }

    private void setRate(BluetoothGatt gatt, int value)
    {
        String address = gatt.getDevice().getAddress();
        String deviceName = checkDeviceName(gatt.getServices().get(0), address);

        if (deviceName.startsWith(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME.toString()) || deviceName.startsWith(Sensor.SensorMake.MEAS_DWYER_SENSOR_NAME.toString()))// MEAS Sensor
        {
            Log.i(GATT_TAG, "Starting to set MEAS data rate for " + deviceName);
            setMEASDataRate(gatt, value);
        }
        else if (deviceName.startsWith(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME.toString())) // This is a Phoenix Sensor
        {
            Log.i(GATT_TAG, "Starting to set PHOENIX data rate for " + deviceName);
            setPhoenixSensorRate(gatt, value);
        }
    }

    /**
     * Writes a 12-byte payload of three little-endian 32-bit ints: the requested rate,
     * MIN_DATA_RATE and MAX_DATA_RATE. For value 1000 the bytes are E8 03 00 00, F4 01 00 00, 88
     * 13 00 00. The rate is not checked against the two limits here.
     */
    private void setMEASDataRate(BluetoothGatt gatt, int value)
    {
        BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_MEASUREMENT_SERVICE));
        if (service == null)
        {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(GattAttributes.MEAS_PRESSURE_TEMP_DATA_RATE));
        if (characteristic == null)
        {
            return;
        }

        byte[] buffer = new byte[12];

        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN); // if you want little-endian
        b.putInt(value);

        byte[] byteValue = b.array();

        System.arraycopy(byteValue, 0, buffer, 0, byteValue.length);

        b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN); // if you want little-endian
        b.putInt(MIN_DATA_RATE);

        byteValue = b.array();

        System.arraycopy(byteValue, 0, buffer, 4, byteValue.length);

        b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN); // if you want little-endian
        b.putInt(MAX_DATA_RATE);

        byteValue = b.array();

        System.arraycopy(byteValue, 0, buffer, 8, byteValue.length);
        characteristic.setValue(buffer);

        Log.i(GATT_TAG, "Writing pressure/temp data rate to MEAS sensor. Rate: " + value);
        CallbackQueue.GattItem<BluetoothGattCharacteristic> g = mCallbackQueue.new GattItem<>
                (CallbackQueue.WRITE_CHARACTERISTIC_QUEUE_TYPE, characteristic, gatt);
        mCallbackQueue.add(g);
    }

    private void setPhoenixSensorRate(BluetoothGatt gatt, int value)
    {
        // The cast keeps only the low 16 bits. For example, 70000 is sent as 4464, and 1000
        // becomes bytes E8 03 in little-endian order.
        short newShort = (short) value;

        BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.PHOENIX_SETTINGS_SERVICE));
        if (service == null)
        {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(GattAttributes.PHOENIX_CAL_PERIOD));
        if (characteristic == null)
        {
            return;
        }

        ByteBuffer b = ByteBuffer.allocate(2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(newShort);

        byte[] byteValue = b.array();

        characteristic.setValue(byteValue);
        Log.i(GATT_TAG, "Writing data rate to PHOENIX sensor. Rate: " + value);
        CallbackQueue.GattItem<BluetoothGattCharacteristic> g = mCallbackQueue.new GattItem<>
                (CallbackQueue.WRITE_CHARACTERISTIC_QUEUE_TYPE, characteristic, gatt);
        mCallbackQueue.add(g);
    }

    /**
     * Queues one rate write per sensor, in list order, through the same shared queue.
     */
    public void setDefaultRates(ArrayList<Sensor> sensors, int value)
    {
        for (Sensor s: sensors)
        {
            setRate(s, value);
        }
    }

    /**
     * Forces a fresh link. With the flag false, the disconnect callback closes this GATT and calls
     * connect(). Clearing mIsAllClosing also means a later status-0 disconnect no longer takes the
     * close-all branch. An address not found in the map does nothing.
     */
    public void reconnectDevice(String address)
    {
        for (Map.Entry<String, BluetoothGatt> entry: mDeviceGattMap.entrySet())
        {
            if (entry.getKey().equals(address))
            {
                BluetoothGatt gatt = entry.getValue();
                mIsClosingMap.put(gatt.getDevice().getAddress(), false);
                mIsAllClosing = false;
                Log.i(GATT_TAG, "Disconnecting from GATT and attempting to reconnect.");
                gatt.disconnect();
                break;
            }
        }
    }

    /**
     * The closing flag makes the disconnect callback close this GATT without reconnecting, and the
     * entry stays in mDeviceGattMap.
     */
    public void disconnectFromDevice(String address)
    {
        for (Map.Entry<String, BluetoothGatt> entry: mDeviceGattMap.entrySet())
        {
            if (entry.getKey().equals(address))
            {
                BluetoothGatt gatt = entry.getValue();
                mIsClosingMap.put(gatt.getDevice().getAddress(), true);
                Log.i(GATT_TAG, "Disconnecting from GATT and not reconnecting.");
                gatt.disconnect();
                break;
            }
        }
    }

    /**
     * Flags the service and every device as closing, then disconnects each one. The actual
     * gatt.close() for each device happens later in onConnectionStateChange. Nothing happens until
     * initialize() has found an adapter.
     */
    public void close()
    {
        if (mBluetoothAdapter == null)
        {
            return;
        }

        mIsAllClosing = true;

        for (Map.Entry<String, BluetoothGatt> entry: mDeviceGattMap.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();
            mIsClosingMap.put(gatt.getDevice().getAddress(), true);
            Log.i(GATT_TAG, "Disconnecting from GATT and closing.");
            gatt.disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i(GATT_TAG, "BOUND TO THE SERVICE!");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(GATT_TAG, "UNBOUND!!!");
        Log.i(GATT_TAG, "ALL GATTs ARE CLOSED!!!");
        Log.i(GATT_TAG, "STOPPING SERVICE!!!");
        broadcastUpdate(ACTION_ALL_GATTS_CLOSED, null, null, -1);

        mDeviceGattMap.clear();
        mCallbackQueue.stopQueue();

        stopSelf();

        return false;
    }
}
