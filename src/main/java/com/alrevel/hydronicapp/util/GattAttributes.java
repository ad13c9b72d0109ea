/*
 * Holds the UUID strings of the services and characteristics this app uses, grouped by the
 * prefixes MEAS and PHOENIX, plus a private map from most of those UUIDs to display names. The map
 * is filled once in the static initializer and only read afterward. lookup reads it to return a
 * name or the caller's default, and lookUpSensorType reads it to return the first word of a name.
 * The four list methods build fresh lists of UUIDs per prefix, so callers can iterate or edit them
 * without touching shared state.
 */
package com.alrevel.hydronicapp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class consists exclusively of static methods that operate on or return
 * information about unique codes contained in Gatt Server Messages.
 */
public class GattAttributes {

    /**
     * Keys are the lowercase UUID strings declared below, and matching is exact, so a key that
     * differs only in letter case finds no name. The map is written only in the static block, and
     * class initialization finishes before any static method runs, so readers on any thread see
     * the full map.
     */
    private static HashMap<String, String> attributes = new HashMap<>();

    // Services
    public static final String MEAS_BATTERY_BLUETOOTH_SERVICE = "f000180f-0451-4000-b000-000000000000";
    public static final String MEAS_PRESSURE_TEMP_MEASUREMENT_SERVICE = "f000ab30-0451-4000-b000-000000000000";
    public static final String PHOENIX_DEVICE_INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String PHOENIX_GENERIC_ACCESS_PROFILE_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String PHOENIX_SETTINGS_SERVICE = "a76420a4-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_DIAGNOSTICS_SERVICE = "a764ab30-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_HIGH_SPEED_MEASUREMENT_SERVICE = "a7648b30-b986-4693-bc60-3028002646f2";

    // Characteristics
    public static final String MEAS_PRESSURE_TEMP_DATA = "f000ab31-0451-4000-b000-000000000000";
    public static final String MEAS_PRESSURE_TEMP_DATA_RATE = "f000ab32-0451-4000-b000-000000000000";
    public static final String MEAS_STATUS_DATA = "f000ab3f-0451-4000-b000-000000000000";
    public static final String MEAS_BATTERY_DATA = "f0002a19-0451-4000-b000-000000000000";
    public static final String MEAS_DEFAULT_NAME = "f000fa02-0451-4000-b000-000000000000";
    public static final String MEAS_NAME_CHANGE = "f000fa01-0451-4000-b000-000000000000";
    public static final String MEAS_NAME_SERVICE = "f000fa00-0451-4000-b000-000000000000";

    public static final String PHOENIX_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String PHOENIX_APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";
    public static final String PHOENIX_MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String PHOENIX_MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String PHOENIX_FIRMWARE_REV = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String PHOENIX_CAL_PRESS_OFFSET = "a7641f74-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_CAL_MAX_PRESS = "a764136d-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_CAL_PERIOD = "a7643787-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_CAL_TEMPERATURE = "a7643786-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_CAL_DATE = "a764f40e-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_NEW_PRESSURE = "a7642b31-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_OLD_PRESSURE = "a764ab31-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_TEMPERATURE = "a764ab32-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_STATUS = "a764ab3f-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_HIGH_SPEED_PRESSURE = "a7641b31-b986-4693-bc60-3028002646f2";
    public static final String PHOENIX_BATTERY = "a7642a19-b986-4693-bc60-3028002646f2";

    /**
     * Not put in attributes or any list below, so lookup returns the caller's default for it and
     * lookUpSensorType returns an empty string.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        // services.
        attributes.put(MEAS_PRESSURE_TEMP_MEASUREMENT_SERVICE, "MEAS Pressure And Temperature Service");
        attributes.put(MEAS_BATTERY_BLUETOOTH_SERVICE, "MEAS Battery Service");
        attributes.put(PHOENIX_GENERIC_ACCESS_PROFILE_SERVICE, "PHOENIX Generic Access Profile Service");
        attributes.put(PHOENIX_DEVICE_INFO_SERVICE, "PHOENIX Device Info Service");
        attributes.put(PHOENIX_SETTINGS_SERVICE, "PHOENIX Settings Service");
        attributes.put(PHOENIX_DIAGNOSTICS_SERVICE, "PHOENIX Measurement Service");
        attributes.put(PHOENIX_HIGH_SPEED_MEASUREMENT_SERVICE, "PHOENIX High Speed Measurement Service");
        // characteristics.
        attributes.put(MEAS_PRESSURE_TEMP_DATA, "MEAS Data");
        attributes.put(MEAS_PRESSURE_TEMP_DATA_RATE, "MEAS Data Rate");
        attributes.put(MEAS_STATUS_DATA, "MEAS Status");
        attributes.put(MEAS_BATTERY_DATA, "MEAS Battery Info");
        // Every name starts with MEAS or PHOENIX followed by a space; lookUpSensorType relies on
        // that space to cut a name down to its prefix.
        attributes.put(PHOENIX_DEVICE_NAME, "PHOENIX Device Name");
        attributes.put(PHOENIX_APPEARANCE, "PHOENIX Appearance");
        attributes.put(PHOENIX_MANUFACTURER_NAME, "PHOENIX Manufacturer Name");
        attributes.put(PHOENIX_MODEL_NUMBER, "PHOENIX Model Name");
        attributes.put(PHOENIX_FIRMWARE_REV, "PHOENIX Firmware Rev");
        attributes.put(PHOENIX_CAL_PRESS_OFFSET, "PHOENIX Cal Low Value");
        attributes.put(PHOENIX_CAL_MAX_PRESS, "PHOENIX Cal Max Press");
        attributes.put(PHOENIX_CAL_PERIOD, "PHOENIX Cal Period");
        attributes.put(PHOENIX_CAL_TEMPERATURE, "PHOENIX Cal Temperature");
        attributes.put(PHOENIX_CAL_DATE, "PHOENIX Cal Date");
        attributes.put(PHOENIX_NEW_PRESSURE, "PHOENIX New Pressure");
        attributes.put(PHOENIX_OLD_PRESSURE, "PHOENIX Old Pressure");
        attributes.put(PHOENIX_TEMPERATURE, "PHOENIX Temperature");
        attributes.put(PHOENIX_STATUS, "PHOENIX Status");
        attributes.put(PHOENIX_HIGH_SPEED_PRESSURE, "PHOENIX High Spesd Press");
    }

    /**
     * Returns a new list on each call, in the order added here: the pressure and temperature
     * service first, then battery.
     */
    public static List<String> getMEASServices() {
        List<String> tempList = new ArrayList<>();
        tempList.add(MEAS_PRESSURE_TEMP_MEASUREMENT_SERVICE);
        tempList.add(MEAS_BATTERY_BLUETOOTH_SERVICE);
        return tempList;
    }

    /**
     * A new list of five PHOENIX service UUIDs per call; callers iterate them in the order added
     * here.
     */
    public static List<String> getPHOENIXServices() {
        List<String> tempList = new ArrayList<>();
        tempList.add(PHOENIX_GENERIC_ACCESS_PROFILE_SERVICE);
        tempList.add(PHOENIX_DEVICE_INFO_SERVICE);
        tempList.add(PHOENIX_SETTINGS_SERVICE);
        tempList.add(PHOENIX_DIAGNOSTICS_SERVICE);
        tempList.add(PHOENIX_HIGH_SPEED_MEASUREMENT_SERVICE);
        return tempList;
    }

    /**
     * MEAS_NAME_CHANGE and MEAS_DEFAULT_NAME are listed but have no entry in attributes, so lookup
     * returns the default for them and lookUpSensorType returns an empty string.
     */
    public static List<String> getMEASCharacteristics() {
        List<String> tempList = new ArrayList<>();
        tempList.add(MEAS_PRESSURE_TEMP_DATA);
        tempList.add(MEAS_PRESSURE_TEMP_DATA_RATE);
        tempList.add(MEAS_STATUS_DATA);
        tempList.add(MEAS_BATTERY_DATA);
        tempList.add(MEAS_NAME_CHANGE);
        tempList.add(MEAS_DEFAULT_NAME);
        return tempList;
    }

    /**
     * All fifteen entries have a name in attributes, so lookUpSensorType yields PHOENIX for each
     * one.
     */
    public static List<String> getPhoenixCharacteristics() {
        List<String> tempList = new ArrayList<>();
        tempList.add(PHOENIX_DEVICE_NAME);
        tempList.add(PHOENIX_APPEARANCE);
        tempList.add(PHOENIX_MANUFACTURER_NAME);
        tempList.add(PHOENIX_MODEL_NUMBER);
        tempList.add(PHOENIX_FIRMWARE_REV);
        tempList.add(PHOENIX_CAL_PRESS_OFFSET);
        tempList.add(PHOENIX_CAL_MAX_PRESS);
        tempList.add(PHOENIX_CAL_PERIOD);
        tempList.add(PHOENIX_CAL_TEMPERATURE);
        tempList.add(PHOENIX_CAL_DATE);
        tempList.add(PHOENIX_NEW_PRESSURE);
        tempList.add(PHOENIX_OLD_PRESSURE);
        tempList.add(PHOENIX_TEMPERATURE);
        tempList.add(PHOENIX_STATUS);
        tempList.add(PHOENIX_HIGH_SPEED_PRESSURE);
        return tempList;
    }

    /**
     * This method tests if the input String, gattType is a key in attributes, then returns the match, otherwise the given default.
     *
     * @param gattType is the input data received from the Bluetooth LE connection
     * @param unknown  default string used if none are found
     * @return the mapped type otherwise unknown
     * @see #attributes
     */
    public static String lookup(String gattType, String unknown) {
        // HashMap accepts a null key in get, so a null gattType yields the default rather than an
        // exception; an unregistered UUID such as CLIENT_CHARACTERISTIC_CONFIG does the same.
        String name = attributes.get(gattType);
        return name == null ? unknown : name;
    }

    /**
     * Scans every entry for an exact key match instead of hashing, so the cost grows with the
     * map's size. Keys are unique, so at most one entry matches, and the map's iteration order
     * does not change the result. Returns an empty string when nothing matches. A null input
     * throws NullPointerException at input.equals, unlike lookup.
     */
    public static String lookUpSensorType(String input) {
        String tempType = "";
        for (Map.Entry<String, String> entries : attributes.entrySet()) {
            String key = entries.getKey();
            String value = entries.getValue();
            if (input.equals(key)) {
                // Removes the first whitespace character and everything after it, keeping the
                // first word: for PHOENIX_NEW_PRESSURE, "PHOENIX New Pressure" becomes "PHOENIX",
                // and "MEAS Data" becomes "MEAS". A name with no whitespace comes back whole.
                tempType = value.replaceAll("\\s(.*)", "");
                break;
            }
        }

        return tempType;
    }
}
