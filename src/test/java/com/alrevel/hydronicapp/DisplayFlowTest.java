/*
 * Robolectric tests for DisplayFlowScreen with two SensorStandIn sensors as the high and low side
 * of one stored pair. setUp first loads the valve list the way the startup screen does, then turns
 * on Bluetooth with a bindable BluetoothLeService, selects valve ACME FO-100 and stores the pair
 * before creating the screen. Tests wait for both sensors to notify, push readings, idle the main
 * looper and read the first list row; each test ends by pausing the controller.
 */
package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static com.alrevel.hydronicapp.AppTestSupport.clickDialogButton;
import static com.alrevel.hydronicapp.AppTestSupport.dialogMessage;
import static com.alrevel.hydronicapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.hydronicapp.service.BluetoothLeService;
import com.alrevel.hydronicapp.stubs.SensorStandIn;
import com.alrevel.hydronicapp.ui.DisplayFlowScreen;
import com.alrevel.hydronicapp.util.FlowLogger;
import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.ValveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DisplayFlowTest {
    /**
     * These addresses appear both in the stored pair and in the SensorStandIn sensors, so the
     * screen's broadcasts match them.
     */
    private static final String HIGH = "00:11:22:33:44:01";
    private static final String LOW = "00:11:22:33:44:02";

    private BluetoothLeService mService;
    private SensorStandIn mHigh;
    private SensorStandIn mLow;
    private ActivityController<DisplayFlowScreen> mController;
    private DisplayFlowScreen mScreen;

    @Before
    public void setUp() throws Exception {
        // The valve list must be loaded before getValve can find ACME models.
        AppTestSupport.loadValveList();
        mService = AppTestSupport.bluetoothOn();
        ValveManager valves = app().getValveManager(app());
        valves.setSelectedValve(app(), valves.getValve("ACME", "FO-100"));
        mHigh = new SensorStandIn(SensorStandIn.Kind.MEAS, "DW-1", HIGH);
        // The low side is an old-firmware Phoenix, while the stored pair gives its make as Phoenix
        // Dwyer, so the two sides take different notification paths.
        mLow = new SensorStandIn(SensorStandIn.Kind.PHOENIX_OLD_FIRMWARE, "DI-2", LOW);
        ArrayList<SerializablePair<Sensor, Sensor>> pairs = new ArrayList<>();
        pairs.add(new SerializablePair<>(app(), sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, HIGH, Sensor.HighLowEnum.HIGH),
                sensor(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, LOW, Sensor.HighLowEnum.LOW)));
        app().setSelectedSensorPairs(app(), pairs);
        mController = Robolectric.buildActivity(DisplayFlowScreen.class).setup();
        mScreen = mController.get();
    }

    private static Sensor sensor(Sensor.SensorMake make, String mac, Sensor.HighLowEnum side) {
        Sensor sensor = new Sensor(make, mac);
        sensor.setDirectionState(side);
        return sensor;
    }

    /**
     * Readings reach the screen only once both sensors notify.
     */
    private void waitForNotifications() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mHigh.isNotifying() && mLow.isNotifying();
            }
        });
    }

    private void send(double high, double low) throws Exception {
        mHigh.sendPressure(high);
        mLow.sendPressure(low);
        // Idling the looper delivers the resulting broadcasts before any view is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Builds the row from the adapter on every call, so each read reflects the current data.
     */
    private View row() {
        ListView list = mScreen.findViewById(R.id.flow_list_view);
        return list.getAdapter().getView(0, null, list);
    }

    private String text(int id) {
        return ((TextView) row().findViewById(id)).getText().toString();
    }

    private static BluetoothGatt gatt(String mac) {
        // The last GATT object of the device is the most recent connection to it.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void pairReadingsShowDpAndFlowAndZeroingSetsOffsets() throws Exception {
        // The unit is set before any reading arrives, so pressures are shown in kPa.
        app().getUnitManager().setCurrentPressureUnit(com.alrevel.UHHUnits.KILOPASCALS);
        waitForNotifications();
        send(12.0, 2.0);
        // dp is high minus low: 12.0 - 2.0 = 10.0.
        assertEquals("10.0", text(R.id.flow_dp));
        assertEquals("16.44", text(R.id.flow_flow));
        assertEquals("83.0", text(R.id.flow_first_pressure));
        assertEquals("kPa", text(R.id.flow_first_pressure_unit));
        assertEquals(mScreen.getString(R.string.connected), text(R.id.flow_second_conn_state));

        shadowOf(mScreen).clickMenuItem(R.id.flow_menu_zero);
        // Zeroing needs several samples, so small readings are sent until the high sensor has an
        // offset.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                send(0.5, 0.2);
                Sensor high = app().getSelectedSensorPairs(app()).get(0).getFirst();
                return high.getZeroOffset() != 0;
            }
        });
        // The offsets are subtracted (12.5 - 0.5 and 2.2 - 0.2), which gives 12.0 and 2.0, so dp
        // stays 10.0.
        send(12.5, 2.2);
        assertEquals("10.0", text(R.id.flow_dp));
        assertEquals(0.2, app().getSelectedSensorPairs(app()).get(0).getSecond().getZeroOffset(), 1e-9);
        mController.pause();
    }

    @Test
    public void onePointLogIsSavedThroughTheSaveChooser() throws Exception {
        waitForNotifications();
        send(12.0, 2.0);
        // Checking the row marks it for logging.
        row().findViewById(R.id.flow_log_checkbox).performClick();
        EditText duration = mScreen.findViewById(R.id.log_duration);
        // An empty duration shows only the warning.
        mScreen.findViewById(R.id.log_log_btn).performClick();
        assertEquals(mScreen.getString(R.string.flow_blank_duration_warning), ShadowToast.getTextOfLatestToast());
        // A duration of "0" logs one point at once.
        duration.setText("0");
        mScreen.findViewById(R.id.log_log_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) mScreen.findViewById(R.id.log_logged_points)).getText().toString());
        // Leaving is refused while the record is unsaved.
        mScreen.onBackPressed();
        assertEquals(mScreen.getString(R.string.flow_leave_screen_while_logging), ShadowToast.getTextOfLatestToast());

        assertTrue(mScreen.findViewById(R.id.log_save_log_btn).isEnabled());
        mScreen.findViewById(R.id.log_save_log_btn).performClick();
        File saved = AppTestSupport.saveThroughChooser(mScreen, "flow");
        // Loads the saved CSV back to check that dp, flow and the second sensor's address were
        // written.
        ArrayList<Logger.Record> records = new FlowLogger().loadRecordsForViewing(mScreen, saved);
        assertEquals(10.0, records.get(0).getDP(), 1e-6);
        assertEquals(16.44, records.get(0).getFlow(), 1e-6);
        assertEquals(LOW, records.get(0).getSecondSensor().getMACAddress());
        // After saving, the counter reads 0 and Save is disabled.
        assertEquals("0", ((TextView) mScreen.findViewById(R.id.log_logged_points)).getText().toString());
        assertFalse(mScreen.findViewById(R.id.log_save_log_btn).isEnabled());
        mController.pause();
    }

    @Test
    public void dpFollowsHighLowAndVariableValvesUseTheHandlePolynomial() {
        Sensor high = sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, HIGH, Sensor.HighLowEnum.HIGH);
        Sensor low = sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, LOW, Sensor.HighLowEnum.LOW);
        high.setPressureWithOffset(3.0);
        low.setPressureWithOffset(7.0);
        // dp is high minus low whichever order the arguments come in: 3 - 7 = -4.
        assertEquals(-4.0, mScreen.calculateDP(high, low), 0);
        assertEquals(-4.0, mScreen.calculateDP(low, high), 0);
        ValveManager valves = app().getValveManager(app());
        // 0.1 x^2 + 0.5 x + 0.2 at x = 4 is 3.8
        assertEquals(3.8 * 2, mScreen.calculateFlow(4.0, valves.getValve("ACME", "VO-075"), 4.0), 1e-9);
        // A negative first argument yields the negated flow.
        assertEquals(-3.8 * 2, mScreen.calculateFlow(-4.0, valves.getValve("ACME", "VO-075"), 4.0), 1e-9);
    }

    @Test
    public void disconnectingASensorThenZeroingGivesTheErrorDialog() {
        ListView list = mScreen.findViewById(R.id.flow_list_view);
        // A long press opens the connection dialog; checking the first sensor's disconnect box and
        // confirming disconnects it.
        list.getOnItemLongClickListener().onItemLongClick(list, row(), 0, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.flow_conn_dialog_first_disconn_check).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mScreen.getString(R.string.disconnected), text(R.id.flow_first_conn_state));
        shadowOf(mScreen).clickMenuItem(R.id.flow_menu_zero);
        // This test does not wait for notifications; zeroing with a sensor disconnected shows an
        // error dialog.
        assertEquals(mScreen.getString(R.string.error_not_all_sensors_connected_message), dialogMessage());
        mController.pause();
    }

    @Test
    public void aRateWriteThatFailsLastEndsZeroingWithItsDialog() throws Exception {
        waitForNotifications();
        // Damping is set first, so the test can check that a failed zeroing restores it.
        app().setDamping(4);
        final BluetoothGatt high = gatt(HIGH);
        BluetoothGatt low = gatt(LOW);
        // Writes on the low side now report failure.
        shadowOf(low).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        shadowOf(mScreen).clickMenuItem(R.id.flow_menu_zero);
        // the high sensor confirms the zeroing rate of 500 ms first
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                byte[] written = shadowOf(high).getLatestWrittenBytes();
                // A 12-byte write whose first four bytes, read little-endian, hold 500.
                return written.length == 12 && ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN).getInt() == 500;
            }
        });
        // The pause lets the background zeroing work reach the low sensor before the looper is
        // idled.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BluetoothGattCharacteristic rate = low.getService(UUID.fromString("a76420a4-b986-4693-bc60-3028002646f2"))
                .getCharacteristic(UUID.fromString("a7643787-b986-4693-bc60-3028002646f2"));
        // Delivers a failed write callback straight to the screen, so the last rate write of
        // zeroing ends in failure.
        shadowOf(low).getGattCallback().onCharacteristicWrite(low, rate, BluetoothGatt.GATT_FAILURE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The failure shows the zeroing error dialog and puts the damping back to 4.
        assertEquals(mScreen.getString(R.string.error_zeroing_message), dialogMessage());
        assertEquals(4, app().getDamping());
        mController.pause();
    }

    @Test
    public void handlePositionDialogRefusesTextThatIsNotANumber() {
        ValveManager valves = app().getValveManager(app());
        // A variable valve enables the handle position field.
        valves.setSelectedValve(app(), valves.getValve("ACME", "VO-075"));
        View handle = row().findViewById(R.id.flow_handle_pos);
        assertTrue(handle.isEnabled());
        handle.performClick();
        EditText position = ShadowDialog.getLatestDialog().findViewById(R.id.flow_handle_dialog_handle_pos);
        // "." entered with the Enter key is treated as a blank number and is not parsed.
        position.setText(".");
        position.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(mScreen.getString(R.string.flow_reading_blank_handle_number), ShadowToast.getTextOfLatestToast());
        // 9 is outside the handle range and is refused with its own toast.
        position.setText("9");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mScreen.getString(R.string.flow_reading_handle_out_of_range), ShadowToast.getTextOfLatestToast());
        position.setText(".");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mScreen.getString(R.string.flow_reading_blank_handle_number), ShadowToast.getTextOfLatestToast());
        // 2 is accepted and shown as "2.0".
        position.setText("2");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2.0", text(R.id.flow_handle_pos));
        mController.pause();
    }

    @Test
    public void oneSensorDisconnectingKeepsTheOtherSensorsQueuedWrite() throws Exception {
        waitForNotifications();
        // Rate writes are queued for both sensors before the high sensor is disconnected.
        mService.setRate(sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, HIGH, Sensor.HighLowEnum.HIGH), 7000);
        mService.setRate(sensor(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, LOW, Sensor.HighLowEnum.LOW), 7000);
        mService.disconnectFromDevice(HIGH);
        final BluetoothGatt low = gatt(LOW);
        // The low sensor's queued write must still arrive after the other sensor disconnects.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.equals(new byte[] {0x58, 0x1b}, shadowOf(low).getLatestWrittenBytes());
            }
        });
        mController.pause();
    }
}
