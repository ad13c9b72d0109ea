/*
 * Robolectric tests for three setup screens: preferences, valve selection and data rate. Each test
 * changes values through the screen's widgets or their listeners, pauses or clicks to commit, and
 * then reads the stored result back from the app object or the preference files. The pick helper
 * makes spinner selections take effect at once.
 */
package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static com.alrevel.hydronicapp.AppTestSupport.dialogMessage;
import static com.alrevel.hydronicapp.StartUpTest.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.ui.DataRateScreen;
import com.alrevel.hydronicapp.ui.PreferencesScreen;
import com.alrevel.hydronicapp.ui.SensorDiscoveryScreen;
import com.alrevel.hydronicapp.ui.ValveSelectionScreen;
import com.alrevel.hydronicapp.util.PreferenceManager;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.Valve;
import com.alrevel.hydronicapp.util.ValveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Looks up the item by equals in the adapter and calls the selection listener directly after
     * setSelection, so the screen's selection handling runs within the test. An item that is not
     * offered fails with an AssertionError.
     */
    private static void pick(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(item)) {
                spinner.setSelection(i);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    @Test
    public void preferencesStoreUnitsAndDampingAndReadingsShowInThem() {
        AppTestSupport.bluetoothOn();
        ActivityController<PreferencesScreen> controller = Robolectric.buildActivity(PreferencesScreen.class).setup();
        PreferencesScreen screen = controller.get();
        pick((Spinner) screen.findViewById(R.id.pref_pressure_spinner), UHHUnits.KILOPASCALS);
        NumberPicker damping = screen.findViewById(R.id.pref_damping_picker);
        // The listener is fed a change from 1 to 5 directly. Values are checked only after pause,
        // since that is when the screen is expected to have stored them.
        shadowOf(damping).getOnValueChangeListener().onValueChange(damping, 1, 5);
        controller.pause();
        assertEquals(5, app().getDamping());
        // The pressure unit is read back from preferences under the "Pressure" key, with PSI as
        // the fallback.
        assertEquals(UHHUnits.KILOPASCALS, app().getUnitManager().getUnitFromPreferences(
                "Pressure", "PSI"));

        Sensor stored = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:01");
        // The discovery list then shows this stored maximum in the chosen unit, to one decimal, as
        // "69.0" with a "kPa" label.
        stored.setMaxPressure(10);
        ArrayList<Sensor> list = new ArrayList<>();
        list.add(stored);
        app().updateSelectedSensors(app(), list);
        SensorDiscoveryScreen discovery = Robolectric.setupActivity(SensorDiscoveryScreen.class);
        ListView sensors = discovery.findViewById(R.id.sensor_discover_list_view);
        View row = sensors.getAdapter().getView(0, null, sensors);
        assertEquals("69.0", ((TextView) row.findViewById(R.id.discovered_item_max_pressure)).getText().toString());
        assertEquals("kPa", ((TextView) row.findViewById(R.id.discovered_item_max_pressure_unit)).getText().toString());
    }

    @Test
    public void valveSelectionStoresTheChosenValveAndRejectsABadManualCv() throws Exception {
        AppTestSupport.loadValveList();
        ValveSelectionScreen screen = Robolectric.setupActivity(ValveSelectionScreen.class);
        pick((Spinner) screen.findViewById(R.id.valve_select_make_spinner), "BALCO");
        pick((Spinner) screen.findViewById(R.id.valve_select_model_spinner), "B-125");
        // Choosing a model fills in its pipe size and enables Next. Next stores the valve in the
        // selected-valve preference file and moves on to sensor discovery.
        assertEquals("1.25", ((TextView) screen.findViewById(R.id.valve_select_pipe_size)).getText().toString());
        View next = screen.findViewById(R.id.valve_select_next_button);
        assertTrue(next.isEnabled());
        next.performClick();
        assertStarted(screen, SensorDiscoveryScreen.class);
        assertEquals("B-125", ((Valve) PreferenceManager.readPreferences(app(), ValveManager.SELECTED_VALVE_FILE_NAME)).getModel());

        // This flag marks the screen as opened from another screen, and in that case the final
        // Next only finishes the screen.
        Intent fromFlow = new Intent(app(), ValveSelectionScreen.class).putExtra(ValveSelectionScreen.IS_FROM_OTHER_CLASS_FLAG, true);
        ActivityController<ValveSelectionScreen> manualController = Robolectric.buildActivity(ValveSelectionScreen.class, fromFlow).setup();
        ValveSelectionScreen manual = manualController.get();
        pick((Spinner) manual.findViewById(R.id.valve_select_make_spinner), "MANUAL");
        // The MANUAL make shows the CV field, and Next stays disabled until some text is entered.
        assertEquals(View.VISIBLE, manual.findViewById(R.id.valve_select_manual_cv_layout).getVisibility());
        EditText cv = manual.findViewById(R.id.valve_select_manual_cv_edit);
        View manualNext = manual.findViewById(R.id.valve_select_next_button);
        assertFalse(manualNext.isEnabled());
        cv.setText("0");
        assertTrue(manualNext.isEnabled());
        manualNext.performClick();
        // A CV of 0 enables Next, but the click shows the wrong-CV dialog and the previously
        // stored B-125 stays selected.
        assertEquals(manual.getString(R.string.valve_select_error_wrong_cv_message), dialogMessage());
        assertEquals("B-125", app().getValveManager(app()).getSelectedValve(app()).getModel());
        cv.setText("7.25");
        shadowOf(manual).clickMenuItem(R.id.valve_select_menu_item_preferences);
        assertStarted(manual, PreferencesScreen.class);
        // Leaving for preferences and coming back must keep the typed CV and the enabled Next
        // button.
        manualController.pause().resume();
        assertEquals("7.25", cv.getText().toString());
        assertTrue(manualNext.isEnabled());
        manualNext.performClick();
        assertTrue(manual.isFinishing());
        // Because of the flag, Next finishes the screen without starting another, and the manual
        // CV of 7.25 becomes the selected valve's CV.
        assertNull(shadowOf(manual).getNextStartedActivity());
        assertEquals(7.25, app().getValveManager(app()).getSelectedValve(app()).getCV(), 0);
    }

    @Test
    public void dataRatePickedInSecondsIsStoredInMillisecondsAndRaisesTheResetFlag() {
        ActivityController<DataRateScreen> controller = Robolectric.buildActivity(DataRateScreen.class).setup();
        // The flag is cleared after setup, so finding it raised later shows that pause set it.
        app().setShouldResetDataRate(false);
        NumberPicker seconds = controller.get().findViewById(R.id.data_rate_picker_seconds);
        // The picker counts seconds and starts at 5. Picking 3 stores 3 × 1000 = 3000 milliseconds
        // on pause.
        assertEquals(5, seconds.getValue());
        seconds.setValue(3);
        controller.pause();
        assertEquals(3000, app().getDataRate());
        assertTrue(app().getShouldResetDataRate());
    }
}
