/*
 * Runs a chain of checks at launch: the phone's make and model must appear in a CSV asset, the
 * listed permissions must be granted, and GPS location must be on. Only then does it load the
 * valve list and open the title screen. An unapproved device, a denied permission, a cancelled
 * dialog or location left off each finish the activity. Dialogs and system results drive the
 * chain, from onCreate through startPermissionsCheck, requestPermissions,
 * onRequestPermissionsResult, initializeLocation and onActivityResult, to startApplication. Its
 * loader reports back in onLoaderFinish.
 */
package com.alrevel.hydronicapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.util.HandHeld;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;
import com.alrevel.hydronicapp.util.Valve;
import com.alrevel.hydronicapp.util.ValveListLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StartUpActivity extends AppCompatActivity implements ValveListLoader.LoaderFinishObserver {
    /**
     * Every entry must be granted before location is checked; below Android M, hasPermissions
     * reports them all as held.
     */
    private static final String[] PERMISSIONS = {
            android.Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int PERMISSIONS_ALL = 11010;
    private static final int REQUEST_LOCATION_ENABLE = 1122;
    /**
     * Asset read by isDeviceInList: a header line, then make,model lines, with lines starting with
     * "//" skipped.
     */
    private static final String HANDHELD_LIST_FILE_NAME = "handheld_make_model_list.csv";

    // flag indicating whether to allow all devices to pass through the list checker
    private static final boolean ALLOW_ALL_DEVICES = false;

    private Toolbar mToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, StartUpActivity.class));

        // Build.MANUFACTURER and Build.MODEL must match an entry exactly, including case; an
        // unlisted phone gets a dialog that cannot be cancelled and whose only button closes the
        // screen.
        if (!isDeviceInList(Build.MANUFACTURER, Build.MODEL)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.startup_not_approved_title);
            builder.setMessage(R.string.startup_not_approved_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new NotApprovedDialogPositiveButton());
            builder.create().show();
        } else {
            startPermissionsCheck(); // starts the more expansive permissions check
        }
    }

    private void startPermissionsCheck() {
        mToolbar = (Toolbar) findViewById(R.id.startup_actionbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        boolean permAllowed = hasPermissions(this, PERMISSIONS);
        boolean locationOn = checkIfLocationIsOn();

        // On a device without Bluetooth LE none of the branches runs, so no dialog is shown and
        // nothing is loaded.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Permissions are checked first; location is only examined once they are all held, and
            // if both are already fine loading starts with no prompt.
            if (!permAllowed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.startup_permissions_requirements_title);
                builder.setMessage(R.string.startup_permissions_requirements_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        StartUpActivity.this.requestPermissions();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        StartUpActivity.this.finish();
                    }
                });
                builder.create().show();
            } else if (!locationOn) {
                initializeLocation();
            } else {
                startApplication();
            }
        }
    }

    private void requestPermissions() {
        // If everything is already held, the system prompt is skipped and control moves on to the
        // location step.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_ALL);
        } else {
            initializeLocation();
        }
    }

    private boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, or with a null context or array, the loop is skipped and true is
        // returned; otherwise the first missing permission returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkIfLocationIsOn() {
        // check if the gps location is enabled
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so network-based location alone still leads to the prompt.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // this method turns on location for the app on android M and higher
    // if location is not already on, the user is asked to open the location settings screen
    private void initializeLocation() {
        // Below Android M the location step is skipped and loading starts at once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkIfLocationIsOn()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.startup_turn_location_on_title);
                builder.setMessage(R.string.startup_turn_location_on_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        locationSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // The answer is handled in onActivityResult, which ignores the result code
                        // and re-reads the GPS state instead.
                        startActivityForResult(locationSettingsIntent, REQUEST_LOCATION_ENABLE);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        StartUpActivity.this.finish();
                    }
                });
                builder.create().show();
            } else {
                startApplication();
            }
        } else {
            startApplication();
        }
    }

    /**
     * Passes this activity as both context and observer, so the flow continues in onLoaderFinish.
     */
    private void startApplication() {
        // start the loading routine now that the permissions have been confirmed
        ValveListLoader.loadValveList(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION_ENABLE) {
            if (checkIfLocationIsOn()) {
                startApplication();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_ALL) {
            boolean allGranted = true;
            for (int result : grantResults) {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any negative entry means
                // a refusal and the app closes; an empty grantResults array counts as all granted.
                if (result < 0) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                initializeLocation();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onLoaderFinish(SerializablePair<String, ArrayList<Valve>> listAndGroupPair) {
        MainApplication application = (MainApplication) getApplicationContext();
        String listVersion = listAndGroupPair.getFirst();
        ArrayList<Valve> valveGroup = listAndGroupPair.getSecond();
        application.setValveListVersion(listVersion);
        application.getValveManager(this).setValveListAndGroup(this, valveGroup);
        // A null or empty version, or a null or empty valve list, marks the list as not good, but
        // the title screen still opens.
        if ((listVersion == null || listVersion.equals("")) || (valveGroup == null || valveGroup.isEmpty())) {
            application.setIsValveListGood(false);
        }
        Intent intent = new Intent(this, TitleScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the title screen does
        // not rerun the checks.
        finish();
    }

    private boolean isDeviceInList(String make, String model) {
        // Constant false, so the asset list is consulted; setting it true would approve every
        // phone.
        if (ALLOW_ALL_DEVICES) {
            return true;
        }
        ArrayList<HandHeld> handHeldList = new ArrayList<>();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            inputStream = getAssets().open(HANDHELD_LIST_FILE_NAME);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            // the first line is a header
            String line = reader.readLine();
            // The header was consumed by the readLine above, so this loop starts at the second
            // line.
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("//")) {
                    // Each kept line is split on commas; a line such as make,model gives the make
                    // and the model, and any further columns are ignored.
                    String[] splitLine = line.split(",");
                    String handHeldMake = splitLine[0];
                    String handHeldModel = splitLine[1];
                    handHeldList.add(new HandHeld(handHeldMake, handHeldModel));
                }
            }

        } catch (IOException e) {
            // After a read error, only entries read before it remain, so the phone is approved
            // only if one of those matched.
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so one failing close does not skip the others.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean allowedInList = false;
        // Scans the whole list; any single exact match approves the phone.
        for (HandHeld handHeld : handHeldList) {
            if (make.equals(handHeld.getMake()) && model.equals(handHeld.getModel())) {
                allowedInList = true;
            }
        }

        return allowedInList;
    }

    /**
     * Button of the not-approved dialog: dismissing it also finishes the screen, so an unlisted
     * phone cannot continue.
     */
    private class NotApprovedDialogPositiveButton implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            StartUpActivity.this.finish();
        }
    }

}
