package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static com.alrevel.hydronicapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.stubs.SensorStandIn;
import com.alrevel.hydronicapp.ui.DisplayPressureScreen;
import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.PressureLogger;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DisplayPressureTest {
    private static final String MAC = "00:11:22:33:44:05";

    private SensorStandIn mSensor;
    private ActivityController<DisplayPressureScreen> mController;
    private DisplayPressureScreen mScreen;

    @Before
    public void setUp() {
        AppTestSupport.bluetoothOn();
        mSensor = new SensorStandIn(SensorStandIn.Kind.PHOENIX_NEW_FIRMWARE, "DI-5", MAC);
        mSensor.setRange(0, 100);
        ArrayList<SerializablePair<Sensor, Sensor>> pairs = new ArrayList<>();
        // The pair must be stored before the activity is built, because the screen shows the first
        // sensor's MAC, as the first test asserts.
        pairs.add(new SerializablePair<>(app(), new Sensor(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, MAC),
                new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:00:00:00:00:00")));
        app().setSelectedSensorPairs(app(), pairs);
        // Set before setup so both the unit label and the unit stored in the saved record are
        // inches of water.
        app().getUnitManager().setCurrentPressureUnit(UHHUnits.INCHES_OF_WATER);
        mController = Robolectric.buildActivity(DisplayPressureScreen.class).setup();
        mScreen = mController.get();
    }

    private String text(int id) {
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLatestPressureAndSavesAPressureLog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mSensor.isNotifying();
            }
        });
        assertEquals(MAC, text(R.id.pressure_mac));
        assertEquals(mScreen.getString(R.string.connected), text(R.id.pressure_conn_state));
        mSensor.sendPressure(40.0);
        mSensor.sendPressure(4.0);
        // Idling runs the posted UI updates, so the value and unit views show the sensor's
        // readings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("110.72", text(R.id.pressure_value));
        assertEquals("in WC", text(R.id.pressure_unit));

        ((EditText) mScreen.findViewById(R.id.log_duration)).setText("0");
        // With a duration of 0, one click records a single point, which is what enables the save
        // button.
        mScreen.findViewById(R.id.log_log_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(R.id.log_logged_points));
        assertTrue(mScreen.findViewById(R.id.log_save_log_btn).isEnabled());
        mScreen.findViewById(R.id.log_save_log_btn).performClick();
        // The helper completes the save chooser and returns the written file, which is then typed
        // by its header and parsed.
        File saved = AppTestSupport.saveThroughChooser(mScreen, "pressure");
        assertEquals(Logger.LoggerType.PRESSURELOGGER, Logger.getLoggerType(saved));
        ArrayList<Logger.Record> records = new PressureLogger().loadRecordsForViewing(mScreen, saved);
        assertEquals(110.72, records.get(0).getDP(), 1e-6);
        assertEquals(UHHUnits.INCHES_OF_WATER, records.get(0).getDpUnit());
        assertEquals(MAC, records.get(0).getFirstSensor().getMACAddress());
        // A successful save clears the on-screen point count.
        assertEquals("0", text(R.id.log_logged_points));
        mController.pause();
    }

    @Test
    public void blankDurationWarnsAndLogsNothing() {
        // The duration is left blank here, so the click raises the warning toast and logs nothing.
        mScreen.findViewById(R.id.log_log_btn).performClick();
        assertEquals(mScreen.getString(R.string.flow_blank_duration_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(R.id.log_logged_points));
        mController.pause();
    }
}
