package com.alrevel.hydronicapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alrevel.hydronicapp.util.Logger;
import com.alrevel.hydronicapp.util.PreferenceManager;
import com.alrevel.hydronicapp.util.Sensor;
import com.alrevel.hydronicapp.util.SerializablePair;
import com.alrevel.hydronicapp.util.UnitManager;
import com.alrevel.hydronicapp.util.ValveManager;

import java.util.ArrayList;

/**
 * Process-wide state: the selected sensors, the sensor pairs, the valve manager and the data-rate
 * and damping settings. Activities reach it through getInstance() or getApplicationContext().
 */
public class MainApplication extends Application {

    private Logger mLogger;

    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mSharedPrefEditor;
    private ArrayList<Sensor> mSelectedSensors;

    private ArrayList<SerializablePair<Sensor, Sensor>> mSelectedSensorPairs;

    private UnitManager mUnitManager;
    private ValveManager mValveManager;
    private String mValveListVersion;

    public static MainApplication mInstance;

    public static final String SELECTED_SENSOR_PAIRS_FILENAME = "SelectedSensorPairs";
    public static final String SELECTED_SENSOR_LIST_FILE_NAME = "SelectedSensors";
    public static final Integer DATA_RATE_DEFAULT = 5000;

    private final Object lock = new Object();

    private int mDataRate = DATA_RATE_DEFAULT;
    private int mDamping = 1;
    private boolean mIsValveListGood = true;
    private boolean mShouldResetDataRate = false;

    public final static String HYDRONIC_SHARED_PREF = "Hydronic Shared Pref";
    public final static String DATA_RATE_KEY = "Data Rate Key";
    public final static String DAMPING_KEY = "PressureKey";
    public static final String VALVE_MANAGER = "ValveManager";

    public static final boolean SHOULD_RENAME_TE_SENSORS = true;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(){
        super.onCreate();
        mSelectedSensors = new ArrayList<>();
        this.mUnitManager = new UnitManager(this);

        // One editor is created here and reused by every setter. Each put is followed by commit(),
        // which writes synchronously, so a value is stored before the setter returns.
        mSharedPref = this.getSharedPreferences(HYDRONIC_SHARED_PREF, Context.MODE_PRIVATE);
        mSharedPrefEditor = mSharedPref.edit();

        // Assigned last in onCreate, so getInstance() returns null until the application has been
        // created.
        MainApplication.mInstance = this;
    }

    /**
     * Adds one sensor and persists the whole list. The list is written even when sensor is null,
     * so the stored copy then just matches memory.
     */
    public void addSelectedSensor(Context context, Sensor sensor){
        if(sensor != null){
            synchronized (lock){
                this.mSelectedSensors.add(sensor);
            }
        }
        PreferenceManager.writePreferences(context, this.mSelectedSensors, SELECTED_SENSOR_LIST_FILE_NAME);
    }

    /**
     * Returns an ArrayList of the selected Sensors.
     *
     * @return An ArrayList of the selected Sensor objects.
     */
    public ArrayList<Sensor> getSelectedSensors() {
        // Returns the live list, not a copy. Callers see later changes made by the setters.
        return this.mSelectedSensors;
    }

    /**
     * Returns an instance of the MainApplication object.
     *
     * @return An instance of MainApplication
     */
    public static MainApplication getInstance(){
        return mInstance;
    }

    /**
     * Sets the selected sensors list to the given ArrayList of Sensors.
     *
     * @param selectedSensors An ArrayList of Sensors that should be set to
     *                        be selected.
     */
    public void setSelectedSensors(ArrayList<Sensor> selectedSensors) {
        // Copy first: if the caller passes this same list, clear() below would otherwise empty the
        // source before addAll. A null argument throws here. An empty argument leaves the
        // selection empty.
        final ArrayList<Sensor> sensors = new ArrayList<>(selectedSensors);
        if(!sensors.isEmpty()){
            synchronized (lock){
                this.mSelectedSensors.clear();
                this.mSelectedSensors.addAll(sensors);
            }
        } else if(sensors.isEmpty()) {
            synchronized (lock){
                this.mSelectedSensors.clear();
            }
        }
    }

    /**
     * Keeps only the given sensors that are already selected, in the order of the argument,
     * matched by Sensor.equals. The result replaces the selection and is persisted.
     */
    public void updateSelectedSensorsData(Context context, final ArrayList<Sensor> sensors){
        ArrayList<Sensor> newSelectedSensorList = new ArrayList<>();
        for(Sensor s : sensors){
            if(this.mSelectedSensors.contains(s)){
                newSelectedSensorList.add(s);
            }
        }
        this.updateSelectedSensors(context, newSelectedSensorList);
    }

    /**
     * Updates memory first, then writes the same list to storage so both stay in step.
     */
    public void updateSelectedSensors(Context context, final ArrayList<Sensor> selectedSensors){
        this.setSelectedSensors(selectedSensors);
        PreferenceManager.writePreferences(context, selectedSensors, SELECTED_SENSOR_LIST_FILE_NAME);
    }

    /**
     * Returns the ValveManager assigned to this application.
     *
     * @return The ValveManager assigned with this application.
     */
    public ValveManager getValveManager(Context context){
        // Loaded lazily: the cached instance, else the stored one, else a new one. A new one is
        // persisted at once so the next launch reads it back.
        if(mValveManager == null){
            mValveManager = (ValveManager)PreferenceManager.readPreferences(context, VALVE_MANAGER);
        }
        if(mValveManager == null){
            mValveManager = new ValveManager();
            PreferenceManager.writePreferences(context, mValveManager, VALVE_MANAGER);
        }

        return mValveManager;
    }

    /**
     * Returns the data rate.
     *
     * @return The data rate.
     */
    public int getDataRate() {
        // Re-read from preferences on every call, so a value set before a restart is returned.
        // Falls back to 5000 when none is stored.
        this.mDataRate = this.mSharedPref.getInt(DATA_RATE_KEY, DATA_RATE_DEFAULT);
        return mDataRate;
    }

    /**
     * Sets the data rate with a given data rate.
     *
     * @param dataRate The rate at which the Sensors transmit data.
     */
    public void setDataRate(int dataRate) {
        this.mDataRate = dataRate;
        this.mSharedPrefEditor.putInt(DATA_RATE_KEY, dataRate).commit();
        // Raised on every set and left raised until setShouldResetDataRate(false) is called.
        this.mShouldResetDataRate = true;
    }

    /**
     * Returns the unit manager for this application.
     *
     * @return The unit manager for this application.
     */
    public UnitManager getUnitManager() {
        return this.mUnitManager;
    }

    /**
     * Returns the version of the valve list.
     *
     * @return The version of the valve list.
     */
    public String getValveListVersion() {
        return this.mValveListVersion;
    }

    /**
     * Sets the version of the valve list.
     *
     * @param valveListVersion The version of the valve list.
     */
    public void setValveListVersion(String valveListVersion) {
        // An empty string is ignored and the previous version kept. A null argument throws.
        if(!valveListVersion.equals(""))
            this.mValveListVersion = valveListVersion;
    }

    /**
     * Returns if the valve list is good or not.
     *
     * @return Whether the valve list is valid or not.
     */
    public boolean getIsValveListGood() {
        return this.mIsValveListGood;
    }

    /**
     * Sets whether the valve list is valid or not.
     *
     * @param isValveListGood Whether the valve list is valid or not.
     */
    public void setIsValveListGood(boolean isValveListGood) {
        this.mIsValveListGood = isValveListGood;
    }

    public ArrayList<SerializablePair<Sensor, Sensor>> getSelectedSensorPairs(Context context){
        // Reloads from storage whenever the cache is null or empty, so an empty in-memory list
        // never hides a stored one.
        if((this.mSelectedSensorPairs == null) || (this.mSelectedSensorPairs.isEmpty())){
            this.mSelectedSensorPairs =
                    (ArrayList<SerializablePair<Sensor, Sensor>>) PreferenceManager.readPreferences(context, SELECTED_SENSOR_PAIRS_FILENAME);
        }
        return this.mSelectedSensorPairs;
    }

    /**
     * Sets the sensor pairs stored with the application.
     *
     * @param selectedSensorPairs An ArrayList of selected Sensors in pairs.
     */
    public void setSelectedSensorPairs(Context context, ArrayList<SerializablePair<Sensor, Sensor>> selectedSensorPairs ){
        // Null or empty input is ignored. The previous pairs stay both in memory and in storage.
        if((selectedSensorPairs != null) && (!selectedSensorPairs.isEmpty())){
            this.mSelectedSensorPairs = selectedSensorPairs;
            PreferenceManager.writePreferences(context, selectedSensorPairs, SELECTED_SENSOR_PAIRS_FILENAME);
        }
    }

    /**
     * A Helper function to display a generic message dialog
     * @param c context of the dialog
     * @param title Title text for the dialog
     * @param msg Message to display in the dialog
     */
    public void showMessageDialog(Context c, String title, String msg) {
        AlertDialog.Builder d = new AlertDialog.Builder(c);
        d.setTitle(title);
        d.setMessage(msg);
        d.create().show();
    }

    /**
     * Whether the application should reset the data rate or not.
     *
     * @return Whether the data rate should be reset or not.
     */
    public boolean getShouldResetDataRate(){
        return this.mShouldResetDataRate;
    }

    /**
     * Sets the boolean value to say that the data rate should be reset.
     *
     * @param shouldResetDataRate The value to set the field.
     */
    public void setShouldResetDataRate(boolean shouldResetDataRate){
        this.mShouldResetDataRate = shouldResetDataRate;
    }

    public int getDamping(){
        // Falls back to 1 when no damping value is stored.
        this.mDamping = this.mSharedPref.getInt(DAMPING_KEY, 1);
        return this.mDamping;
    }

    public void setDamping(int damping){
        this.mDamping = damping;
        this.mSharedPrefEditor.putInt(DAMPING_KEY, this.mDamping).commit();
    }


}
