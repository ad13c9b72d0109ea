package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static com.alrevel.hydronicapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.hydronicapp.stubs.SensorStandIn;
import com.alrevel.hydronicapp.ui.DisplayFlowScreen;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.ValveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DisplayFlowTest {
    private static final String HIGH = "00:11:22:33:44:01";
    private static final String LOW = "00:11:22:33:44:02";

    private SensorStandIn mHigh;
    private SensorStandIn mLow;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loadValveList();
        AppTestSupport.bluetoothOn();
        ValveManager valves = app().getValveManager(app());
        valves.setSelectedValve(app(), valves.getValve("ACME", "FO-100"));
        mHigh = new SensorStandIn(SensorStandIn.Kind.MEAS, "TESS-1", HIGH);
        mLow = new SensorStandIn(SensorStandIn.Kind.PHOENIX_OLD_FIRMWARE, "DI-2", LOW);
        Sensor high = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, HIGH);
        high.setDirectionState(Sensor.HighLowEnum.HIGH);
        Sensor low = new Sensor(Sensor.SensorMake.PHOENIX_SENSOR_MAKE_DWYER_NAME, LOW);
        low.setDirectionState(Sensor.HighLowEnum.LOW);
        ArrayList<SerializablePair<Sensor, Sensor>> pairs = new ArrayList<>();
        pairs.add(new SerializablePair<>(app(), high, low));
        app().setSelectedSensorPairs(app(), pairs);
    }

    @Test
    public void pairReadingsShowDpAndFlowOfTheSelectedValve() throws Exception {
        ActivityController<DisplayFlowScreen> controller = Robolectric.buildActivity(DisplayFlowScreen.class).setup();
        final DisplayFlowScreen screen = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mHigh.isNotifying() && mLow.isNotifying();
            }
        });
        mHigh.sendPressure(12.0);
        mLow.sendPressure(2.0);
        waitFor(new Callable<Boolean>() { @Override public Boolean call() { return true; } });
        ListView list = screen.findViewById(R.id.flow_list_view);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("10.0", ((TextView) row.findViewById(R.id.flow_dp)).getText().toString());
        assertEquals(String.valueOf(Math.round(5.2 * Math.sqrt(10) * 100) / 100.0),
                ((TextView) row.findViewById(R.id.flow_flow)).getText().toString());
        controller.pause();
    }
}
