package com.alrevel.hydronicapp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Handles everything related to units in the UI.  Everything dealing with unit operations and logic is handled in here.
 */
public class UnitManager {

    /* All unit measurement types are listed below as keys/labels which are unique (strings). */
    public static final String DISTANCE_KEY = "Distance";
    /**
     * These strings are the SharedPreferences keys for the stored units, so renaming one drops the
     * unit saved under it.
     */
    public static final String VOLUME_FLOW_KEY = "Volume Flow";
    public static final String PRESSURE_KEY = "Pressure";
    public static final String DIFF_PRESSURE_KEY = "Diff Pressure";
    /**
     * Name of the preferences file. Changing it starts every unit back at its default.
     */
    public static final String PREFERENCES_KEY = "UnitSharedPreferences";

    /* These are the default units.  UHHUnit objects for these
    can be remapped using UHHUnits.lookup(DEFAULT_<insert name here>) */
    public static final String DEFAULT_DISTANCE = "in";
    /**
     * Each default must be a string UHHUnits.lookup accepts. It is the fallback when nothing is
     * stored and the base unit the conversion methods convert to and from.
     */
    public static final String DEFAULT_VOLUME_FLOW = "gpm";
    public static final String DEFAULT_PRESSURE = "PSI";
    /**
     * The differential pressure conversions look up DEFAULT_PRESSURE, not this constant, so both
     * must name the same unit.
     */
    public static final String DEFAULT_DIFF_PRESSURE = "PSI";

    /* A list of the options for each measurement type, in display order. */
    public static final List<UHHUnits> DISTANCE_UNITS = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.INCHES, UHHUnits.FEET, UHHUnits.MILLIMETERS, UHHUnits.CENTIMETERS, UHHUnits.METERS)
    );
    public static final List<UHHUnits> VOLUME_FLOW_UNITS = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.GALLONS_PER_MINUTE, UHHUnits.CUBIC_METERS_PER_SECOND, UHHUnits.CUBIC_METERS_PER_MINUTE, UHHUnits.LITERS_PER_MINUTE, UHHUnits.LITERS_PER_SECOND, UHHUnits.LITERS_PER_HOUR)
    );
    public static final List<UHHUnits> PRESSURE_UNITS = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH, UHHUnits.FEET_OF_WATER, UHHUnits.INCHES_OF_WATER, UHHUnits.PASCALS, UHHUnits.KILOPASCALS,
                    UHHUnits.HECTOPASCAL, UHHUnits.CENTIMETERS_OF_WATER, UHHUnits.MILLIMETERS_OF_WATER)
    );
    /**
     * Order here is the display order, which puts feet of water first, unlike PRESSURE_UNITS.
     */
    public static final List<UHHUnits> DIFF_PRESSURE_UNITS = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.FEET_OF_WATER, UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH,
                                UHHUnits.INCHES_OF_WATER, UHHUnits.PASCALS, UHHUnits.KILOPASCALS,
                                UHHUnits.HECTOPASCAL, UHHUnits.CENTIMETERS_OF_WATER, UHHUnits.MILLIMETERS_OF_WATER)
    );

    /*
    This Java enum declaration keeps track of the following across the application:
    Decimal Places (Precision), Double Format String (The format String representing the option), and a handy reference to the corresponding UHHUnits option.
    These may be used elsewhere in the application.
    */
    public enum Precision
    {
        /* DISTANCE */
        IN 	( 2, "%.2f", 	UHHUnits.INCHES),
        FT 	( 2, "%.2f", 	UHHUnits.FEET),
        CM 	( 2, "%.2f", 	UHHUnits.CENTIMETERS),
        MM 	( 2, "%.2f", 	UHHUnits.MILLIMETERS),
        M 	( 2, "%.2f", 	UHHUnits.METERS),

        /* VOLUME FLOW */
        GPM 	( 2, "%.2f", 	UHHUnits.GALLONS_PER_MINUTE),
        CFM 	( 0, "%.0f", 	UHHUnits.CUBIC_FEET_PER_MINUTE),
        M3H 	( 0, "%.0f", 	UHHUnits.CUBIC_METERS_PER_HOUR),
        M3S 	( 4, "%.4f", 	UHHUnits.CUBIC_METERS_PER_SECOND),
        M3M 	( 4, "%.4f", 	UHHUnits.CUBIC_METERS_PER_MINUTE),
        LPM 	( 2, "%.2f", 	UHHUnits.LITERS_PER_MINUTE),
        LPS 	( 2, "%.2f", 	UHHUnits.LITERS_PER_SECOND),
        LPH 	( 2, "%.2f", 	UHHUnits.LITERS_PER_HOUR),

        /* TEMPERATURE */
        C		( 1, "%.1f", 	UHHUnits.DEGREES_CELSIUS),
        F 		( 1, "%.1f", 	UHHUnits.DEGREES_FAHRENHEIT),
        K 		( 1, "%.1f", 	UHHUnits.DEGREES_KELVIN),

        /* PRESSURE */
        INWC 	( 2, "%.2f", 	UHHUnits.INCHES_OF_WATER),
        FTWC 	( 2, "%.2f", 	UHHUnits.FEET_OF_WATER),
        INHG 	( 2, "%.2f", 	UHHUnits.INCHES_OF_MERCURY),
        PSI 	( 2, "%.2f", 	UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH),
        OZSI	( 1, "%.1f", 	UHHUnits.OUNCES_PER_SQUARE_INCH),
        CMWC 	( 1, "%.1f", 	UHHUnits.CENTIMETERS_OF_WATER),
        MMWC 	( 0, "%.0f", 	UHHUnits.MILLIMETERS_OF_WATER),
        KPA 	( 0, "%.0f", 	UHHUnits.KILOPASCALS),
        HPA 	( 0, "%.0f", 	UHHUnits.HECTOPASCAL),
        PA 		( 1, "%.1f", 	UHHUnits.PASCALS),
        MBAR	( 1, "%.1f",	UHHUnits.MILLIBARS),

        /* TRANSDUCER */
        LBCF 	( 6, "%.6f", 	UHHUnits.POUNDS_MASS_PER_CUBIC_FOOT),
        KGCM 	( 6, "%.6f", 	UHHUnits.KILOGRAMS_PER_CUBIC_METER),

        /* AIR VELOCITY */
        FPM 	( 2, "%.2f", 	UHHUnits.FEET_PER_MINUTE),
        FPS 	( 0, "%.0f",	UHHUnits.FEET_PER_SECOND),
        MPS 	( 0, "%.0f", 	UHHUnits.METERS_PER_SECOND),
        MPH 	( 2, "%.2f", 	UHHUnits.METERS_PER_HOUR);

        /* Instance variables.
        The precision is how many decimal places the number has,
        the format string is how you have to represent this in Android (format string),
        and the UHHUnit is a handy reference to the UHHUnit object.
        */
        private int mPrecisionNumber;
        /**
         * The format string must match the decimal count, e.g. 2 with "%.2f". formatReading builds
         * its own format from the count only.
         */
        private String mPrecisionFormatString;
        private UHHUnits mUhhUnit;

        /* Constructor of the class. */
        Precision(int precisionNumber, String precisionFormatString, UHHUnits UHHUnit)
        {
            mPrecisionNumber = precisionNumber;
            mPrecisionFormatString = precisionFormatString;
            mUhhUnit = UHHUnit;
        }

        /* This is how you retrieve the precision number. */
        public int getPrecisionNumber()
        {
            return mPrecisionNumber;
        }

        /* This is how you retrieve the format string. */
        public String getPrecisionFormatString()
        {
            return mPrecisionFormatString;
        }

        /* This is how you retrieve the corresponding UHHUnit. */
        public UHHUnits getUHHUnit()
        {
            return mUhhUnit;
        }

        /* Returns the format String. */
        @Override
        public String toString()
        {
            // Returns the format string rather than the constant name, so string concatenation of
            // IN gives "%.2f".
            return mPrecisionFormatString;
        }
    }


    /*
     * ------------------------------------------------------------------------------------------------- *
     *                                           Class Fields
     * ------------------------------------------------------------------------------------------------- *
     */

    /*----------------------- */
    /*   Units                */
    /*----------------------- */

    /* Locale taken from the device configuration */
    private static Locale mLocale;

    /* Shared preferences holding the selected units */
    SharedPreferences mSharedPreferences;
    SharedPreferences.Editor mSharedPreferencesEditor;

    /* Stores the preference units.
    *  They are saved under DISTANCE_KEY, VOLUME_FLOW_KEY, PRESSURE_KEY, DIFF_PRESSURE_KEY found toward the top of the file.*/
    private UHHUnits mCurrentDistanceUnit;
    private UHHUnits mCurrentVolumeFlowUnit;
    private UHHUnits mCurrentPressureUnit;
    private UHHUnits mCurrentDiffPressureUnit;

    /* Decimal format; not used within this class. */
    public DecimalFormat mDecimalFormat;

    private Context mContext;
    private boolean mIsEnglish = true;

    /**
     * One editor is created here and reused for the object's lifetime. Its changes are written by
     * apply in savePreferences.
     */
    @SuppressLint("CommitPrefEdits")
    public UnitManager(Context context)
    {
        mContext = context;

        //Shared Preferences
        mSharedPreferences = mContext.getApplicationContext()
                .getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Every save goes through this single editor.
        mSharedPreferencesEditor = mSharedPreferences.edit();

        //Set Region
        Configuration config = mContext.getResources().getConfiguration();

        // getLocales exists only from API 24. Older releases read the locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // mLocale is static, so each new UnitManager resets the locale that getCurrentLocale
            // returns for all instances.
            mLocale = config.getLocales().get(0);
        }
        else{
            mLocale = config.locale;
        }

        // Must run after mSharedPreferences is assigned, since loading reads from it.
        initialize();
    }

    /**
     * Rounds a reading to a fixed number of decimals. For example, 3.14159 at precision 2 gives
     * "3.14". The decimal point is '.' in every device locale, because the conversion methods
     * read the result back with Double.valueOf.
     */
    private static String formatStringReading(float f, int precision)
    {
        // Precision 0 gives "%.0f", which prints no decimal point: 2.6 becomes "3".
        String format = "%." + precision + "f";

        return String.format(Locale.US, format, f);
    }

    /* Loads the current units from the shared preferences. */
    public void initialize()
    {
        // A missing key falls back to the default unit string for that type.
        mCurrentDistanceUnit = getUnitFromPreferences(DISTANCE_KEY,DEFAULT_DISTANCE); //get current unit for Distance
        mCurrentVolumeFlowUnit = getUnitFromPreferences(VOLUME_FLOW_KEY, DEFAULT_VOLUME_FLOW); //get current unit for Volume Flow
        mCurrentPressureUnit = getUnitFromPreferences(PRESSURE_KEY,DEFAULT_PRESSURE); //get current unit for Pressure
        mCurrentDiffPressureUnit = getUnitFromPreferences(DIFF_PRESSURE_KEY,DEFAULT_DIFF_PRESSURE); //get current unit for Diff_Pressure
    }

    /**
     * Rewrites all four unit keys together. Values are read back through UHHUnits.lookup, so each
     * unit's toString must be a string lookup accepts.
     */
    public void savePreferences()
    {
        //Save Preference Units
        mSharedPreferencesEditor.clear();

        mSharedPreferencesEditor.putString(UnitManager.DISTANCE_KEY, mCurrentDistanceUnit.toString());
        mSharedPreferencesEditor.putString(UnitManager.VOLUME_FLOW_KEY, mCurrentVolumeFlowUnit.toString());
        mSharedPreferencesEditor.putString(UnitManager.PRESSURE_KEY, mCurrentPressureUnit.toString());
        mSharedPreferencesEditor.putString(UnitManager.DIFF_PRESSURE_KEY, mCurrentDiffPressureUnit.toString());

        // apply updates the in-memory preferences at once and writes to disk in the background.
        mSharedPreferencesEditor.apply();
    }

    /*
     * Formats float readings into appropriate String, given the unit type.
     * @param reading - The reading to format
     * @param uhhUnit - The unit of the reading
     * @return - The formatted String to appropriate precision (0 decimals for unlisted units)
     */
    public String formatReading(float reading, UHHUnits uhhUnit)
    {
        // Any unit not listed below keeps 0 decimals, including cubic feet per minute and all
        // temperatures. uhhUnit must not be null, because switching on a null enum throws
        // NullPointerException.
        int precision = 0;

        switch(uhhUnit){
            //Distance
            case INCHES:precision = Precision.IN.getPrecisionNumber();break;
            case FEET:precision = Precision.FT.getPrecisionNumber(); break;
            case MILLIMETERS:precision = Precision.MM.getPrecisionNumber(); break;
            case CENTIMETERS:precision = Precision.CM.getPrecisionNumber(); break;
            case METERS:precision = Precision.M.getPrecisionNumber(); break;

            //Volume Flow
            case GALLONS_PER_MINUTE: precision = Precision.GPM.getPrecisionNumber(); break;
            case CUBIC_METERS_PER_SECOND: precision = Precision.M3S.getPrecisionNumber(); break;
            case CUBIC_METERS_PER_MINUTE: precision = Precision.M3M.getPrecisionNumber(); break;
            case LITERS_PER_MINUTE: precision = Precision.LPM.getPrecisionNumber(); break;
            case LITERS_PER_SECOND: precision = Precision.LPS.getPrecisionNumber(); break;
            case LITERS_PER_HOUR: precision = Precision.LPH.getPrecisionNumber(); break;

            //Pressure
            case POUNDS_FORCE_PER_SQUARE_INCH: precision = Precision.PSI.getPrecisionNumber(); break;
            case INCHES_OF_WATER: precision = Precision.INWC.getPrecisionNumber(); break;
            case MILLIMETERS_OF_WATER: precision = Precision.MMWC.getPrecisionNumber(); break;
            case CENTIMETERS_OF_WATER: precision = Precision.CMWC.getPrecisionNumber(); break;
            case FEET_OF_WATER: precision = Precision.FTWC.getPrecisionNumber(); break;

            case HECTOPASCAL: precision = Precision.HPA.getPrecisionNumber(); break;
            case KILOPASCALS: precision = Precision.KPA.getPrecisionNumber(); break;
            case PASCALS: precision = Precision.PA.getPrecisionNumber(); break;
        }

        String formattedReadingString = formatStringReading(reading,precision);

        return formattedReadingString;
    }

    /* SETTER & GETTER METHODS FOR UNIT VARIABLES */

    public UHHUnits getCurrentDistanceUnit()
    {
        return mCurrentDistanceUnit;
    }

    public void setCurrentDistanceUnit(UHHUnits uhhDistanceUnit)
    {
        // Each setter stores the unit and saves all four units at once.
        mCurrentDistanceUnit = uhhDistanceUnit; savePreferences();
    }

    public UHHUnits getCurrentPressureUnit()
    {
        return mCurrentPressureUnit;
    }
    public void setCurrentPressureUnit(UHHUnits uhhPressureUnit)
    {
        mCurrentPressureUnit = uhhPressureUnit; savePreferences();
    }
    public UHHUnits getCurrentDiffPressureUnit()
    {
        return mCurrentDiffPressureUnit;
    }
    public void setCurrentDiffPressureUnit(UHHUnits uhhDiffPressureUnit)
    {
        // Unlike the other setters, this does not save. The new unit is persisted only when
        // savePreferences next runs.
        mCurrentDiffPressureUnit = uhhDiffPressureUnit;
    }
    public UHHUnits getCurrentVolumeFlowUnit()
    {
        return mCurrentVolumeFlowUnit;
    }
    public void setCurrentVolumeFlowUnit(UHHUnits uhhVolumeFlowUnit)
    {
        mCurrentVolumeFlowUnit = uhhVolumeFlowUnit; savePreferences();
    }

    public Locale getCurrentLocale()
    {
        return mLocale;
    }

    public SharedPreferences getSharedPreferences()
    {
        return mSharedPreferences;
    }

    /**
     * Returns the same editor savePreferences reuses, so anything put through it is applied with
     * the next save.
     */
    public SharedPreferences.Editor getSharedPreferencesEditor()
    {
        return mSharedPreferencesEditor;
    }

    /* Conversion Methods for each unit Type
        - Pressure, Diff Pressure, Distance, Volume Flow */
    public double getDefaultUnitToCurrentUnitDistanceValue(float value)
    {
        // Converts inches to the current unit, then rounds by printing and re-parsing. For
        // example, 1 in to centimeters gives 2.54.
        UHHUnits convertFromUnit = UHHUnits.lookup(DEFAULT_DISTANCE);
        float convertedFloat = UHHUnitConverter.convertLength(value,convertFromUnit,mCurrentDistanceUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                        convertedFloat,
                        mCurrentDistanceUnit)
        );

        return accurateConvertedDouble;
    }

    public double getConvertedUnitToDefaultUnitDistanceValue(float value)
    {
        // Rounds to the default unit's precision. For example, 10 cm gives 3.937 in, returned as
        // 3.94.
        UHHUnits convertToUnit = UHHUnits.lookup(DEFAULT_DISTANCE);
        float convertedFloat = UHHUnitConverter.convertLength(value,mCurrentDistanceUnit,convertToUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                    convertedFloat,
                    convertToUnit)
        );

        return accurateConvertedDouble;
    }

    /*
       PRESSURE CONVERSIONS
    */

    public double getDefaultUnitToCurrentUnitPressureValue(float value)
    {
        // Converts PSI to the current pressure unit. For example, 1 PSI in kilopascals is about
        // 6.89, and 0 decimals makes it 7.0.
        UHHUnits convertFromUnit = UHHUnits.lookup(DEFAULT_PRESSURE);
        float convertedFloat = UHHUnitConverter.convertPressure(value,convertFromUnit,mCurrentPressureUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                        convertedFloat,
                        mCurrentPressureUnit)
        );

        return accurateConvertedDouble;
    }

    public double getConvertedUnitToDefaultUnitPressureValue(float value)
    {
        UHHUnits convertToUnit = UHHUnits.lookup(DEFAULT_PRESSURE);
        float convertedFloat = UHHUnitConverter.convertPressure(value,mCurrentPressureUnit,convertToUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                        convertedFloat,
                        convertToUnit)
        );

        return accurateConvertedDouble;
    }

    /*
      DIFFERENTIAL PRESSURE CONVERSIONS
      */

    public double getDefaultUnitToCurrentUnitDiffPressureValue(float value)
    {
        // Starts from DEFAULT_PRESSURE, as the differential pressure base.
        UHHUnits convertFromUnit = UHHUnits.lookup(DEFAULT_PRESSURE);
        float convertedFloat = UHHUnitConverter.convertPressure(value,convertFromUnit,mCurrentDiffPressureUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                        convertedFloat,
                        mCurrentDiffPressureUnit)
        );

        return accurateConvertedDouble;
    }

    public double getConvertedUnitToDefaultUnitDiffPressureValue(float value)
    {
        UHHUnits convertToUnit = UHHUnits.lookup(DEFAULT_PRESSURE);
        float convertedFloat = UHHUnitConverter.convertPressure(value,mCurrentDiffPressureUnit,convertToUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                        convertedFloat,
                        convertToUnit)
        );

        return accurateConvertedDouble;
    }

    /*
      VOLUME FLOW CONVERSIONS
      */

    public double getDefaultUnitToCurrentUnitVolumeFlowValue(float value)
    {
        // Converts gallons per minute to the current unit. For example, 1 gpm to liters per minute
        // is about 3.785, returned as 3.79.
        UHHUnits convertFromUnit = UHHUnits.lookup(DEFAULT_VOLUME_FLOW);
        float convertedFloat = UHHUnitConverter.convertVolumeFlow(value,convertFromUnit,mCurrentVolumeFlowUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                        convertedFloat,
                        mCurrentVolumeFlowUnit)
        );

        return accurateConvertedDouble;
    }

    public double getConvertedUnitToDefaultUnitVolumeFlowValue(float value)
    {
        UHHUnits convertToUnit = UHHUnits.lookup(DEFAULT_VOLUME_FLOW);
        float convertedFloat = UHHUnitConverter.convertVolumeFlow(value,mCurrentVolumeFlowUnit,convertToUnit);

        double accurateConvertedDouble = Double.valueOf(
                formatReading(
                        convertedFloat,
                        convertToUnit)
        );

        return accurateConvertedDouble;
    }

    /**
     * Formats value data to the equivalent current unit
     * @param value - The value to convert
     * @param fromUnit - Pressure unit read in
     * @return - The converted value
     */
    public double getCurrentUnitFormattedPressureValue(double value, UHHUnits fromUnit)
    {
        // The value is narrowed to float before conversion, so digits beyond float precision are
        // dropped.
        float valueFloat = (float) value;
        float convertedPressureFloat = UHHUnitConverter.convertPressure(valueFloat,fromUnit,getCurrentPressureUnit());

        return Double.valueOf(formatReading(convertedPressureFloat,getCurrentPressureUnit()));
    }

    /* Returns the selected unit type that is stored in the shared preferences file. */
    public UHHUnits getUnitFromPreferences(String unitType,String defaultUnit)
    {
        // defaultUnit stands in when the key is absent. A stored string is passed to lookup
        // unchanged.
        String storedUnitString = mSharedPreferences.getString(unitType,defaultUnit);
        return UHHUnits.lookup(storedUnitString);
    }
}
