/*
 * Covers startup and the title screen. The startup activity shows a not-approved dialog whose OK
 * button closes it. Loading the valve list fills the app's ValveManager, saves it under the key
 * "ValveManager" and starts the title screen. The title screen restores the saved sensors, opens
 * its screens from the button and menu, and opens the privacy page. assertStarted is shared with
 * SensorSetupTest and reads the next started activity from Robolectric's queue.
 */
package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alrevel.hydronicapp.ui.FileChooserActivity;
import com.alrevel.hydronicapp.ui.PreferencesScreen;
import com.alrevel.hydronicapp.ui.PrivacyPolicyScreen;
import com.alrevel.hydronicapp.ui.SetupDiscoveryScreen;
import com.alrevel.hydronicapp.ui.StartUpActivity;
import com.alrevel.hydronicapp.ui.TitleScreen;
import com.alrevel.hydronicapp.ui.ValveSelectionScreen;
import com.alrevel.hydronicapp.util.PreferenceManager;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;
import com.alrevel.hydronicapp.util.ValveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void unlistedDeviceGetsNotApprovedDialogAndOkClosesTheApp() {
        // In the test environment the device is not on the approved list, so startup shows the
        // dialog at once.
        StartUpActivity activity = Robolectric.setupActivity(StartUpActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.startup_not_approved_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK handler's finishing work is posted, so the main looper must run before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Startup also installs the app's handler for uncaught exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtErrorHandler);
    }

    @Test
    public void valveListLoadGroupsValvesByMakeAndOpensTitleScreen() throws Exception {
        // Returns the intent that the load started, which is checked at the end against
        // TitleScreen.
        Intent started = AppTestSupport.loadValveList();
        assertEquals("Valve List 1.0", app().getValveListVersion());
        assertTrue(app().getIsValveListGood());
        ValveManager valves = app().getValveManager(app());
        assertEquals(3, valves.getModelList("ACME").size());
        assertEquals(5.2, valves.getValve("ACME", "FO-100").getCV(), 0);
        assertFalse(valves.getValve("BALCO", "BV-200").getIsFixedOrifice());
        // Reading back the saved copy shows that all three makes were written to preferences, not
        // only kept in memory.
        assertEquals(3, ((ValveManager) PreferenceManager.readPreferences(app(), "ValveManager")).getMakeList().size());
        assertEquals(TitleScreen.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void titleScreenRestoresSensorsShowsVersionAndOpensEachScreen() throws Exception {
        AppTestSupport.loadValveList();
        ArrayList<Sensor> saved = new ArrayList<>();
        saved.add(new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:01"));
        // The sensors are written before the title screen is created, because the screen restores
        // them when it starts.
        PreferenceManager.writePreferences(app(), saved, MainApplication.SELECTED_SENSOR_LIST_FILE_NAME);

        TitleScreen title = Robolectric.setupActivity(TitleScreen.class);
        assertEquals("00:11:22:33:44:01", app().getSelectedSensors().get(0).getMACAddress());
        assertEquals("Version 1.0", ((TextView) title.findViewById(R.id.title_version_text)).getText().toString());
        Button start = title.findViewById(R.id.title_start_btn);
        assertTrue(start.isEnabled());
        start.performClick();
        // Each assertStarted removes one intent from the queue, so every click is checked before
        // the next one.
        assertStarted(title, ValveSelectionScreen.class);
        shadowOf(title).clickMenuItem(R.id.title_menu_item_preferences);
        assertStarted(title, PreferencesScreen.class);
        shadowOf(title).clickMenuItem(R.id.title_menu_item_setup);
        assertStarted(title, SetupDiscoveryScreen.class);
        shadowOf(title).clickMenuItem(R.id.title_menu_item_view_logs);
        Intent chooser = shadowOf(title).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The log chooser is told to show only files with the ".csv" extension.
        assertEquals(".csv", chooser.getStringExtra(FileChooserActivity.EXTENSION_NAME_KEY));

        // The valve-list flag is read when a title screen is created, so only a new screen shows
        // the start button disabled.
        app().setIsValveListGood(false);
        Button disabled = Robolectric.setupActivity(TitleScreen.class).findViewById(R.id.title_start_btn);
        assertFalse(disabled.isEnabled());
    }

    @Test
    public void privacyPolicyTextOpensThePolicyPage() {
        TitleScreen title = Robolectric.setupActivity(TitleScreen.class);
        title.findViewById(R.id.title_privacy_policy_text).performClick();
        Intent intent = shadowOf(title).getNextStartedActivity();
        assertEquals(PrivacyPolicyScreen.class.getName(), intent.getComponent().getClassName());
        PrivacyPolicyScreen policy = Robolectric.buildActivity(PrivacyPolicyScreen.class, intent).setup().get();
        WebView web = policy.findViewById(R.id.privacy_policy_web_view);
        // The policy screen loads a fixed address into its WebView, and the test checks it against
        // the last URL loaded.
        assertEquals("http://www.vendor.example/AppDisclaimer", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Removes the next started intent from the queue and compares its class. A null pointer error
     * occurs if nothing was started.
     */
    static void assertStarted(android.app.Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
