/*
 * Tests the sensor setup flow against SensorStandIn devices that Robolectric's Bluetooth shadows
 * serve. The flow runs from scanning and choosing sensors, to connecting them and reading their
 * ranges, to pairing them and opening the flow or pressure screen, and ends with
 * BluetoothLeService's own connect broadcast. The tests share the application object from app()
 * and the preferences files. Selections saved by one screen are read back through
 * PreferenceManager or the app's getters. Scan results and connection callbacks are posted to the
 * main looper, so the tests idle it or poll with waitFor before they read any list.
 */
package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static com.alrevel.hydronicapp.AppTestSupport.clickDialogButton;
import static com.alrevel.hydronicapp.AppTestSupport.dialogMessage;
import static com.alrevel.hydronicapp.AppTestSupport.waitFor;
import static com.alrevel.hydronicapp.StartUpTest.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrevel.hydronicapp.service.BluetoothLeService;
import com.alrevel.hydronicapp.stubs.SensorStandIn;
import com.alrevel.hydronicapp.ui.DisplayFlowScreen;
import com.alrevel.hydronicapp.ui.DisplayPressureScreen;
import com.alrevel.hydronicapp.ui.SensorDiscoveryScreen;
import com.alrevel.hydronicapp.ui.SetupConnectionScreen;
import com.alrevel.hydronicapp.ui.SetupDiscoveryScreen;
import com.alrevel.hydronicapp.ui.TitleScreen;
import com.alrevel.hydronicapp.util.PreferenceManager;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SensorSetupTest {
    /**
     * Three device addresses. OTHER serves as the non-sensor in the scan test and as an unpaired
     * third sensor in the pairing tests.
     */
    private static final String MEAS = "00:11:22:33:44:01";
    private static final String PHOENIX = "00:11:22:33:44:02";
    private static final String OTHER = "00:11:22:33:44:03";

    /**
     * Builds a fresh row from the list's adapter with no view to reuse, so the row reflects the
     * adapter's data at the time of the call. A row fetched earlier does not follow later changes.
     */
    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsOnlySensorsAndNextStoresTheSelection() throws Exception {
        AppTestSupport.bluetoothOn();
        SetupDiscoveryScreen screen = Robolectric.setupActivity(SetupDiscoveryScreen.class);
        shadowOf(screen).clickMenuItem(R.id.setup_discovered_menu_item_scan);
        // Each constructor sets the device name and registers a connection handler for that
        // address, and advertise() hands the result to the running scan.
        new SensorStandIn(SensorStandIn.Kind.MEAS, "TESS-1", MEAS).advertise();
        new SensorStandIn(SensorStandIn.Kind.PHOENIX_NEW_FIRMWARE, "DI-2", PHOENIX).advertise();
        // This device is of the same Kind as the first, so the count of 2 asserted below shows
        // that the list filters on the advertised name and not on the sensor type.
        new SensorStandIn(SensorStandIn.Kind.MEAS, "Headset", OTHER).advertise();
        // Delivers the list updates that the scan callbacks posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ListAdapter adapter = ((ListView) screen.findViewById(R.id.setup_discovery_list_view)).getAdapter();
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < 2; i++) {
            // Selects every listed row through its checkbox, the same path a tap takes. Next is
            // asserted enabled only after these clicks.
            row(screen, R.id.setup_discovery_list_view, i).findViewById(R.id.setup_discovered_selection_checkbox).performClick();
        }
        assertTrue(screen.findViewById(R.id.setup_discovery_next_btn).isEnabled());
        screen.findViewById(R.id.setup_discovery_next_btn).performClick();
        assertStarted(screen, SetupConnectionScreen.class);
        // readPreferences returns an untyped object, so it is cast to the list type. The saved
        // order follows the list order: the MEAS device first, the new-firmware device second.
        ArrayList<Sensor> stored = (ArrayList<Sensor>) PreferenceManager.readPreferences(app(), MainApplication.SELECTED_SENSOR_LIST_FILE_NAME);
        assertEquals(MEAS, stored.get(0).getMACAddress());
        assertEquals(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, stored.get(1).getSensorMake());
    }

    @Test
    public void refusingBluetoothShowsDialogAndClosesTheScreen() {
        // With the adapter off, creating the screen starts a request for Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SetupDiscoveryScreen screen = Robolectric.setupActivity(SetupDiscoveryScreen.class);
        // Takes that started request and answers it with RESULT_CANCELED, as a user who refuses
        // would.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.setup_discovery_bluetooth_denied_message), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void selectedSensorsConnectShowTheirRangesAndDoneStoresThem() throws Exception {
        AppTestSupport.bluetoothOn();
        // Ranges are set before the screen connects, so the MEAS data value and the new-firmware
        // range characteristic already hold 30 and 100 when they are read.
        new SensorStandIn(SensorStandIn.Kind.MEAS, "TESS-1", MEAS).setRange(0, 30);
        new SensorStandIn(SensorStandIn.Kind.PHOENIX_NEW_FIRMWARE, "DI-2", PHOENIX).setRange(0, 100);
        ArrayList<Sensor> selected = new ArrayList<>();
        selected.add(new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, MEAS));
        selected.add(new Sensor(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, PHOENIX));
        // The screen reads its sensors from the app, so the selection has to be stored before the
        // activity is built.
        app().updateSelectedSensors(app(), selected);

        // The controller is kept so that the activity can be paused at the end of the test.
        ActivityController<SetupConnectionScreen> controller = Robolectric.buildActivity(SetupConnectionScreen.class).setup();
        final SetupConnectionScreen screen = controller.get();
        // The connection is answered through a posted callback and the ranges are read after it,
        // so the test polls until both sensors report a maximum above zero.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getSelectedSensors().get(0).getMaxPressure() > 0
                        && app().getSelectedSensors().get(1).getMaxPressure() > 0;
            }
        });
        View meas = row(screen, R.id.setup_conn_list_view, 0);
        assertTrue(screen.findViewById(R.id.setup_conn_done_btn).isEnabled());
        assertEquals(screen.getString(R.string.connected), text(meas, R.id.setup_conn_conn_status));
        // The row shows the maximum as a decimal string, so a range of 30 PSI appears as "30.0".
        assertEquals("30.0", text(meas, R.id.setup_conn_max_pressure));
        assertEquals("100.0", text(row(screen, R.id.setup_conn_list_view, 1), R.id.setup_conn_max_pressure));
        screen.findViewById(R.id.setup_conn_done_btn).performClick();
        assertStarted(screen, TitleScreen.class);
        ArrayList<Sensor> stored = (ArrayList<Sensor>) PreferenceManager.readPreferences(app(), MainApplication.SELECTED_SENSOR_LIST_FILE_NAME);
        assertEquals(100.0, stored.get(1).getMaxPressure(), 0);
        controller.pause();
    }

    @Test
    public void nextOpensFlowForAPairPressureForOneAndErrorsOtherwise() throws Exception {
        AppTestSupport.bluetoothOn();
        ArrayList<Sensor> stored = new ArrayList<>();
        String[] macs = {MEAS, PHOENIX, OTHER};
        for (String mac : macs) {
            // Registers the name and connection handler for each address before the screen opens.
            // The same sensors are stored as the app's selection.
            new SensorStandIn(SensorStandIn.Kind.MEAS, "DW-" + mac, mac);
            stored.add(new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, mac));
        }
        app().updateSelectedSensors(app(), stored);
        SensorDiscoveryScreen screen = Robolectric.setupActivity(SensorDiscoveryScreen.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (String mac : macs) {
            // New instances for the same addresses advertise after the screen has started
            // scanning, so the results arrive through the live scan callbacks.
            new SensorStandIn(SensorStandIn.Kind.MEAS, "DW-" + mac, mac).advertise();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View first = row(screen, R.id.sensor_discover_list_view, 0);
        // The pairing spinner of the first row lists candidate partner addresses.
        Spinner pairing = first.findViewById(R.id.discovered_item_spinner);
        AdapterView.OnItemSelectedListener listener = pairing.getOnItemSelectedListener();
        for (int i = 0; i < pairing.getAdapter().getCount(); i++) {
            if (PHOENIX.equals(pairing.getAdapter().getItem(i))) {
                // Calls the spinner's listener directly at the position whose item is the PHOENIX
                // address, which pairs the first sensor with the second.
                listener.onItemSelected(pairing, null, i, i);
            }
        }
        // The row is rebuilt because the one fetched before pairing was made from the older data.
        first = row(screen, R.id.sensor_discover_list_view, 0);
        // Marks the first sensor as the high side, then selects it. The assertions below expect
        // its partner to become LOW and the pair to open the flow screen.
        first.findViewById(R.id.discover_item_is_high).performClick();
        first.findViewById(R.id.discovered_item_selection_checkbox).performClick();
        assertTrue(screen.findViewById(R.id.sensor_discover_next_button).isEnabled());
        screen.findViewById(R.id.sensor_discover_next_button).performClick();
        assertStarted(screen, DisplayFlowScreen.class);
        // The screen stores the chosen pairs in the app, and the first entry holds the pair it
        // launched with.
        SerializablePair<Sensor, Sensor> pair = app().getSelectedSensorPairs(app()).get(0);
        assertEquals(MEAS, pair.getFirst().getMACAddress());
        assertEquals(Sensor.HighLowEnum.LOW, pair.getSecond().getDirectionState());

        // Selects the OTHER row, which has no partner. The test then expects the single-sensor
        // pressure screen, with OTHER as the first member of the stored pair.
        row(screen, R.id.sensor_discover_list_view, 2).findViewById(R.id.discovered_item_selection_checkbox).performClick();
        assertTrue(screen.findViewById(R.id.sensor_discover_next_button).isEnabled());
        screen.findViewById(R.id.sensor_discover_next_button).performClick();
        assertStarted(screen, DisplayPressureScreen.class);
        pair = app().getSelectedSensorPairs(app()).get(0);
        assertEquals(OTHER, pair.getFirst().getMACAddress());
        assertEquals("00:00:00:00:00:00", pair.getSecond().getMACAddress());

        ListView list = screen.findViewById(R.id.sensor_discover_list_view);
        // Marks all three adapter items selected directly, without row clicks. Next stays enabled,
        // and pressing it must give the pairs-not-set dialog and start no screen.
        for (int i = 0; i < 3; i++) {
            ((Sensor) list.getAdapter().getItem(i)).setIsSelected(true);
        }
        assertTrue(screen.findViewById(R.id.sensor_discover_next_button).isEnabled());
        screen.findViewById(R.id.sensor_discover_next_button).performClick();
        assertEquals(screen.getString(R.string.sensor_discover_pairs_not_set_error_message), dialogMessage());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // two selected sensors that are not each other's partners
        ((Sensor) list.getAdapter().getItem(1)).setIsSelected(false);
        // MEAS and OTHER are now selected, and they are not each other's partners, so the same
        // error shows and no activity starts.
        screen.findViewById(R.id.sensor_discover_next_button).performClick();
        assertEquals(screen.getString(R.string.sensor_discover_pairs_not_set_error_message), dialogMessage());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aStoredPartnerThatIsNotListedBreaksNeitherTheHighBoxNorPairing() {
        AppTestSupport.bluetoothOn();
        // This sensor stores a partner address that never appears in the list.
        Sensor orphan = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, MEAS);
        orphan.setPairedMacAddress(OTHER);
        ArrayList<Sensor> stored = new ArrayList<>();
        stored.add(orphan);
        stored.add(new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, PHOENIX));
        app().updateSelectedSensors(app(), stored);
        SensorDiscoveryScreen screen = Robolectric.setupActivity(SensorDiscoveryScreen.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (String mac : new String[] {MEAS, PHOENIX}) {
            new SensorStandIn(SensorStandIn.Kind.MEAS, "DW-" + mac, mac).advertise();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.sensor_discover_list_view);

        View high = row(screen, R.id.sensor_discover_list_view, 0).findViewById(R.id.discover_item_is_high);
        // The high checkbox stays enabled even though the stored partner is missing. Clicking it
        // leaves the direction at NONE, because there is no listed partner to take the other side.
        assertTrue(high.isEnabled());
        high.performClick();
        assertEquals(Sensor.HighLowEnum.NONE, ((Sensor) list.getAdapter().getItem(0)).getDirectionState());

        Spinner pairing = row(screen, R.id.sensor_discover_list_view, 1).findViewById(R.id.discovered_item_spinner);
        for (int i = 0; i < pairing.getAdapter().getCount(); i++) {
            // Picks MEAS in the second row's spinner. Both items then point at each other, and the
            // stale OTHER address on the first item is replaced.
            if (MEAS.equals(pairing.getAdapter().getItem(i))) {
                pairing.getOnItemSelectedListener().onItemSelected(pairing, null, i, i);
            }
        }
        assertEquals(PHOENIX, ((Sensor) list.getAdapter().getItem(0)).getPairedMacAddress());
        assertEquals(MEAS, ((Sensor) list.getAdapter().getItem(1)).getPairedMacAddress());
    }

    @Test
    public void aSensorAnsweringTheConnectionAtOnceIsReportedConnected() {
        // bluetoothOn() returns the service, which must be initialized before connect.
        BluetoothLeService service = AppTestSupport.bluetoothOn();
        service.initialize();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MEAS);
        // Replaces any handler on this address with one that reports the connection synchronously,
        // inside connectGatt itself.
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                shadowOf(gatt).notifyConnection(MEAS);
            }
        });
        assertTrue(service.connect(MEAS));
        // The first broadcast is ACTION_GATT_CONNECTED, with IS_CONNECTING_KEY true, because the
        // connection arrived while connect() was still running.
        Intent connected = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(BluetoothLeService.ACTION_GATT_CONNECTED, connected.getAction());
        assertTrue(connected.getBooleanExtra(BluetoothLeService.IS_CONNECTING_KEY, false));
    }
}
