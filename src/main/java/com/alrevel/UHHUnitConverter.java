/*
 * Converts a float between units of one physical kind by scaling it into a base unit and back out.
 * For velocity, length, volume flow and pressure, a private lookup gives how many base units one
 * unit is worth. The public method multiplies by the source factor and divides by the target
 * factor in double, then narrows the result to float. Temperature scales have offsets, so that
 * method converts through kelvin with explicit formulas. A unit of the wrong kind throws
 * IllegalArgumentException, and a null unit fails in the switch with a NullPointerException.
 */
package com.alrevel;

/**
 * Static-only unit conversions. Each kind converts through one base unit: m/s for velocity,
 * meters for length, m³/s for volume flow, pascals for pressure and kelvin for temperature.
 */
public class UHHUnitConverter {

	/**
	 * Length factors shared by the length and velocity lookups; the inch and foot values are the
	 * exact international definitions.
	 */
	private static final double METERS_PER_INCH = 0.0254;
	private static final double METERS_PER_FOOT = 0.3048;
	/**
	 * Volumes of one US gallon and one cubic foot; the flow lookup divides them by the seconds in
	 * each time unit.
	 */
	private static final double CUBIC_METERS_PER_US_GALLON = 0.003785411784;
	private static final double CUBIC_METERS_PER_CUBIC_FOOT = 0.028316846592;
	/**
	 * Pressure of one unit of water column, mercury column or psi; the inch and foot water columns
	 * and the inch of mercury are derived from these values.
	 */
	private static final double PASCALS_PER_CM_OF_WATER = 98.0665;
	private static final double PASCALS_PER_MM_OF_MERCURY = 133.322387415;
	private static final double PASCALS_PER_PSI = 6894.757293168;

	/**
	 * Only static methods are used, so the class cannot be instantiated.
	 */
	private UHHUnitConverter() {
	}

	static public float convertVelocity(float value, UHHUnits from, UHHUnits to) {
		// Example: 10 ft/s to m/s is 10 * 0.3048 / 1.0 = 3.048. When from equals to, the factors
		// cancel and only float rounding remains.
		return (float) (value * velocityToMetersPerSecond(from) / velocityToMetersPerSecond(to));
	}

	static public float convertLength(float value, UHHUnits from, UHHUnits to) {
		// Example: 12 inches to feet is 12 * 0.0254 / 0.3048 = 1.0.
		return (float) (value * lengthToMeters(from) / lengthToMeters(to));
	}

	static public float convertVolumeFlow(float value, UHHUnits from, UHHUnits to) {
		// Example: 1 gal/min to L/min is (0.003785411784 / 60) / (0.001 / 60) = 3.785411784,
		// narrowed to about 3.7854118f.
		return (float) (value * volumeFlowToCubicMetersPerSecond(from) / volumeFlowToCubicMetersPerSecond(to));
	}

	static public float convertPressure(float value, UHHUnits from, UHHUnits to) {
		// Example: 1 psi to kPa is 6894.757293168 / 1000 = 6.894757.
		return (float) (value * pressureToPascals(from) / pressureToPascals(to));
	}

	static public float convertTemperature(float value, UHHUnits from, UHHUnits to) {
		// Kept in double until the final cast, so the offset formulas do not lose float precision
		// midway.
		double kelvin;
		switch (from) {
		case DEGREES_CELSIUS:
			kelvin = value + 273.15;
			break;
		case DEGREES_FAHRENHEIT:
			// Example: 32 °F gives (32 + 459.67) * 5 / 9 = 273.15 K.
			kelvin = (value + 459.67) * 5.0 / 9.0;
			break;
		case DEGREES_RANKINE:
			kelvin = value * 5.0 / 9.0;
			break;
		case DEGREES_KELVIN:
			kelvin = value;
			break;
		default:
			// The source unit is checked before the target, so when both are invalid the message
			// names the source.
			throw new IllegalArgumentException("Not a temperature unit: " + from.name());
		}
		switch (to) {
		case DEGREES_CELSIUS:
			return (float) (kelvin - 273.15);
		case DEGREES_FAHRENHEIT:
			// Example: 373.15 K gives 373.15 * 1.8 - 459.67 = 212 °F.
			return (float) (kelvin * 9.0 / 5.0 - 459.67);
		case DEGREES_RANKINE:
			return (float) (kelvin * 9.0 / 5.0);
		case DEGREES_KELVIN:
			return (float) kelvin;
		default:
			throw new IllegalArgumentException("Not a temperature unit: " + to.name());
		}
	}

	/**
	 * Returns meters per second for one unit of the given velocity.
	 */
	private static double velocityToMetersPerSecond(UHHUnits unit) {
		switch (unit) {
		case FEET_PER_SECOND:
			return METERS_PER_FOOT;
		case FEET_PER_MINUTE:
			// 0.3048 / 60 = 0.00508 m/s per ft/min.
			return METERS_PER_FOOT / 60.0;
		case METERS_PER_SECOND:
			return 1.0;
		case KNOTS:
			// One knot is 1852 m per hour, about 0.5144 m/s.
			return 1852.0 / 3600.0;
		case KILOMETRES_PER_HOUR:
			return 1000.0 / 3600.0;
		case MILES_PER_HOUR:
			return 1609.344 / 3600.0;
		case METERS_PER_HOUR:
			return 1.0 / 3600.0;
		default:
			throw new IllegalArgumentException("Not a velocity unit: " + unit.name());
		}
	}

	private static double lengthToMeters(UHHUnits unit) {
		switch (unit) {
		case MILLIMETERS:
			return 0.001;
		case CENTIMETERS:
			return 0.01;
		case METERS:
			return 1.0;
		case INCHES:
			return METERS_PER_INCH;
		case FEET:
			return METERS_PER_FOOT;
		default:
			throw new IllegalArgumentException("Not a length unit: " + unit.name());
		}
	}

	/**
	 * Returns cubic meters per second for one unit of the given flow.
	 */
	private static double volumeFlowToCubicMetersPerSecond(UHHUnits unit) {
		switch (unit) {
		case CUBIC_FEET_PER_MINUTE:
			// 0.028316846592 / 60 is about 0.000471947 m³/s per cubic foot per minute.
			return CUBIC_METERS_PER_CUBIC_FOOT / 60.0;
		case CUBIC_METERS_PER_HOUR:
			return 1.0 / 3600.0;
		case CUBIC_METERS_PER_SECOND:
			return 1.0;
		case CUBIC_METERS_PER_MINUTE:
			return 1.0 / 60.0;
		case GALLONS_PER_DAY:
			// 86400 is the number of seconds in a day.
			return CUBIC_METERS_PER_US_GALLON / 86400.0;
		case GALLONS_PER_HOUR:
			return CUBIC_METERS_PER_US_GALLON / 3600.0;
		case GALLONS_PER_MINUTE:
			return CUBIC_METERS_PER_US_GALLON / 60.0;
		case LITERS_PER_HOUR:
			return 0.001 / 3600.0;
		case LITERS_PER_MINUTE:
			return 0.001 / 60.0;
		case LITERS_PER_SECOND:
			return 0.001;
		default:
			throw new IllegalArgumentException("Not a volume flow unit: " + unit.name());
		}
	}

	/**
	 * Returns pascals for one unit of the given pressure.
	 */
	private static double pressureToPascals(UHHUnits unit) {
		switch (unit) {
		case INCHES_OF_WATER:
			// One inch is 2.54 cm, so 98.0665 * 2.54 = 249.08891 Pa.
			return PASCALS_PER_CM_OF_WATER * 2.54;
		case FEET_OF_WATER:
			// A foot is 12 inches of water column, about 2989.07 Pa.
			return PASCALS_PER_CM_OF_WATER * 2.54 * 12.0;
		case POUNDS_FORCE_PER_SQUARE_INCH:
			return PASCALS_PER_PSI;
		case OUNCES_PER_SQUARE_INCH:
			// Sixteen ounces to the pound, so about 430.92 Pa.
			return PASCALS_PER_PSI / 16.0;
		case INCHES_OF_MERCURY:
			// 25.4 mm per inch gives about 3386.389 Pa.
			return PASCALS_PER_MM_OF_MERCURY * 25.4;
		case CENTIMETERS_OF_WATER:
			return PASCALS_PER_CM_OF_WATER;
		case MILLIMETERS_OF_WATER:
			return PASCALS_PER_CM_OF_WATER / 10.0;
		case MILLIMETERS_OF_MERCURY:
			return PASCALS_PER_MM_OF_MERCURY;
		case KILOPASCALS:
			return 1000.0;
		case HECTOPASCAL:
		// Hectopascal and millibar share a factor of 100 Pa, so converting between them multiplies
		// by 1.
		case MILLIBARS:
			return 100.0;
		case PASCALS:
			return 1.0;
		default:
			throw new IllegalArgumentException("Not a pressure unit: " + unit.name());
		}
	}
}
