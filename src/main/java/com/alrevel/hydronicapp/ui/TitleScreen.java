/*
 * Serves as the app's start screen: on creation it restores the saved sensor selection into
 * MainApplication, enables the start button only when the application reports a usable valve list,
 * and shows the installed version name. The start button opens ValveSelectionScreen, the privacy
 * text opens PrivacyPolicyScreen, and the options menu opens preferences, setup discovery or a
 * file chooser limited to CSV logs. A file picked in the chooser comes back through
 * onActivityResult and is handed to LogViewingScreen. Back and Up send the user to the launcher
 * instead of closing this screen.
 */
package com.alrevel.hydronicapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.PreferenceManager;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

import java.util.ArrayList;

public class TitleScreen extends AppCompatActivity {
    /**
     * Request code for the log file chooser; onActivityResult compares the incoming request code
     * against it to recognise the chooser's reply.
     */
    private static final Integer FILE_CHOOSER_RESULT_KEY = 555;
    private MainApplication mApplication;

    private TextView mVersionNumber;
    private TextView mPrivacyPolicy;
    private Button mStartBtn;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_screen);

        // Replaces the default handler for uncaught exceptions on every thread of the process;
        // ValveSelectionScreen does the same in its onCreate, so the handler from whichever of the
        // two was created last is in force.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, TitleScreen.class));

        mApplication = (MainApplication) this.getApplication();

        mToolbar = findViewById(R.id.valve_select_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Load the sensor list if it has been saved
        ArrayList sensorList = (ArrayList) PreferenceManager
                .readPreferences(this, MainApplication.SELECTED_SENSOR_LIST_FILE_NAME);

        // readPreferences yields null when nothing has been saved under that name. In that
        // case the application's current selection is left untouched.
        if(sensorList != null) {
            mApplication.setSelectedSensors(sensorList);
        }

        mVersionNumber = (TextView) findViewById(R.id.title_version_text);
        mPrivacyPolicy = (TextView) findViewById(R.id.title_privacy_policy_text);
        mStartBtn = (Button) findViewById(R.id.title_start_btn);

        // The valve list status is read only here, so the button keeps this state until the
        // activity is created again.
        if(mApplication.getIsValveListGood()){
            mStartBtn.setEnabled(true);
        }else{
            mStartBtn.setEnabled(false);
        }

        PackageInfo packageInfo;

        // If the package lookup fails, the version text keeps whatever the layout gives it.
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String strVersion = packageInfo.versionName;
            mVersionNumber.setText(String.format(getString(R.string.title_version_header), strVersion));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mPrivacyPolicy.setOnClickListener(new PrivacyPolicyOnClickListener(this));
        mStartBtn.setOnClickListener(new StartButtonOnClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use
        MenuInflater inflater = getMenuInflater();
        // Returning true makes the inflated menu show.
        inflater.inflate(R.menu.title_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.title_menu_item_preferences:
                intent = new Intent(this, PreferencesScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            case R.id.title_menu_item_setup:
                intent = new Intent(this, SetupDiscoveryScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            // Opened for a result so the chosen file comes back through onActivityResult under
            // FILE_CHOOSER_RESULT_KEY.
            case R.id.title_menu_item_view_logs:
                intent = new Intent(this, FileChooserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle = new Bundle();
                // The chooser reads EXTENSION_NAME_KEY to limit its listing to .csv files.
                bundle.putString(FileChooserActivity.EXTENSION_NAME_KEY, Logger.CSV_EXTENSION);
                intent.putExtras(bundle);
                startActivityForResult(intent, FILE_CHOOSER_RESULT_KEY);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser, or any other request code, is ignored. On RESULT_OK, data is
        // expected to carry FILE_RESULT_KEY.
        if((requestCode == FILE_CHOOSER_RESULT_KEY)
            && (resultCode == Activity.RESULT_OK)){
            Intent intent;
            intent = new Intent(this, LogViewingScreen.class);
            // getStringExtra returns null when the key is absent. That null is passed on as
            // INCOMING_LOGS_KEY.
            intent.putExtra(LogViewingScreen.INCOMING_LOGS_KEY,
                    data.getStringExtra(FileChooserActivity.FILE_RESULT_KEY));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Starts the home launcher instead of calling super, so this activity is not finished and
     * stays in its task; the toolbar's Up button also lands here through onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
    }

    /**
     * The stored context only builds the intent; startActivity is the enclosing TitleScreen's.
     */
    private class PrivacyPolicyOnClickListener implements View.OnClickListener{
        private Context mContext;

        private PrivacyPolicyOnClickListener(Context context){
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, PrivacyPolicyScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Opens valve selection without IS_FROM_OTHER_CLASS_FLAG, so Next there continues to sensor
     * discovery rather than finishing back to this screen.
     */
    private class StartButtonOnClickListener implements View.OnClickListener {
        private Context mContext;

        StartButtonOnClickListener(Context context){
            mContext = context;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, ValveSelectionScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }
}
