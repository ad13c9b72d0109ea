package com.alrevel.hydronicapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN, not the real device: plays one BLE pressure sensor under Robolectric through its
 * Bluetooth shadows, for tests and tries. It advertises its name and address to the LE scanner,
 * accepts connectGatt for its address, offers the GATT services and characteristics of a MEAS
 * sensor or of a Phoenix sensor (old or new firmware), answers reads of its range, acknowledges
 * writes, and sends pressure readings as notifications when its caller asks, encoded as the
 * sensor encodes them. Every value comes from the caller.
 */
public class SensorStandIn {

    public enum Kind { MEAS, PHOENIX_OLD_FIRMWARE, PHOENIX_NEW_FIRMWARE }

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int READ_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int MEAS_COUNTS_PER_PSI = 68647;
    private static final int PHOENIX_ZERO_COUNTS = 1620;
    private static final int PHOENIX_SPAN_COUNTS = 13125;

    private final Kind mKind;
    private final BluetoothDevice mDevice;
    private final BluetoothGattCharacteristic mData;
    private final BluetoothGattCharacteristic mRange;
    private final BluetoothGattService[] mServices;
    private BluetoothGatt mGatt;
    private double mMin;
    private double mMax;

    public SensorStandIn(Kind kind, String name, String address) {
        mKind = kind;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        if (kind == Kind.MEAS) {
            BluetoothGattService measurement = service("f000ab30-0451-4000-b000-000000000000");
            mData = characteristic(measurement, "f000ab31-0451-4000-b000-000000000000", READ_NOTIFY);
            characteristic(measurement, "f000ab32-0451-4000-b000-000000000000", BluetoothGattCharacteristic.PROPERTY_WRITE);
            BluetoothGattService naming = service("f000fa00-0451-4000-b000-000000000000");
            characteristic(naming, "f000fa01-0451-4000-b000-000000000000", BluetoothGattCharacteristic.PROPERTY_WRITE);
            mRange = mData;
            mServices = new BluetoothGattService[] {measurement, naming};
        } else {
            BluetoothGattService measurement = service("a764ab30-b986-4693-bc60-3028002646f2");
            BluetoothGattService settings = service("a76420a4-b986-4693-bc60-3028002646f2");
            characteristic(settings, "a7643787-b986-4693-bc60-3028002646f2", BluetoothGattCharacteristic.PROPERTY_WRITE);
            if (kind == Kind.PHOENIX_NEW_FIRMWARE) {
                mData = characteristic(measurement, "a7642b31-b986-4693-bc60-3028002646f2", READ_NOTIFY);
                mRange = characteristic(settings, "a764136d-b986-4693-bc60-3028002646f2", BluetoothGattCharacteristic.PROPERTY_READ);
            } else {
                mData = characteristic(measurement, "a764ab31-b986-4693-bc60-3028002646f2", READ_NOTIFY);
                mRange = null;
            }
            mServices = new BluetoothGattService[] {measurement, settings};
        }
        shadowOf(mDevice).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        setRange(0, 0);
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    // The device answers a connection request a moment later, as a radio link does.
    private void accept(final BluetoothGatt gatt) {
        mGatt = gatt;
        for (BluetoothGattService service : mServices) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).allowCharacteristicNotification(mData);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyConnection(mDevice.getAddress());
            }
        });
    }

    /** Advertises the sensor's name and address: running scans get it, and so do later ones. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ScanResult result = new ScanResult(mDevice, null, -50, System.nanoTime());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The sensor's pressure range in PSI; a Phoenix sensor reports its maximum only. */
    public void setRange(double min, double max) {
        mMin = min;
        mMax = max;
        if (mKind == Kind.MEAS) {
            mData.setValue(measPacket(0));
        } else if (mRange != null) {
            mRange.setValue(littleEndian(2, (int) Math.round(max)));
        }
    }

    /** True once the phone has written the enable value to the data characteristic's 0x2902. */
    public boolean isNotifying() {
        return mGatt != null && Arrays.equals(mData.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Sends one pressure reading (PSI) as a notification of the data characteristic. */
    public void sendPressure(double psi) {
        switch (mKind) {
            case MEAS:
                mData.setValue(measPacket(psi));
                break;
            case PHOENIX_NEW_FIRMWARE:
                mData.setValue(littleEndian(2, (int) Math.round(psi / mMax * PHOENIX_SPAN_COUNTS) + PHOENIX_ZERO_COUNTS));
                break;
            default:
                mData.setValue(littleEndian(2, (int) Math.round(psi * 10) + 5000));
                break;
        }
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mData);
    }

    // uint16 temperature (hundredths of a degree, 0 here), then uint32 pressure, minimum and
    // maximum in tenths of a count, all little-endian.
    private byte[] measPacket(double psi) {
        ByteBuffer buffer = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 0);
        buffer.putInt((int) Math.round(psi * MEAS_COUNTS_PER_PSI));
        buffer.putInt((int) Math.round(mMin * MEAS_COUNTS_PER_PSI));
        buffer.putInt((int) Math.round(mMax * MEAS_COUNTS_PER_PSI));
        return buffer.array();
    }

    private static byte[] littleEndian(int size, int value) {
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), size);
    }
}
