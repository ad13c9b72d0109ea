/*
 * Holds fixed display and identifier strings shared across the package, and maps probe type tags
 * to manufacturer-specific names. UHHUnits takes its labels from the units_ constants (plus
 * engunit_battery) and UHHDuctType from the ducttypes_ constants. Both enums return these labels
 * from toString, so editing a value here changes what they print and what UHHUnits.lookup matches.
 * resolveOEMProbeType is the only method; it reads the public probe_type_ tags and the private
 * probe_oem_sp_type_ names.
 */
package com.alrevel;

public class UHHStrings {

	public static final String over_range = "OVERRANGE";
	public static final String under_range = "UNDERRANGE";

	/**
	 * Lower-case values that equal what Boolean.toString produces, so Boolean.parseBoolean reads
	 * them back as the matching boolean.
	 */
	public static final String boolean_true = "true";
	public static final String boolean_false = "false";
	
	/**
	 * Upper-case, unlike battery_condition_unknown ("Unknown"), so a case-sensitive comparison
	 * treats the two as different strings.
	 */
	public static final String unknown = "UNKNOWN";

	/**
	 * Several sensortype values repeat other constants: Density also equals func_density and
	 * func_volume_flow_density, Pressure equals func_pressure, Barometer equals func_barometric
	 * and Battery equals engunit_battery. A string alone therefore cannot tell which group it came
	 * from.
	 */
	public static final String sensortype_barometer = "Barometer";
	public static final String sensortype_humidity = "Humidity";
	public static final String sensortype_temperature = "Temperature";
	public static final String sensortype_density = "Density";
	public static final String sensortype_empty = "";
	public static final String sensortype_volumeairflow = "VolumeAirFlow";
	public static final String sensortype_battery = "Battery";
	public static final String sensortype_switch = "Switch";
	public static final String sensortype_anemometer = "Anemometer";
	public static final String sensortype_pressure = "Pressure";
	
	public static final String battery_state_Charging = "Charging";
	public static final String battery_state_Discharging = "Discharging";
	public static final String battery_state_LinePower = "LinePower";
	public static final String battery_state_BackupPower = "BackupPower";
	public static final String battery_state_FullyCharged = "FullyCharged";
	
	public static final String battery_condition_good = "Good";
	public static final String battery_condition_bad = "Bad";
	public static final String battery_condition_unknown = "Unknown";
	

	public static final String state_on = "On";
	public static final String state_off = "Off";

	/**
	 * These are the labels UHHUnits.toString returns, and UHHUnits.lookup compares against them
	 * exactly, so any change in case or spacing changes which text maps back to a unit; for
	 * example lookup("hpa") finds nothing because the stored text is hPA.
	 */
	public static final String units_meters = "m";
	public static final String units_cm = "cm";
	public static final String units_mm = "mm";
	public static final String units_inches = "in";
	public static final String units_feet = "ft";
	public static final String units_hpa = "hPA";

	public static final String units_fahrenheit = "\u00B0F";
	public static final String units_celsius = "\u00B0C";
	public static final String units_kelvin = "K";
	public static final String units_rankine = "R";

	public static final String units_wb_c = "WB\u00B0C";
	public static final String units_wb_f = "WB\u00B0F";

	public static final String units_dp_c = "DP\u00B0C";
	public static final String units_dp_f = "DP\u00B0F";

	public static final String units_rh = "%RH";

	public static final String units_inhg = "in Hg";
	public static final String units_inwc = "in WC";
	public static final String units_ftwc = "ft WC";
	public static final String units_mbar = "mBar";
	public static final String units_cmwc = "cm WC";
	public static final String units_mmwc = "mm WC";
	public static final String units_mmhg = "mm Hg";
	public static final String units_kpa = "kPa";
	public static final String units_pa = "Pa";

	/**
	 * Flow and speed labels mix cases (FPM, M/S, km/h, m/h). The cubic-metre labels use a literal
	 * superscript-three character, which, unlike the degree escapes, relies on the source being
	 * read with the right encoding.
	 */
	public static final String units_fpm = "FPM";
	public static final String units_scfm = "SCFM";
	public static final String units_cfm = "CFM";
	public static final String units_kph = "km/h";
	public static final String units_meterspersec = "M/S";
	public static final String units_mtph = "m/h";
	public static final String units_sm3h = "SM³/H";
	public static final String units_sm3s = "SM³/S";
	public static final String units_m3h = "M³/H";
	public static final String units_m3m = "M³/M";
	public static final String units_m3s = "M³/S";

	public static final String units_mph = "MPH";
	public static final String units_fps = "FPS";
	public static final String units_knot = "kn";
	public static final String units_psi = "PSI";
	
	public static final String units_cap = "state";
	
	/**
	 * UHHUnits.UNKNOWN and UHHUnits.NONE both use this label, so UHHUnits.lookup on this text
	 * returns UNKNOWN, the one declared first.
	 */
	public static final String units_unknown = "";

	public static final String units_gpd = "gal/day";
	public static final String units_gph = "gph";
	public static final String units_gpm = "gpm";
	public static final String units_lpm = "l/min";
	public static final String units_lph = "l/hour";
	public static final String units_lps = "l/s";

	public static final String units_hour = "hr";
	public static final String units_minute = "min";
	public static final String units_second = "sec";

	public static final String units_lbm_ft3 = "lbm/ft³";
	
	public static final String units_kg_m3 = "kg/m³";
	
	public static final String units_ft2 = "ft²";
	public static final String units_m2 = "m²";
	public static final String units_cm2 = "cm²";
	public static final String units_in2 = "in²";
	public static final String units_mm2 = "mm²";
	
	public static final String units_ozsi = "ozSI";

	public static final String func_none = "n/a";
	public static final String func_rh = "Relative Humidity";
	public static final String func_wb = "Wet Bulb";
	public static final String func_dp = "Dew Point";
	public static final String func_pressure = "Pressure";
	public static final String func_barometric = "Barometer";
	public static final String func_density = "Density";
	public static final String func_vflow = "Volume Flow";
	public static final String func_velocity = "Velocity";
	public static final String func_volume_flow_density = "Density";
	public static final String func_volume_flow_density_standard = "Standard";
	public static final String func_volume_flow_density_actual = "Actual";
	
	public static final String property_type_afh = "AFHProperty";
	public static final String property_type_general = "GeneralProperty";
	public static final String property_type_sensor = "SensorProperty";

	/**
	 * Display text only; nothing in this class parses the numeric bounds inside these strings.
	 */
	public static final String velocity_range_low = "0 - 500";
	public static final String velocity_range_mid_low = "0 - 1500";
	public static final String velocity_range_mid_high = "0 - 3000";
	public static final String velocity_range_high = "0 - 6000";
	public static final String velocity_range_auto = "Auto";

	/**
	 * Engineering unit names without the ENGUNIT_ prefix that UHHUnits.convertEngUnits strips.
	 * Upper-casing some of them, such as Inches_of_water or Degrees_Kelvin, gives a UHHUnits
	 * constant name that safeValueOf resolves; a name that does not upper-case to a constant name
	 * resolves to UNKNOWN.
	 */
	public static final String engunit_inches_of_water = "Inches_of_water";
	public static final String engunit_feet_of_water = "Feet_of_water";
	public static final String engunit_pounds_force_per_square_inch = "Pounds_force_per_square_inch";
	public static final String engunit_ounces_per_square_inch = "Ounces_per_square_inch";
	public static final String engunit_inches_of_mercury = "Inches_of_mercury";
	public static final String engunit_millimeters_of_water = "_millimeters_of_water";
	public static final String engunit_pounds_per_cubic_feet = "pounds_per_cubic_feet";
	public static final String engunit_kilograms_per_cubic_meters = "kilograms_per_cubic_meters";
	public static final String engunit_pascals = "Pascals";
	public static final String engunit_millibars = "millibars";
	public static final String engunit_degrees_celsius = "Degrees_Celsius";
	public static final String engunit_degrees_fahrenheit = "Degrees_Fahrenheit";
	public static final String engunit_degrees_kelvin = "Degrees_Kelvin";
	public static final String engunit_meters_per_hour = "Meters_per_hour";
	public static final String engunit_meters_per_second = "Meters_per_second";
	public static final String engunit_feet_per_minute = "Feet_per_minute";
	public static final String engunit_cubic_feet_per_minute = "Cubic_feet_per_minute";
	public static final String engunit_cubic_meters_per_second = "Cubic_meters_per_second";
	public static final String engunit_cubic_meters_per_minute = "Cubic_meters_per_minute";
	public static final String engunit_cubic_meters_per_hour = "Cubic_meters_per_hour";
	public static final String engunit_feet_per_second = "Feet_per_second";
	public static final String engunit_kilometers_per_hour = "Kilometers_per_hour";
	public static final String engunit_miles_per_hour = "Miles_per_hour";
	public static final String engunit_wetbulb_degrees_celsius = "Wetbulb_degrees_celsius";
	public static final String engunit_wetbulb_degrees_fahrenheit = "Wetbulb_degrees_fahrenheit";
	public static final String engunit_dewpoint_degrees_celsius = "Dewpoint_degrees_celsius";
	public static final String engunit_dewpoint_degrees_fahrenheit = "Dewpoint_degrees_fahrenheit";
	public static final String engunit_Percent_relative_humidity = "Percent_relative_humidity";

	public static final String engunit_liters_per_second = "Liters_per_second";
	public static final String engunit_battery = "Battery";
	
	public static final String engunit_knots = "Knots";

	/**
	 * These labels end with a colon and are what UHHDuctType.toString returns, so they differ from
	 * diffuser_type_rect and the other diffuser labels, which have no colon.
	 */
	public static final String ducttypes_rec = "Rectangle:";
	public static final String ducttypes_circle = "Circle:";
	public static final String ducttypes_oval = "Oval:";
	
	public static final String flow_type_return = "Return";
	public static final String flow_type_register = "Register";
	
	public static final String diffuser_type_round = "Round";
	public static final String diffuser_type_square = "Square";
	public static final String diffuser_type_rect = "Rectangle";
	public static final String diffuser_type_oval = "Oval";
	
	/**
	 * Base probe tags that resolveOEMProbeType compares case-insensitively; probe_type_afh is not
	 * one of the tags it maps.
	 */
	public static final String probe_type_afh = "AFH";
	public static final String probe_type_sah = "SAH";
	public static final String probe_type_rp2 = "RP2";
	public static final String probe_type_ap2 = "AP2";
	public static final String probe_type_vp2 = "VP2";
	public static final String probe_type_dp2 = "DP2";
	
	/**
	 * Private, so these names are reachable only through resolveOEMProbeType.
	 */
	private static final String probe_oem_sp_type_afh = "SPED-AFH";
	private static final String probe_oem_sp_type_rp2 = "SPED-RH2";
	private static final String probe_oem_sp_type_ap2 = "SPED-A2";
	private static final String probe_oem_sp_type_vp2 = "SPED-V2";
	private static final String probe_oem_sp_type_dp2 = "SPED-DP";
	
	
	/**
	 * Resolves the instrument's name from the probe type and its manufacturer (OEM info). <br>
	 * The probe type is returned unchanged unless the manufacturer is "SP".
	 * <p>
	 * @param oemInfo - Manufacturer tag
	 * @param probeType - Base probe type tag
	 * @return String - Readable name mapped with probeType and oemInfo to identify instrument
	 */
	public static String resolveOEMProbeType(String oemInfo, String probeType) {
		
		// Starts as the input, so for any manufacturer other than SP the method returns probeType
		// unchanged, even when probeType is null.
		String mapped_string = probeType;
		
		// oemInfo is the receiver, so it must be non-null; the comparison ignores case, so "sp"
		// and "Sp" also take this branch.
		if (oemInfo.equalsIgnoreCase("SP")) {
			
			// The constants are the receivers, so a null probeType fails every test and falls
			// through to the final branch. Example: oemInfo "sp" with probeType "vp2" yields
			// SPED-V2 in the constant's own casing.
			if (probe_type_vp2.equalsIgnoreCase(probeType)) {
				
				mapped_string = probe_oem_sp_type_vp2;
				
			} else if (probe_type_rp2.equalsIgnoreCase(probeType)) {
				
				mapped_string = probe_oem_sp_type_rp2;
				
			} else if (probe_type_ap2.equalsIgnoreCase(probeType)) {
				
				mapped_string = probe_oem_sp_type_ap2;
				
			} else if (probe_type_sah.equalsIgnoreCase(probeType)) {
			
				// The SAH tag maps to the SPED-AFH name.
				mapped_string = probe_oem_sp_type_afh;
			
			} else if (probe_type_dp2.equalsIgnoreCase(probeType)) {
				
				mapped_string = probe_oem_sp_type_dp2;
				
			} else {
				
				// Under SP, any other tag, including AFH, yields an empty string instead of the
				// input.
				mapped_string = "";
				
			}
		}
		
		return mapped_string;
		
	}
	
}
