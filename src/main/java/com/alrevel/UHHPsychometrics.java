package com.alrevel;

/**
 * Psychrometric formulas working internally in Celsius and millibars.
 */
public class UHHPsychometrics {

	private UHHPsychometrics() {}
	
	 // Gas Constants and Molecular Weights
	
    static private final double mw_water_suls = 0.018016f; 		// kg/mol
    static private final double mw_air_suls = 0.028964f;    		// kg/mol
    static private final double R_suls   = 8.314f;     		// J/mol/K
	
	
	/**
	 * Calculates the saturation vapor pressure. Input: dry bulb temperature (Celsius) Return: vapor pressure (mb)
	 * 
	 * @param at
	 * @return vapor pressure
	 */
	static public float CalcVaporPressure(float at) {

		// Celsius in, millibars out. 0 °C gives 6.1078 mb. The denominator is zero at -237.7.
		float ans = (float) (6.1078 * Math.pow(10, (7.5 * at) / (at + 237.7)));
		return ans;
	}

	/**
	 * Density of humid air from the perfect gas relation, using the partial pressures of dry air and water vapor.
	 * 
	 * Input: Temperature (Celsius), Humidity (%RH), Pressure (mb) Return: Density (kg/m^3)
	 */
	static public float CalcHumidAirDensity(float temperature, float humidity, float mb_pressure) {

		// mb times 100 gives Pa, and %RH over 100 gives a fraction, so this is the vapor partial
		// pressure in Pa.
		double water_vapor_pressure = CalcVaporPressure(temperature) * 100.0f * (double) (humidity / 100.0f);
		float density;

		// Worked example: 20 °C, 0 %RH and 1013.25 mb give 101325*0.028964/(8.314*293.15), about
		// 1.204 kg/m³.
		density = (float) (((mb_pressure * 100.0f - water_vapor_pressure) * mw_air_suls + water_vapor_pressure * mw_water_suls) / (R_suls * (temperature + 273.15)));

		return density;
	}

	/**
	 * 
	 * @param dry_bulb_temp
	 * @param wet_bulb_temp
	 * @param temp_units
	 * @param mb_pressure
	 * @param pressure_units
	 * @return relative humidity (%)
	 */
	static public float CalcRelativeHumidity(float dry_bulb_temp, float wet_bulb_temp, UHHUnits temp_units, float mb_pressure, UHHUnits pressure_units) {
		double mb, dbt, wbt;

		// Both temperatures and the pressure are brought to Celsius and mb before the formula.
		mb = UHHUnitConverter.convertPressure(mb_pressure, pressure_units, UHHUnits.MILLIBARS);
		dbt = UHHUnitConverter.convertTemperature(dry_bulb_temp, temp_units, UHHUnits.DEGREES_CELSIUS);
		wbt = UHHUnitConverter.convertTemperature(wet_bulb_temp, temp_units, UHHUnits.DEGREES_CELSIUS);

		return (float) CalcRelativeHumidityC(dbt, wbt, mb);
	}

	/**
	 * 
	 * @param dry_bulb_temp_c
	 * @param wet_bulb_temp_c
	 * @param mb_pressure
	 * @return relative humidity (%)
	 */
	static private double CalcRelativeHumidityC(double dry_bulb_temp_c, double wet_bulb_temp_c, double mb_pressure) {
		/*****************************************************************************
		 * Saturation Vapour Pressure (es) based on Teten's formula. Uses Celsius *
		 *****************************************************************************/

		float es;
		es = (float) (6.112 * Math.pow(Math.E, (17.67 * dry_bulb_temp_c) / (dry_bulb_temp_c + 243.5)));

		/*****************************************************************************
		 * Psychrometric formula for va (Actual Vapour Pressure. *
		 *****************************************************************************/

		float va;
		// Wet-bulb saturation pressure minus a psychrometric term that grows with pressure and
		// with the dry/wet-bulb spread.
		va = (float) ((float) (6.112 * Math.pow(Math.E, (17.67 * wet_bulb_temp_c) / (wet_bulb_temp_c + 243.5))) - mb_pressure * (dry_bulb_temp_c - wet_bulb_temp_c) * 0.00066 * (1 + (0.00115 * wet_bulb_temp_c)));

		/******************************************************************************
		 * Calculate air relative humidity rh (in %) *
		 ******************************************************************************/

		float rh;
		// Equal dry and wet bulb give va = es, i.e. 100 %. The result is not clamped to 0..100.
		rh = va / es * 100.0f;

		return rh;

	}

	/**
	 * @param humidity
	 * @param temperature
	 * @param temp_units
	 * @return Dewpoint in temp_units
	 */
	static public float calcDewPoint(float humidity, float temperature, UHHUnits temp_units) {
		temperature = UHHUnitConverter.convertTemperature(temperature, temp_units, UHHUnits.DEGREES_CELSIUS);
		double dp = calcDewPointC(temperature, humidity);
		dp = UHHUnitConverter.convertTemperature((float) dp, UHHUnits.DEGREES_CELSIUS, temp_units);
		return (float) dp;
	}

	/**
	 * dew_point is calculated from RH (that is in the range 0 to 100) and the measurement temperature.
	 * 
	 * @param humidity
	 * @param temperature_C
	 *            Celsius
	 * @return Dewpoint Celsius
	 */
	static private double calcDewPointC(double temperature_C, double humidity) {

		double A, B, Td;

		// prevents arithmetic errors since we have to take log of relative_humidity (RH) and RH can't be zero
		if (humidity < 1) {
			humidity = 1;
		}

		// A and B switch at 0 °C, so the result can jump slightly across that point.
		if (temperature_C < 0) {
			A = 22.46; // Below "ice point"
			B = 272.62;
		} else {
			A = 17.62;
			B = 243.12;
		}

		// At 100 %RH the log term is zero and Td equals temperature_C. RH above 100 is not
		// clamped.
		double alpha = Math.log(humidity / 100) + ((A * temperature_C) / (temperature_C + B));

		Td = (B * alpha) / (A - alpha);

		return Td;
	}
	
	
	/**
	 * @param humidity
	 * @param temperature
	 * @param temp_units
	 * @param state
	 * @return Wetbulb in temp_units
	 */
	static public float calcWebBulb(float humidity, float temperature, UHHUnits temp_units, WetBulbState state) {
		// Only the temperature is converted. Humidity must already be in %RH.
		temperature = UHHUnitConverter.convertTemperature(temperature, temp_units, UHHUnits.DEGREES_CELSIUS);
		double wet_bulb = calcWetBulbC(temperature, humidity, state);
		wet_bulb = UHHUnitConverter.convertTemperature((float) wet_bulb, UHHUnits.DEGREES_CELSIUS, temp_units);
		return (float) wet_bulb;
	}

	/**
	 * WetBulb is calculated from the humidity (% RH) and temperature (Celsius). An iterative calculation is used, starting
	 * from the values kept in state; the saturation pressures are computed on the Rankine scale.
	 * 
	 * @param temperature_C
	 * @param starting_RH
	 * @param state
	 * @return Wetbulb Celsius
	 */
	static private double calcWetBulbC(double temperature_C, double starting_RH, WetBulbState state) {

		// The state caches pw and the last twb. If the inputs have not changed, iteration resumes
		// from the previous twb, so repeated calls keep refining it.
		if (temperature_C != state.starting_temp || starting_RH != state.starting_RH) {
			
			double fahrenheit = UHHUnitConverter.convertTemperature((float) temperature_C, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT);
			// Rankine is Fahrenheit plus 459.67. Separate fits are used below and above 32 °F.
			double rankine = fahrenheit + 459.67;

			double pg = (float) ((fahrenheit < 32)
					? Math.exp(-74.6642974 + 0.303792022 * rankine + -0.000432319272 * Math.pow(rankine, 2) + 2.30399178e-7 * Math.pow(rankine, 3))
					: Math.exp(-56.105401 + 0.205357341 * rankine + -0.000250794276 * Math.pow(rankine, 2) + 1.12256115e-7 * Math.pow(rankine, 3)));

			state.pw = starting_RH / 100.0 * (2.03602 * pg);
			
			state.starting_RH = starting_RH;
			state.starting_temp = temperature_C;
			// Iteration starts from the dry-bulb temperature.
			state.twb = temperature_C;
		}

		//calculate your twb
		for (int count = 0; count < 20; count++) {
			
			double deg_F = UHHUnitConverter.convertTemperature((float) state.twb, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT);
			double deg_rankine = deg_F + 459.6700134277344;

			double g = (2.03602 * ((deg_F < 32)
					? (float) Math.exp((-74.6642974 + 0.303792022 * (deg_rankine) + -0.000432319272 * Math.pow(deg_rankine, 2) + 2.30399178e-7 * Math.pow(deg_rankine, 3)))
					: (float) Math.exp((-56.105401 + 0.205357341 * deg_rankine + -0.000250794276 * Math.pow(deg_rankine, 2) + 1.12256115e-7 * Math.pow(deg_rankine, 3)))) - state.pw)
					/ (0.01977 + 2.26e-5 * state.twb);

			state.twb -= (g - (temperature_C - state.twb)) / 4.0;

		}

		return state.twb;
	}

	/**
	 * Mutable per-caller cache for calcWebBulb. Fields change on every call, so concurrent callers
	 * need separate instances.
	 */
	static public class WetBulbState {
		double pw = 0;
		/**
		 * MAX_VALUE makes the first call always mismatch and initialize pw and twb.
		 */
		double starting_temp = Double.MAX_VALUE;
		double starting_RH = Double.MAX_VALUE;
		double twb = 0;
	}

}
