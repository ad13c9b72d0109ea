/*
 * Lets the user pick the data rate in whole seconds, from 1 to 10, on a NumberPicker. The current
 * rate is read from MainApplication in milliseconds when the screen opens. It is written back in
 * milliseconds in onPause, together with a flag asking for the rate to be reset, so leaving the
 * screen by any route saves the choice.
 */
package com.alrevel.hydronicapp.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

public class DataRateScreen extends AppCompatActivity {

    private static final int MIN_SEC_DATA_RATE = 1;
    private static final int MAX_SEC_DATA_RATE = 10;

    private Toolbar mToolbar;
    private Window mWindow;
    private NumberPicker mSecondsNumberPicker;
    private MainApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_rate_screen);

        // The default handler applies to every thread in the process, not only this screen, and
        // replaces any handler set before.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, DataRateScreen.class));

        mToolbar = findViewById(R.id.sensor_discover_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mWindow = getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get the Application
        mApplication = (MainApplication) getApplication();

        // Get the data rate in seconds (currently in milliseconds)
        int dataRateInSeconds = mApplication.getDataRate() / 1000;

        // The stored rate was divided by 1000 with integer division, so 2500 ms shows as 2 s.
        mSecondsNumberPicker = findViewById(R.id.data_rate_picker_seconds);
        mSecondsNumberPicker.setMinValue(MIN_SEC_DATA_RATE);
        mSecondsNumberPicker.setMaxValue(MAX_SEC_DATA_RATE);
        mSecondsNumberPicker.setValue(dataRateInSeconds);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The variable first holds seconds from the picker and is multiplied by 1000 only in the
        // else branch, so picking 5 stores 5000.
        int dataRateInMs = mSecondsNumberPicker.getValue();

        // True only for a picked value below 1. In that case the previous rate is kept and a
        // message is shown instead.
        if (dataRateInMs * 1000 < 1000) {
            dataRateInMs = mApplication.getDataRate();
            Toast.makeText(this, R.string.data_rate_set_rate_zero_message, Toast.LENGTH_LONG).show();
        } else {
            dataRateInMs *= 1000;
        }

        // Store the New Rate in the Application Class
        mApplication.setDataRate(dataRateInMs);

        // Flag that the data rate should be reset
        mApplication.setShouldResetDataRate(true);
    }
}
