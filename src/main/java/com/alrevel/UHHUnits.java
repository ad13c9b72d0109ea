/*
 * Enumerates the measurement units the package works in, each carrying a UHHStrings display label
 * that toString returns. A unit can be resolved three ways: safeValueOf by exact constant name,
 * lookup by exact display label, and convertEngUnits by an ENGUNIT_-prefixed name that is stripped
 * and upper-cased before going through safeValueOf. The get...Units helpers return fixed subsets
 * for choosing units by quantity. UHHAirFlow and UHHPsychometrics pass these constants to
 * UHHUnitConverter to state which units a value is in.
 */
package com.alrevel;

public enum UHHUnits {

	FEET_PER_SECOND           (UHHStrings.units_fps),
	FEET_PER_MINUTE           (UHHStrings.units_fpm),
	METERS_PER_SECOND         (UHHStrings.units_meterspersec),
	KNOTS                     (UHHStrings.units_knot),
	KILOMETRES_PER_HOUR       (UHHStrings.units_kph),
	MILES_PER_HOUR            (UHHStrings.units_mph),
	METERS_PER_HOUR           (UHHStrings.units_mtph),
	
	SQUARE_FEET               (UHHStrings.units_ft2),
	SQUARE_METERS             (UHHStrings.units_m2),
	SQUARE_CENTIMETERS        (UHHStrings.units_cm2),
	SQUARE_INCHES             (UHHStrings.units_in2),
	SQUARE_MILLIMETERS        (UHHStrings.units_mm2),
	
	CUBIC_FEET_PER_MINUTE          (UHHStrings.units_cfm),
	CUBIC_METERS_PER_HOUR          (UHHStrings.units_m3h),
	CUBIC_METERS_PER_SECOND        (UHHStrings.units_m3s),
	CUBIC_METERS_PER_MINUTE        (UHHStrings.units_m3m),
	STANDARD_CUBIC_FEET_PER_MINUTE (UHHStrings.units_scfm),
	STANDARD_CUBIC_METERS_PER_HOUR (UHHStrings.units_sm3h),
	STANDARD_CUBIC_METERS_PER_SECOND(UHHStrings.units_sm3s),
	
	GALLONS_PER_DAY           (UHHStrings.units_gpd),
	GALLONS_PER_HOUR          (UHHStrings.units_gph),
	GALLONS_PER_MINUTE        (UHHStrings.units_gpm),
	LITERS_PER_HOUR           (UHHStrings.units_lph),
	LITERS_PER_MINUTE         (UHHStrings.units_lpm),
	LITERS_PER_SECOND         (UHHStrings.units_lps),
	
	DEGREES_CELSIUS           (UHHStrings.units_celsius),
	DEGREES_FAHRENHEIT        (UHHStrings.units_fahrenheit),
	DEGREES_KELVIN            (UHHStrings.units_kelvin),
	DEGREES_RANKINE           (UHHStrings.units_rankine),
	
	WETBULB_DEGREES_CELSIUS   (UHHStrings.units_wb_c),
	WETBULB_DEGREES_FAHRENHEIT(UHHStrings.units_wb_f),
	DEWPOINT_DEGREES_CELSIUS  (UHHStrings.units_dp_c),
	DEWPOINT_DEGREES_FAHRENHEIT(UHHStrings.units_dp_f),
	PERCENT_RELATIVE_HUMIDITY (UHHStrings.units_rh),
	
	INCHES_OF_WATER           (UHHStrings.units_inwc),
	FEET_OF_WATER             (UHHStrings.units_ftwc),
	POUNDS_FORCE_PER_SQUARE_INCH(UHHStrings.units_psi),
	OUNCES_PER_SQUARE_INCH   (UHHStrings.units_ozsi),
	INCHES_OF_MERCURY         (UHHStrings.units_inhg),
	CENTIMETERS_OF_WATER      (UHHStrings.units_cmwc),
	MILLIMETERS_OF_WATER      (UHHStrings.units_mmwc),
	MILLIMETERS_OF_MERCURY    (UHHStrings.units_mmhg),
	KILOPASCALS               (UHHStrings.units_kpa),
	HECTOPASCAL               (UHHStrings.units_hpa),
	PASCALS                   (UHHStrings.units_pa),
	MILLIBARS                 (UHHStrings.units_mbar),
	
	CENTIMETERS               (UHHStrings.units_cm),
	MILLIMETERS               (UHHStrings.units_mm),
	METERS                    (UHHStrings.units_meters),
	INCHES                    (UHHStrings.units_inches),
	FEET                      (UHHStrings.units_feet),
	
	POUNDS_MASS_PER_CUBIC_FOOT(UHHStrings.units_lbm_ft3),
	KILOGRAMS_PER_CUBIC_METER (UHHStrings.units_kg_m3),
	BATTERY                   (UHHStrings.engunit_battery),
	
	/**
	 * UNKNOWN and NONE share one label, so lookup on that label returns UNKNOWN, the earlier of
	 * the two in declaration order.
	 */
	UNKNOWN                   (UHHStrings.units_unknown),
	NONE                      (UHHStrings.units_unknown),
	;
	
	//constants
	//prefix of raw engineering unit names
	public static final String RAW_UNITS_PREFIX = "ENGUNIT_";
	
	UHHUnits(String s) { _value = s; }
	
	/**
	 * Returns the label rather than the constant name, so a value that must round-trip through
	 * safeValueOf needs name() instead; for example FEET_PER_MINUTE prints as FPM.
	 */
	@Override
	public String toString() { return _value; }
	
	/**
	 * Mixes linear speeds with volume-flow units such as CUBIC_FEET_PER_MINUTE. Each helper builds
	 * a new array on every call, so callers may modify the result without affecting later calls.
	 */
	public static UHHUnits[] getVelocityUnits() {
		return new UHHUnits[] {
			FEET_PER_SECOND,
			FEET_PER_MINUTE,
			METERS_PER_SECOND,
			CUBIC_FEET_PER_MINUTE,
			CUBIC_METERS_PER_HOUR,
			CUBIC_METERS_PER_SECOND,
			CUBIC_METERS_PER_MINUTE
		};
		
	}
	
	public static UHHUnits[] getTemperatureUnits() {
		return new UHHUnits[] {
			DEGREES_CELSIUS,
			DEGREES_FAHRENHEIT
		};
	}
	
	/**
	 * Lists only wet-bulb and dew-point units; PERCENT_RELATIVE_HUMIDITY is not among them.
	 */
	public static UHHUnits[] getHumidityUnits() {
		return new UHHUnits[] {
			WETBULB_DEGREES_CELSIUS,
			WETBULB_DEGREES_FAHRENHEIT,
			DEWPOINT_DEGREES_CELSIUS,
			DEWPOINT_DEGREES_FAHRENHEIT,
		};
	}
	
	public static UHHUnits[] getPressureUnits() {
		return new UHHUnits[] {
			INCHES_OF_WATER,
			FEET_OF_WATER,
			POUNDS_FORCE_PER_SQUARE_INCH,
			OUNCES_PER_SQUARE_INCH,
			INCHES_OF_MERCURY,
			CENTIMETERS_OF_WATER,
			MILLIMETERS_OF_WATER,
			PASCALS,
			MILLIBARS,
		};
	}
	
	public static UHHUnits[] getLengthUnits() {
		return new UHHUnits[] {
			CENTIMETERS,
			METERS,
			INCHES,
			FEET,
		};
	}
	
	public static UHHUnits[] getDensityUnits() {
		return new UHHUnits[] {
			POUNDS_MASS_PER_CUBIC_FOOT,
			KILOGRAMS_PER_CUBIC_METER
		};
	}
	
	/**
	 * Avoids null pointer exceptions and hard crashes.
	 * @param mystring
	 * @return UNKNOWN if it can't parse the string
	 */
	public static UHHUnits safeValueOf(String mystring) {
		UHHUnits unit;
		// valueOf matches constant names exactly and case-sensitively. It throws
		// IllegalArgumentException for an unmatched name and NullPointerException for null, and
		// catching Exception turns both into UNKNOWN.
		try {
			unit = UHHUnits.valueOf(mystring);
		} catch(Exception e) {
			unit = UHHUnits.UNKNOWN;
		}
		return unit;
	}
	
	public static UHHUnits lookup(String test_units) {
		
		UHHUnits unit = UNKNOWN;
		
		// Scans in declaration order with case-sensitive equals, and the first match wins; a null
		// or unmatched label leaves UNKNOWN. For example, lookup("FPM") gives FEET_PER_MINUTE,
		// while safeValueOf("FPM") gives UNKNOWN.
		for(UHHUnits u : UHHUnits.values()) {
			if (u.toString().equals(test_units)) {
				unit = u;
				break;
			}
		}
		return unit;
		
	}
	
	/**
	 * substring drops the first eight characters without checking that they are ENGUNIT_. A null
	 * or shorter string throws here, outside safeValueOf's catch. Example: ENGUNIT_Inches_of_water
	 * becomes INCHES_OF_WATER.
	 */
	public static UHHUnits convertEngUnits(String s) {
		//take the s, remove the engunit text, convert to uppercase.
		return safeValueOf(s.substring(RAW_UNITS_PREFIX.length()).toUpperCase());
	}
	
	final private String _value;	
}
