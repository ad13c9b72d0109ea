package com.alrevel.hydronicapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.alrevel.hydronicapp.service.BluetoothLeService;

import com.alrevel.hydronicapp.ui.StartUpActivity;
import com.alrevel.hydronicapp.util.ValveListLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Shared steps of the tests: waiting for the app's threads, and the state the start leaves. */
public class AppTestSupport {

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The valve list load that StartUpActivity runs behind its approval gate. */
    public static StartUpActivity loadValveList() throws Exception {
        final StartUpActivity activity = Robolectric.setupActivity(StartUpActivity.class);
        ValveListLoader.loadValveList(activity, activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return activity;
    }

    /** Bluetooth on, and the host's part of binding: BluetoothLeService created and bindable. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
    }
}
