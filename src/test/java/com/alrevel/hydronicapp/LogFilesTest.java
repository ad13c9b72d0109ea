/*
 * Robolectric tests for the log files. The flowLog and pressureLog helpers write real CSV logs
 * into the default save folder, and the tests run them through the chooser screens, the viewer and
 * the loggers' own load and type detection. setUp must load the valve list first, because flow
 * records name a valve by make and model. The tests also cover a file of a foreign shape, a
 * missing file, an unparseable date, sharing through the file provider and a round trip of each
 * logger.
 */
package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static com.alrevel.hydronicapp.AppTestSupport.clickDialogButton;
import static com.alrevel.hydronicapp.AppTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.ui.FileChooserActivity;
import com.alrevel.hydronicapp.ui.LogViewingScreen;
import com.alrevel.hydronicapp.ui.SaveFileChooserActivity;
import com.alrevel.hydronicapp.ui.TitleScreen;
import com.alrevel.hydronicapp.util.FlowLogger;
import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.PressureLogger;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.ValveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {
    private File mDownloads;

    @Before
    public void setUp() throws Exception {
        // Flow logs store a valve looked up from this list, so it must be loaded before flowLog
        // runs.
        AppTestSupport.loadValveList();
        // This is the folder the choosers list and where the save chooser resolves typed names, so
        // every helper writes its logs here.
        mDownloads = new File(Environment.getExternalStorageDirectory(), FileChooserActivity.DEFAULT_SAVE_FOLDER);
        mDownloads.mkdirs();
    }

    /**
     * Writes two records with the same valve and sensors. The second has a negative DP, zero flow
     * and zero handle position, so the round-trip test can check that these values survive saving.
     */
    private File flowLog(String name) {
        ValveManager valves = app().getValveManager(app());
        Sensor high = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:01");
        Sensor low = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:02");
        FlowLogger logger = new FlowLogger();
        logger.addFlowRecord(10.0, UHHUnits.FEET_OF_WATER, 16.44, UHHUnits.GALLONS_PER_MINUTE,
                valves.getValve("ACME", "VO-075"), high, low, 2.5);
        logger.addFlowRecord(-1.5, UHHUnits.FEET_OF_WATER, 0.0, UHHUnits.GALLONS_PER_MINUTE,
                valves.getValve("ACME", "VO-075"), high, low, 0.0);
        File file = new File(mDownloads, name);
        logger.saveRecords(app(), file);
        return file;
    }

    /**
     * Writes a one-record pressure log, using the current pressure unit at the time of the call.
     */
    private File pressureLog(String name) {
        Sensor sensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, "00:11:22:33:44:05");
        sensor.setPressure(2.5, 1);
        PressureLogger logger = new PressureLogger();
        logger.addPressureRecord(sensor);
        File file = new File(mDownloads, name);
        logger.saveRecords(app(), file);
        return file;
    }

    /**
     * Idling after setup lets the screen finish loading and show any error dialog before the
     * caller asserts.
     */
    private static LogViewingScreen open(File file) {
        Intent intent = new Intent(app(), LogViewingScreen.class).putExtra(LogViewingScreen.INCOMING_LOGS_KEY, file.getPath());
        LogViewingScreen screen = Robolectric.buildActivity(LogViewingScreen.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void fileChooserListsFoldersAndCsvFilesAndOpensThePickedLog() throws Exception {
        // The folder and the csv log are listed, but notes.txt is not, which gives the count of 2.
        new File(mDownloads, "site").mkdirs();
        File log = flowLog("b.csv");
        new File(mDownloads, "notes.txt").createNewFile();
        TitleScreen title = Robolectric.setupActivity(TitleScreen.class);
        shadowOf(title).clickMenuItem(R.id.title_menu_item_view_logs);
        Intent chooserIntent = shadowOf(title).getNextStartedActivity();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        ListView files = chooser.findViewById(R.id.file_list);
        assertEquals(2, files.getAdapter().getCount());

        // The adapter's order is not assumed. If the log sits at 0, the folder is at 1, and the
        // reverse.
        int folder = files.getAdapter().getItem(0).equals(log) ? 1 : 0;
        files.performItemClick(null, folder, folder);
        // Entering a folder shows its path and lists its contents, which here are empty. It also
        // enables the up button, which goes back to the two-entry listing.
        assertEquals(new File(mDownloads, "site").getAbsolutePath(), text(chooser, R.id.results_text));
        assertEquals(0, files.getAdapter().getCount());
        assertTrue(chooser.findViewById(R.id.btn_up_file).isEnabled());
        chooser.findViewById(R.id.btn_up_file).performClick();
        assertEquals(2, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        // Picking a csv file returns its absolute path under FILE_RESULT_KEY.
        assertEquals(log.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra(FileChooserActivity.FILE_RESULT_KEY));

        // The title screen passes the returned path on to the log viewer, using the viewer's
        // incoming-logs key.
        shadowOf(title).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Intent viewer = shadowOf(title).getNextStartedActivity();
        assertEquals(LogViewingScreen.class.getName(), viewer.getComponent().getClassName());
        assertEquals(log.getAbsolutePath(), viewer.getStringExtra(LogViewingScreen.INCOMING_LOGS_KEY));
    }

    @Test
    public void saveChooserReturnsATypedNameAsCsvAndAsksBeforeOverwriting() throws Exception {
        Intent intent = new Intent(app(), SaveFileChooserActivity.class).putExtra(SaveFileChooserActivity.EXTENSION_NAME_KEY, ".csv");
        SaveFileChooserActivity chooser = Robolectric.buildActivity(SaveFileChooserActivity.class, intent).setup().get();
        EditText name = chooser.findViewById(R.id.file_name_edit_text);
        // With no name typed, the click only shows the blank-name toast.
        chooser.findViewById(R.id.btn_done).performClick();
        assertEquals(chooser.getString(R.string.save_file_chooser_file_name_blank), ShadowToast.getTextOfLatestToast());

        // A file with the typed name plus the extension already exists, so the chooser asks before
        // overwriting and stays open until the positive button is pressed.
        pressureLog("taken.csv");
        name.setText("taken");
        chooser.findViewById(R.id.btn_done).performClick();
        assertEquals(chooser.getString(R.string.duplicate_name_confirmation_message), dialogMessage());
        assertTrue(!chooser.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result is the typed name with ".csv" appended, resolved inside the default save
        // folder.
        assertEquals(new File(mDownloads, "taken.csv").getAbsolutePath(),
                shadowOf(chooser).getResultIntent().getStringExtra(SaveFileChooserActivity.FILE_RESULT_KEY));
    }

    @Test
    public void logViewerTellsFlowFromPressureLogsAndShowsTheirRecords() {
        // The viewer picks its layout from the log's kind. Flow logs show the valve make, the low
        // sensor's MAC and a DP header with the stored unit, with one row per record.
        LogViewingScreen flow = open(flowLog("flow.csv"));
        assertEquals("ACME", text(flow, R.id.flow_view_logs_valve_make));
        assertEquals("00:11:22:33:44:02", text(flow, R.id.flow_view_logs_low_mac));
        assertEquals("DP (ft WC)", text(flow, R.id.flow_view_logs_dp_header));
        assertEquals(2, ((ListView) flow.findViewById(R.id.flow_view_logs_record_list)).getAdapter().getCount());

        // The pressure log was written under the default PSI unit, which the header shows.
        LogViewingScreen pressure = open(pressureLog("pressure.csv"));
        assertEquals("00:11:22:33:44:05", text(pressure, R.id.pressure_view_logs_mac));
        assertEquals("Pressure (PSI)", text(pressure, R.id.pressure_view_logs_pressure_header));
        assertEquals(1, ((ListView) pressure.findViewById(R.id.pressure_view_logs_record_list)).getAdapter().getCount());
    }

    @Test
    public void fileOfAnotherShapeGivesTheWrongFormatError() throws Exception {
        File other = new File(mDownloads, "other.csv");
        FileWriter writer = new FileWriter(other);
        // A header that matches neither logger gives the wrong-format dialog, and its positive
        // button closes the viewer.
        writer.write("Name,Value\nfoo,1\n");
        writer.close();
        LogViewingScreen screen = open(other);
        assertEquals(screen.getString(R.string.logger_error_wrong_format_message), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // A path that does not exist closes the viewer without any toast.
        LogViewingScreen missing = open(new File(mDownloads, "missing.csv"));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void logsWithADateOfOtherAmPmMarkersGiveTheBadValueError() throws Exception {
        File[] logs = {flowLog("flow-date.csv"), pressureLog("pressure-date.csv")};
        for (File log : logs) {
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // Each AM or PM marker after a space is replaced with another locale's marker, so the
            // stored dates no longer parse while the header still identifies the kind.
            Files.write(log.toPath(), text.replaceAll(" (AM|PM)", " nachm.").getBytes(StandardCharsets.UTF_8));
            LogViewingScreen screen = open(log);
            // Dialogs from earlier loop passes stay in the shown list. So the most recent dialog
            // is the default, and any dialog carrying the formatting message takes its place.
            Dialog error = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (text(dialog, android.R.id.message).equals(screen.getString(R.string.logger_error_formatting_message))) {
                    error = dialog;
                }
            }
            assertEquals(screen.getString(R.string.logger_error_formatting_message), text(error, android.R.id.message));
            ((android.app.AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling after the click lets the dismissal handler run, and that handler finishes the
            // viewer.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void shareSendsTheLogThroughTheFileProvider() {
        LogViewingScreen screen = open(flowLog("share.csv"));
        // Sharing sends a content URI from the app's file provider rather than the file path. The
        // URI ends in the file name, and the subject starts with the log kind.
        shadowOf(screen).clickMenuItem(R.id.view_logs_menu_item_share_log);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.alrevel.hydronicapp.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/share.csv"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Flow log"));
    }

    @Test
    public void loggersRoundTripTheirRecordsAndHeadersTellTheKind() throws Exception {
        File flow = flowLog("round.csv");
        ArrayList<Logger.Record> records = new FlowLogger().loadRecordsForViewing(app(), flow);
        // Record indexes start at 1, so the second record reports 2.
        assertEquals(2, records.get(1).getIndex());
        assertEquals(-1.5, records.get(1).getDP(), 0);
        assertEquals(UHHUnits.FEET_OF_WATER, records.get(1).getDpUnit());
        assertEquals(2.5, records.get(0).getHandlePos(), 0);
        assertEquals("VO-075", records.get(0).getValve().getModel());
        assertEquals(Logger.LoggerType.FLOWLOGGER, Logger.getLoggerType(flow));

        // The unit is switched before the pressure log is written, so the record stores
        // kilopascals and loads back as 17.0 in that unit.
        app().getUnitManager().setCurrentPressureUnit(UHHUnits.KILOPASCALS);
        File pressure = pressureLog("round-p.csv");
        Logger.Record record = new PressureLogger().loadRecordsForViewing(app(), pressure).get(0);
        assertEquals(17.0, record.getDP(), 0);
        assertEquals(UHHUnits.KILOPASCALS, record.getDpUnit());
        assertEquals(Logger.LoggerType.PRESSURELOGGER, Logger.getLoggerType(pressure));
        // A missing file has no kind, while an empty file is reported as a pressure log, and
        // loading a missing file returns null instead of a list.
        assertNull(Logger.getLoggerType(new File(mDownloads, "none.csv")));
        File empty = new File(mDownloads, "empty.csv");
        empty.createNewFile();
        assertEquals(Logger.LoggerType.PRESSURELOGGER, Logger.getLoggerType(empty));
        assertNull(new FlowLogger().loadRecordsForViewing(app(), new File(mDownloads, "none.csv")));
    }
}
