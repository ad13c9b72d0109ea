/*
 * Lets the user choose a valve either by make and model from ValveManager's catalogue or, for the
 * make named ValveManager.MANUAL_VALVE_NAME, by typing a CV. The current choice lives in
 * mSelectedValve and mSelectedMake, which the spinner listeners update; checkAndUpdateSpinners
 * rebuilds both spinners from the manager's stored valve on create and on every resume, and
 * onPause writes the choice back. Next and Up first run saveValve, which checks a manual CV and
 * copies it into the valve. Only when that succeeds does Next store the valve and move to
 * SensorDiscoveryScreen, or finish when the launching intent set IS_FROM_OTHER_CLASS_FLAG.
 */
package com.alrevel.hydronicapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;
import com.alrevel.hydronicapp.util.UnitManager;
import com.alrevel.hydronicapp.util.Valve;
import com.alrevel.hydronicapp.util.ValveManager;

import java.util.ArrayList;
import java.util.Collections;

public class ValveSelectionScreen extends AppCompatActivity {

    /**
     * Boolean extra a caller sets to true so that Next finishes this screen and returns instead of
     * opening sensor discovery; when absent it reads as false.
     */
    public static final String IS_FROM_OTHER_CLASS_FLAG = "IsFromOtherClassFlag";

    private boolean mIsFromOtherActivity = false;

    private MainApplication mMainApplication;
    private Window mWindow;
    private Toolbar mToolbar;
    private Button mNextButton;

    private ConstraintLayout mModelLayout;
    private ConstraintLayout mManualLayout;
    private Spinner mMakeSpinner;
    private Spinner mModelSpinner;
    private TextView mPipeSize;
    private TextView mPipeSizeUnit;
    private EditText mManualCVEdit;
    private ValveManager mValveManager;
    private UnitManager mUnitManager;

    /**
     * Valve being edited; null until the manager supplies one or a spinner selects one, and set
     * back to null when the model spinner loses its selection. Next stays disabled while it is
     * null.
     */
    private Valve mSelectedValve;
    /**
     * Make currently chosen in the make spinner; the model listener ignores selections while this
     * is null.
     */
    private String mSelectedMake;
    /**
     * Result of the last saveValve call, read right after that call by Next and Up.
     */
    private boolean mReadyToContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valve_selection_screen);

        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, ValveSelectionScreen.class));

        mIsFromOtherActivity = getIntent().getBooleanExtra(IS_FROM_OTHER_CLASS_FLAG, false);

        mMainApplication = (MainApplication) getApplicationContext();

        // Get valve manager
        mValveManager = mMainApplication.getValveManager(this);
        mUnitManager = mMainApplication.getUnitManager();

        mToolbar = (Toolbar) findViewById(R.id.valve_select_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set screen to stay on
        mWindow = getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // May be null when the manager has no stored valve; checkAndUpdateSpinners then falls back
        // to the first make and model.
        mSelectedValve = mValveManager.getSelectedValve(this);
        mSelectedMake = null;

        mModelLayout = (ConstraintLayout) findViewById(R.id.valve_select_model_layout);
        mManualLayout = (ConstraintLayout) findViewById(R.id.valve_select_manual_cv_layout);

        mMakeSpinner = (Spinner) findViewById(R.id.valve_select_make_spinner);
        mModelSpinner = (Spinner) findViewById(R.id.valve_select_model_spinner);
        mPipeSize = (TextView) findViewById(R.id.valve_select_pipe_size);
        mPipeSizeUnit = (TextView) findViewById(R.id.valve_select_pipe_size_unit);
        mManualCVEdit = (EditText) findViewById(R.id.valve_select_manual_cv_edit);
        mNextButton = (Button) findViewById(R.id.valve_select_next_button);

        // Both sections start hidden; checkAndUpdateSpinners or the make listener shows the one
        // that matches the make.
        mModelLayout.setVisibility(View.GONE);
        mManualLayout.setVisibility(View.GONE);

        checkAndUpdateSpinners(mSelectedValve);

        // Setup button
        mNextButton.setOnClickListener(new NextButtonOnclickListener(this));
        mManualCVEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });
        // Sets the first enabled state from the loaded valve, before any spinner callback has run.
        updateNextButton();
    }

    /**
     * Brings the spinners and sections in line with the given valve. For the manual make it
     * selects that entry and shows the CV field; for any other make it selects the make and model
     * and shows the pipe size; for null it selects the first make and its first model and leaves
     * the listeners to build mSelectedValve.
     */
    private void checkAndUpdateSpinners(Valve valve) {

        if (valve != null) {
            final ArrayAdapter<String> makeAdapter = updateMakeSpinner();
            final int makePosition;
            if (valve.getMake().equals(ValveManager.MANUAL_VALVE_NAME)) {
                mModelLayout.setVisibility(View.GONE);
                mManualLayout.setVisibility(View.VISIBLE);
                makePosition = makeAdapter.getPosition(ValveManager.MANUAL_VALVE_NAME);
                mMakeSpinner.setSelection(makePosition);
                // The field shows the stored CV unless a CV has already been typed there. It is
                // copied back into the valve only by saveValve.
                if (mManualCVEdit.getText().length() == 0) {
                    mManualCVEdit.setText(String.valueOf(valve.getCV()));
                }
            } else {
                mModelLayout.setVisibility(View.VISIBLE);
                mManualLayout.setVisibility(View.GONE);
                mSelectedMake = valve.getMake();
                String model = valve.getModel();

                // Force spinner reload
                mMakeSpinner.clearFocus();
                mModelSpinner.clearFocus();
                makePosition = makeAdapter.getPosition(mSelectedMake);
                // Posted, so the make selection runs later on the UI thread rather than during
                // this call.
                mMakeSpinner.post(new Runnable() {
                    public void run() {
                        mMakeSpinner.requestFocusFromTouch();
                        mMakeSpinner.setSelection(makePosition);
                    }
                });

                final ArrayAdapter<String> modelAdapter = updateModelSpinner(mSelectedMake);
                final int modelPosition;

                // Force spinner reload
                mMakeSpinner.clearFocus();
                mModelSpinner.clearFocus();
                modelPosition = modelAdapter.getPosition(model);
                // Delayed by 300 ms so the model selection comes after the posted make selection,
                // whose listener calls updateModelSpinner; a new adapter puts the model spinner
                // back on its first entry, which would otherwise replace the stored model.
                mModelSpinner.postDelayed(new Runnable() {
                    public void run() {
                        mModelSpinner.requestFocusFromTouch();
                        mModelSpinner.setSelection(modelPosition);
                    }
                }, 300L);

                // The pipe size is stored as text and parsed here; setPipeSize converts it from
                // the default unit to the current one.
                double pipeSize = Double.valueOf(valve.getPipeSize());
                setPipeSize(pipeSize);
            }
        } else {
            updateMakeSpinner();
            mMakeSpinner.setSelection(0);
            updateModelSpinner((String) mMakeSpinner.getItemAtPosition(0));
            mModelSpinner.setSelection(0);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Re-read each time the screen returns to the foreground, so the spinners match the
        // manager's stored valve and the pipe size is redrawn in the current unit.
        mSelectedValve = mValveManager.getSelectedValve(this);

        checkAndUpdateSpinners(mSelectedValve);
    }

    /**
     * The valve is stored whenever the screen leaves the foreground, whether or not Next was
     * pressed; a typed manual CV is not copied into it here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save any changes made to the valve selection
        mValveManager.setSelectedValve(this, mSelectedValve);
    }

    /**
     * Loads the makes into a new adapter, sorted in natural String order so getPosition indexes
     * match what the spinner shows, and attaches a fresh make listener. Collections.sort reorders
     * the list object that getMakeList returns.
     */
    private ArrayAdapter<String> updateMakeSpinner() {

        ArrayList<String> makeList = mValveManager.getMakeList();
        Collections.sort(makeList);
        ArrayAdapter<String> makeAdapter = new ArrayAdapter<>(this, R.layout.unit_selection_spinner_alignment, makeList);
        makeAdapter.setDropDownViewResource(R.layout.dark_spinner_item_layout);
        mMakeSpinner.setAdapter(makeAdapter);
        mMakeSpinner.setOnItemSelectedListener(new MakeSpinnerOnItemSelectedListener());
        return makeAdapter;
    }

    /**
     * Loads the models of one make in the order ValveManager returns them, unsorted, and attaches
     * a fresh model listener; the new adapter puts the spinner back on its first entry.
     */
    private ArrayAdapter<String> updateModelSpinner(String make) {

        ArrayList<String> modelList = mValveManager.getModelList(make);
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(this, R.layout.unit_selection_spinner_alignment, modelList);
        modelAdapter.setDropDownViewResource(R.layout.dark_spinner_item_layout);
        mModelSpinner.setAdapter(modelAdapter);
        mModelSpinner.setOnItemSelectedListener(new ModelSpinnerOnItemSelectedListener());
        return modelAdapter;
    }

    private void updateNextButton() {
        // Requires a selected valve and, for MANUAL, a non-empty CV field. Whether the text is a
        // positive number is checked only in saveValve. This is re-evaluated in onCreate, on
        // spinner selections and when the CV text changes.
        boolean isReady = mSelectedValve != null &&
                !(mSelectedValve.getMake().equals(ValveManager.MANUAL_VALVE_NAME) && mManualCVEdit.getText().toString().equals(""));
        mNextButton.setEnabled(isReady);
    }

    /**
     * The size is narrowed to float for the conversion, so the displayed double carries only float
     * precision.
     */
    private void setPipeSize(double pipeSize) {
        double tempSize = mUnitManager.getDefaultUnitToCurrentUnitDistanceValue((float) pipeSize);
        mPipeSize.setText(String.valueOf(tempSize));
        mPipeSizeUnit.setText(mUnitManager.getCurrentDistanceUnit().toString());
    }

    /**
     * Always starts by assuming success, and checks only the manual make. The fixed-orifice mark
     * is set before the CV is checked, so it applies even when the CV is rejected. The typed text
     * must parse as a double above zero: "2.5" is copied into the valve, while "0", "-1" or "abc"
     * leave the valve's CV unchanged, clear mReadyToContinue and show the wrong-CV dialog.
     */
    private void saveValve() {
        mReadyToContinue = true;
        if (mSelectedValve.getMake().equals(ValveManager.MANUAL_VALVE_NAME)) {   // Valve is manual
            mSelectedValve.setIsFixedOrifice(true);

            try {
                double manualCV = Double.valueOf(mManualCVEdit.getText().toString());
                if (manualCV > 0.0) {
                    mSelectedValve.setCV(manualCV);
                } else {
                    mReadyToContinue = false;

                    AlertDialog.Builder wrongCVDialog = new AlertDialog.Builder(this);
                    wrongCVDialog.setTitle(R.string.valve_select_error_wrong_cv_title);
                    wrongCVDialog.setMessage(R.string.valve_select_error_wrong_cv_message);
                    wrongCVDialog.create().show();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mReadyToContinue = false;

                AlertDialog.Builder wrongCVDialog = new AlertDialog.Builder(this);
                wrongCVDialog.setTitle(R.string.valve_select_error_wrong_cv_title);
                wrongCVDialog.setMessage(R.string.valve_select_error_wrong_cv_message);
                wrongCVDialog.create().show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.valve_select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                // Up goes back only when saveValve accepts the valve, as Next does; a rejected
                // manual CV keeps the screen open with the error dialog.
                saveValve();
                if (mReadyToContinue) {
                    onBackPressed();
                }
                return true;
            case R.id.valve_select_menu_item_preferences:
                Intent intent;
                intent = new Intent(this, PreferencesScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds mSelectedValve from the chosen model of mSelectedMake, then refreshes the pipe size
     * and the Next button.
     */
    private class ModelSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
            String model = (String) parent.getItemAtPosition(index);
            if (mSelectedMake != null) {
                mSelectedValve = mValveManager.getValve(mSelectedMake, model);
                double pipeSize = Double.valueOf(mSelectedValve.getPipeSize());
                setPipeSize(pipeSize);

                updateNextButton();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Next is not updated here; it turns disabled the next time updateNextButton runs.
            mSelectedValve = null;
        }
    }

    private class MakeSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
            mSelectedMake = (String) parent.getItemAtPosition(index);
            if (mSelectedMake.equals(ValveManager.MANUAL_VALVE_NAME)) {    // If brand is manual, hide the model spinner and show the manual entry layout
                mModelLayout.setVisibility(View.GONE);
                mManualLayout.setVisibility(View.VISIBLE);

                // The manual valve is fetched with its make name given as both make and model.
                mSelectedValve = mValveManager.getValve(mSelectedMake, mSelectedMake);
            } else {    // Otherwise hide the manual entry layout and show the model layout
                mModelLayout.setVisibility(View.VISIBLE);
                mManualLayout.setVisibility(View.GONE);

                // Only the model list is reloaded here; mSelectedValve changes when the model
                // listener reports the new adapter's selection.
                updateModelSpinner(mSelectedMake);
            }
            updateNextButton();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // getSelectedItem gives null when nothing is selected, so the model listener then
            // ignores selections until a make is chosen again.
            mSelectedMake = (String) parent.getSelectedItem();
            updateNextButton();
        }
    }

    private class NextButtonOnclickListener implements View.OnClickListener {

        private Context mContext;

        public NextButtonOnclickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View view) {
            // We need to save the Valve first because we need to check for exceptions
            saveValve();
            if (mReadyToContinue) {

                if (mSelectedValve != null) {
                    // Stored now rather than waiting for onPause, which stores it again.
                    mValveManager.setSelectedValve(mContext, mSelectedValve);
                }

                if (!mIsFromOtherActivity) {

                    // Proceed on to the next screen
                    Intent intent = new Intent(mContext, SensorDiscoveryScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } else {

                    // Return back to whichever activity launched this one
                    finish();
                }
            }
        }
    }
}
