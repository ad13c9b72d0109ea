/*
 * Lets the user pick display units for distance, pressure, differential pressure and volume flow,
 * and a damping value from 1 to 60. Each spinner gets an adapter over one of UnitManager's unit
 * lists and a listener tagged with a string constant. That tag routes the chosen unit to the
 * matching UnitManager setter. onResume fills the spinners, loads stored preferences and then
 * selects the stored units, and onPause writes unit preferences back. Damping skips UnitManager
 * and is written to the application object on every picker change.
 */
package com.alrevel.hydronicapp.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;
import com.alrevel.hydronicapp.util.UnitManager;

import java.util.List;

/**
 *
 * This is the preferences screen for the unit selections and the damping value.
 *
 */
public class PreferencesScreen extends AppCompatActivity
{
    /**
     * Tags handed to each spinner's listener; only their distinctness matters, since
     * onItemSelected compares them in a switch to pick the setter.
     */
    private static final String DIFF_PRESSURE_SPINNER = "Diff Pressure";
    private static final String PRESSURE_SPINNER = "Pressuer";
    private static final String VOLUME_FLOW_SPINNER = "Volume Flow";
    private static final String DISTANCE_SPINNER = "Distance";

    /**
     * Inclusive bounds of the damping picker, so the user chooses whole values 1 through 60.
     */
    private static final int DAMPING_MIN = 1;
    private static final int DAMPING_MAX = 60;

    private Toolbar mToolbar;
    private Window mWindow;
    /**
     * Unit state held by MainApplication; this screen reads current units from it and writes
     * selections into it.
     */
    private UnitManager mUnitManager;
    private Spinner mDiffPressureSpinner;
    private Spinner mPressureSpinner;
    private Spinner mFlowSpinner;
    private Spinner mDistanceSpinner;

    private MainApplication mApplication;
    private NumberPicker mDampingPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_screen);

        //  Exception handler
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, PreferencesScreen.class));

        //  Setup toolbar
        mToolbar = (Toolbar)findViewById(R.id.sensor_discover_toolbar);
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();

        // Without an action bar there is no up arrow to enable, so a toast reports it and the rest
        // of setup still runs.
        if(ab != null)
        {
            //  Setup the navigation
            ab.setDisplayHomeAsUpEnabled(true);
        }
        else
        {
            Toast.makeText(this, R.string.actionbar_setup_error_message, Toast.LENGTH_LONG).show();
        }

        mWindow = this.getWindow();

        //  Keep screen on
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //  Grab the unitManager
        mUnitManager = ((MainApplication)getApplication()).getUnitManager();

        //  Grab the application
        mApplication = (MainApplication)getApplication();

        //  Grab the spinners and set them up
        mDistanceSpinner          = (Spinner)findViewById(R.id.pref_distance_spinner);
        mPressureSpinner          = (Spinner)findViewById(R.id.pref_pressure_spinner);
        mDiffPressureSpinner      = (Spinner)findViewById(R.id.pref_diff_pressure_spinner);
        mFlowSpinner              = (Spinner)findViewById(R.id.pref_volume_flow_spinner);
        mDampingPicker            = (NumberPicker)findViewById(R.id.pref_damping_picker);

        //  Min and max setup
        mDampingPicker.setMinValue(DAMPING_MIN);
        mDampingPicker.setMaxValue(DAMPING_MAX);
        // The listener is attached only after the stored value is set, so loading it here does not
        // write it back.
        int dampValue = mApplication.getDamping();
        mDampingPicker.setValue(dampValue);
        mDampingPicker.setOnValueChangedListener(new DampingOnValueChangedListener());
    }

    @Override
    protected void onResume()
    {
        // Order matters: setSpinnerItem finds positions through each spinner's adapter, so
        // adapters must exist first, and UnitManager must be loaded before its current units are
        // read.
        super.onResume();

        //  Setup spinners with unit values
        setupSpinners();

        //  Load preferences from permanent storage
        mUnitManager.initialize();

        //  Initialize spinners to the preference values
        initializeSpinners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the selections the listeners made, so the initialize call in the next onResume
        // reloads them.
        mUnitManager.savePreferences();
    }

    private void initializeSpinners()
    {
        //  Setup distance spinner
        UHHUnits distanceUnit = mUnitManager.getCurrentDistanceUnit();
        setSpinnerItem(distanceUnit, mDistanceSpinner);

        //  Setup pressure units
        UHHUnits pressureUnit = mUnitManager.getCurrentPressureUnit();
        setSpinnerItem(pressureUnit, mPressureSpinner);

        //  Setup diff pressure units
        UHHUnits diffPressureUnit = mUnitManager.getCurrentDiffPressureUnit();
        setSpinnerItem(diffPressureUnit, mDiffPressureSpinner);

        //  Setup flow units
        UHHUnits flowUnit = mUnitManager.getCurrentVolumeFlowUnit();
        setSpinnerItem(flowUnit, mFlowSpinner);
    }

    /**
     * getPosition searches the adapter's list by equals; if the current unit is the third entry,
     * position is 2 and that row is selected, while a unit absent from the list gives -1.
     */
    private void setSpinnerItem(UHHUnits unitToSet, Spinner spinnerToSet)
    {
        //  Get the spinner adapter
        ArrayAdapter<UHHUnits> spinnerAdapter = (ArrayAdapter<UHHUnits>)spinnerToSet.getAdapter();

        //  Find out which postion to set the current
        int position = spinnerAdapter.getPosition(unitToSet);

        //  Setup the selection
        spinnerToSet.setSelection(position);
    }

    /**
     * Runs on every resume, replacing each spinner's adapter and listener.
     */
    private void setupSpinners()
    {
        //  Fill in distance
        setSpinner(mDistanceSpinner, UnitManager.DISTANCE_UNITS);

        //  Fill in volume flow
        setSpinner(mFlowSpinner, UnitManager.VOLUME_FLOW_UNITS);

        //  Fill in pressure
        setSpinner(mPressureSpinner, UnitManager.PRESSURE_UNITS);

        //  Fill diff pressure
        setSpinner(mDiffPressureSpinner, UnitManager.DIFF_PRESSURE_UNITS);

        //  OnItemSelected for distance unit
        mDistanceSpinner.setOnItemSelectedListener(new UnitSelectionOnItemSelectedListener(DISTANCE_SPINNER));

        //  OnItemSelected for flow unit
        mFlowSpinner.setOnItemSelectedListener(new UnitSelectionOnItemSelectedListener(VOLUME_FLOW_SPINNER));

        //  OnItemSelected for pressure
        mPressureSpinner.setOnItemSelectedListener(new UnitSelectionOnItemSelectedListener(PRESSURE_SPINNER));

        //  OnItemSelected for differential pressure
        mDiffPressureSpinner.setOnItemSelectedListener(new UnitSelectionOnItemSelectedListener(DIFF_PRESSURE_SPINNER));
    }

    /**
     * The adapter wraps the given list and draws rows with the unit_selection_spinner_alignment
     * layout, showing each unit's toString.
     */
    private void setSpinner(Spinner spinner, List<UHHUnits> unitList)
    {
        //  Create custom spinner adapter
        ArrayAdapter<UHHUnits> spinnerAdapter = new ArrayAdapter<UHHUnits>(this, R.layout.unit_selection_spinner_alignment, unitList);

        //  Set the custom spinner adapter
        spinner.setAdapter(spinnerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow closes this screen, and onPause then saves the units.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One instance per spinner; the tag given at construction fixes which unit category it
     * updates.
     */
    private class UnitSelectionOnItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
        private String mUnitToSet;

        UnitSelectionOnItemSelectedListener(String unitToSet)
        {
            mUnitToSet = unitToSet;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // The adapter holds UHHUnits, so the item at the selected index casts directly.
            UHHUnits unit = (UHHUnits)adapterView.getItemAtPosition(i);

            // A tag matching no case updates nothing.
            switch (mUnitToSet)
            {
                case DISTANCE_SPINNER:
                    mUnitManager.setCurrentDistanceUnit(unit);
                    break;
                case VOLUME_FLOW_SPINNER:
                    mUnitManager.setCurrentVolumeFlowUnit(unit);
                    break;
                case PRESSURE_SPINNER:
                    mUnitManager.setCurrentPressureUnit(unit);
                    break;
                case DIFF_PRESSURE_SPINNER:
                    mUnitManager.setCurrentDiffPressureUnit(unit);
                    break;
            }
        }

        /**
         * With nothing selected, the current unit in UnitManager is left unchanged.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {
        }
    }

    private class DampingOnValueChangedListener implements NumberPicker.OnValueChangeListener
    {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
            // Damping goes to the application on every change, unlike units, which are saved in
            // onPause.
            mApplication.setDamping(newValue);
        }
    }
}
