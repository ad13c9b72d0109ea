package com.alrevel.hydronicapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Environment;
import android.os.Looper;

import com.alrevel.hydronicapp.service.BluetoothLeService;
import com.alrevel.hydronicapp.ui.SaveFileChooserActivity;

import com.alrevel.hydronicapp.ui.StartUpActivity;
import com.alrevel.hydronicapp.util.ValveListLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/** Shared steps of the tests: waiting for the app's threads, and the state the start leaves. */
public class AppTestSupport {

    /** The message of the dialog shown last, and a click on one of its buttons. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers Yes to the save question and saves under the given name through the save chooser. */
    public static File saveThroughChooser(Activity screen, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent chooserIntent = shadowOf(screen).getNextStartedActivity();
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        SaveFileChooserActivity chooser = Robolectric.buildActivity(SaveFileChooserActivity.class, chooserIntent).setup().get();
        ((EditText) chooser.findViewById(R.id.file_name_edit_text)).setText(name);
        chooser.findViewById(R.id.btn_done).performClick();
        shadowOf(screen).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return new File(downloads, name + ".csv");
    }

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

    /**
     * The valve list load that StartUpActivity runs behind its approval gate; returns the intent
     * that it then starts.
     */
    public static Intent loadValveList() throws Exception {
        final StartUpActivity activity = Robolectric.setupActivity(StartUpActivity.class);
        ValveListLoader.loadValveList(activity, activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Bluetooth on, and the host's part of binding: BluetoothLeService created and bindable. */
    public static BluetoothLeService bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
        return service;
    }
}
