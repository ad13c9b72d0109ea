/*
 * Robolectric tests of state kept by the application layer: how ValveManager groups and looks up
 * valves, how Sensor damps readings and collects zero samples, and what MainApplication and
 * SerializablePair persist. Each test works against the shared application from app() and reads
 * stored preferences back to check what was written.
 */
package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrevel.hydronicapp.util.PreferenceManager;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.Valve;
import com.alrevel.hydronicapp.util.ValveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    /**
     * Builds a valve with only make and model set.
     */
    private static Valve valve(String make, String model) {
        Valve valve = new Valve();
        valve.setMake(make);
        valve.setModel(model);
        return valve;
    }

    @Test
    public void valveManagerGroupsByMakeAndFindsModelsTrimmed() {
        ArrayList<Valve> list = new ArrayList<>();
        list.add(valve("A", "one"));
        list.add(valve("B", "two"));
        list.add(valve("A", " three "));
        list.add(valve("MANUAL", "MANUAL"));
        ValveManager manager = new ValveManager();
        // Grouping also stores the manager under the preference name "ValveManager", which is read
        // back below.
        manager.setValveListAndGroup(app(), list);
        // Three makes are expected: A, B and MANUAL.
        assertEquals(3, manager.getMakeList().size());
        assertEquals("one", manager.getModelList("A").get(0));
        // The lookup uses the trimmed name "three" but finds the model stored as " three ", with
        // its spaces kept.
        assertEquals(" three ", manager.getValve("A", "three").getModel());
        assertNull(manager.getValve("B", "one"));
        // The MANUAL make returns a valve whatever model is asked for.
        assertEquals("MANUAL", manager.getValve("MANUAL", "anything").getMake());
        ValveManager stored = (ValveManager) PreferenceManager.readPreferences(app(), "ValveManager");
        // The stored copy holds both models of make A.
        assertEquals(2, stored.getModelList("A").size());
    }

    @Test
    public void sensorDampsReadingsAndCollectsZeroSamples() {
        Sensor sensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:01");
        double[] expected = {10, 20, 25, 30, 40};
        for (int i = 0; i < expected.length; i++) {
            // Inputs 10, 20, 30, 40 and 50 with damping 3 must give the damped outputs listed in
            // expected.
            sensor.setPressure(10 * (i + 1), 3);
            assertEquals(expected[i], sensor.getPressure(), 1e-9);
        }
        sensor.setPressure(7, 1);
        // With damping 1, the reading is taken as it is.
        assertEquals(7, sensor.getPressure(), 0);

        sensor.setZeroOffset(1.5);
        // resetZeroing clears an offset that was set earlier.
        sensor.resetZeroing();
        assertEquals(0, sensor.getZeroOffset(), 0);
        // With a count of 3, three readings are not yet enough; the fourth sets the flag, and the
        // list then holds three readings.
        for (int i = 0; i < 3; i++) {
            sensor.addZeroReading(i, 3);
        }
        assertFalse(sensor.getHasZeroReadings());
        sensor.addZeroReading(9, 3);
        assertTrue(sensor.getHasZeroReadings());
        assertEquals(3, sensor.getZeroReadings().size());
    }

    @Test
    public void applicationStoresPairsRatesAndVersionAcrossRestarts() {
        ArrayList<SerializablePair<Sensor, Sensor>> pairs = new ArrayList<>();
        pairs.add(new SerializablePair<>(app(), new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:01"),
                new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:02")));
        app().setSelectedSensorPairs(app(), pairs);
        // Storing an empty list must not overwrite the stored file, so the pair stored before is
        // still read back.
        app().setSelectedSensorPairs(app(), new ArrayList<SerializablePair<Sensor, Sensor>>());
        ArrayList<SerializablePair<Sensor, Sensor>> stored = (ArrayList<SerializablePair<Sensor, Sensor>>)
                PreferenceManager.readPreferences(app(), MainApplication.SELECTED_SENSOR_PAIRS_FILENAME);
        assertEquals("00:11:22:33:44:02", stored.get(0).getSecond().getMACAddress());
        assertEquals(1, app().getSelectedSensorPairs(app()).size());

        // Both setters must write their values under their own keys in the shared preferences.
        app().setDataRate(2000);
        app().setDamping(4);
        android.content.SharedPreferences preferences =
                app().getSharedPreferences(MainApplication.HYDRONIC_SHARED_PREF, android.content.Context.MODE_PRIVATE);
        assertEquals(2000, preferences.getInt(MainApplication.DATA_RATE_KEY, 0));
        assertEquals(4, preferences.getInt(MainApplication.DAMPING_KEY, 0));

        app().setValveListVersion("v2");
        // An empty version is ignored, so "v2" stays.
        app().setValveListVersion("");
        assertEquals("v2", app().getValveListVersion());

        // The second value is not serializable, so the pair keeps neither value and shows a toast.
        SerializablePair<Sensor, Object> notStored = new SerializablePair<>(app(),
                new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:03"), new Object());
        assertNull(notStored.getFirst());
        assertEquals(app().getString(R.string.serializable_not_serializable), ShadowToast.getTextOfLatestToast());
        SerializablePair<Sensor, Object> alsoEmpty = new SerializablePair<>(app(), null, new Object());
        // A pair that kept nothing equals a pair built with a null first value, and both have the
        // same hash code.
        assertEquals(notStored, alsoEmpty);
        assertEquals(notStored.hashCode(), alsoEmpty.hashCode());
    }
}
