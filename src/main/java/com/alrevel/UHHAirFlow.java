package com.alrevel;

import static java.lang.Math.abs;
import static java.lang.Math.signum;
import static java.lang.Math.sqrt;

/**
 * Static-only airflow formulas. The private constructor prevents instantiation.
 */
public class UHHAirFlow {

	private static final double STD_VELOCITY_PR = 4004.4;
	private static final double STD_VELOCITY_PR2 = 334.83225415967996;
	private static final double LBMSQ_LBMFT3 = 0.0624;
	/**
	 * Used as the denominator of a density ratio against CalcHumidAirDensity, so it must be in
	 * kg/m³.
	 */
	private static final double DENSITY_STANDARD_AIR = 1.199984;

	private UHHAirFlow() {
	}

	/*
	 * @deprecated use calcVolumeFlow instead
	 */
	@Deprecated
	static public float calcVolFlow(UHHUnits vf_units, float air_velocity,
			UHHUnits vel_units, UHHDuctType cross_section, UHHUnits uom,
			float... dims) {
		// Pure delegate kept for old callers. Both methods must accept the same dims layout.
		return calcVolumeFlow(vf_units, air_velocity, vel_units, cross_section, uom, dims);
	}
	
	
	/**
	 * @param vf_units
	 *            The units of the returned volume flow rate
	 * @param air_velocity
	 *            Air Velocity
	 * @param vel_units
	 *            Velocity Units
	 * @param cross_section
	 *            The shape of duct
	 * @param uom
	 *            The length units of the parameters below
	 * @param dims
	 *            0 - Circle 0 - Oval 0 - Rectangle 0 - Diameter
	 * 
	 *            1 - Height
	 * 
	 *            0 - Length 1 - Height
	 * @return returns 0 if no dimensions are given
	 */
	static public float calcVolumeFlow(UHHUnits vf_units, float air_velocity,
			UHHUnits vel_units, UHHDuctType cross_section, UHHUnits uom,
			float... dims) {

		float total = 0;

		float cross_sectional_area = 0;

		// Everything is converted to SI first so the area times velocity product comes out in
		// m³/s.
		air_velocity = UHHUnitConverter.convertVelocity(air_velocity, vel_units,
				UHHUnits.METERS_PER_SECOND);

		// With no dims the area is never computed and 0 is returned in any units.
		if (dims.length > 0) {
			float d1 = -1, d2 = -1;
			d1 = UHHUnitConverter.convertLength(dims[0], uom, UHHUnits.METERS);
			// A single dimension is reused as the second one, so a rectangle becomes a square and
			// an oval becomes a circle. Any dims after the second are ignored.
			if (dims.length == 1)
				d2 = d1;

			else
				d2 = UHHUnitConverter
						.convertLength(dims[1], uom, UHHUnits.METERS);

			// Switching on a null cross_section throws NullPointerException. CIRCLE reads only d1.
			switch (cross_section) {
			case OVAL:
				cross_sectional_area = UHHArea.calcAreaOval(d2, d1);
				break;
			case RECTANGLE:
				cross_sectional_area = UHHArea.calcAreaRectangle(d2, d1);
				break;
			case CIRCLE:
				cross_sectional_area = UHHArea.calcAreaCircle(d1);
				break;
			}

			// Worked example: a circle of 1 m diameter at 1 m/s gives about 0.785 m³/s before
			// conversion to vf_units.
			total = cross_sectional_area * air_velocity;
			total = UHHUnitConverter.convertVolumeFlow(total,
					UHHUnits.CUBIC_METERS_PER_SECOND, vf_units);
		}
		return total;
	}


	
	  /**
	   * 
	   * @param press_differential Amount of Pressure
	   * @param uom The units of press_differential
	   * @param pitot_tube_coeff Pitot tube coefficient
	   * @param specific_weight Specific weight 
	   * @return velocity in FPM
	   */
	  static public float calcVelocityFPM(float press_differential, UHHUnits uom,
	      float pitot_tube_coeff, float specific_weight) {
		  
		  // Same value as the class constant, held here as a float.
		  final float STD_VELOCITY_PR = 4004.4f;
		  
		//convert it to inches of w.c. 
		  press_differential = UHHUnitConverter.convertPressure(press_differential, uom, UHHUnits.INCHES_OF_WATER);

		  	// signum keeps the sign of a reverse differential and abs keeps sqrt real. For
		  	// example, -1 in WC with coeff 1 and specific_weight 1 gives -4004.4 FPM.
		  	return (float) (pitot_tube_coeff*STD_VELOCITY_PR*signum(press_differential)*sqrt(abs(press_differential)/specific_weight));
	  }

	  static public float CalcActualHumidVelocity(float velocity_STP, float actual_temp, float humidity, float mb_pressure) 
	  { 
		  float velocity;
		  // mb_pressure cancels between 760/mb and mb/(mb - vp), so this equals 760/(mb - vapor
		  // pressure). The vapor pressure is the saturation pressure at actual_temp times %RH / 100.
		  // When the two are equal the result is infinite.
		  velocity = (float) (velocity_STP * ((actual_temp + 273.0f) / 294.1f) * (760 / (mb_pressure)) * mb_pressure / (mb_pressure - UHHPsychometrics.CalcVaporPressure(actual_temp) * humidity / 100.0f));
		  return velocity;
	  } 

	  static public float CalcStandardVelocity(float velocity_pressure) {
	     // No sign handling here, so a negative velocity_pressure yields NaN.
	     return (float)(UHHAirFlow.STD_VELOCITY_PR*sqrt(velocity_pressure));
	  }
	  
	  static public float CalcHoodAirFlow(float velocity_pressure, float density, double[] polynomial_coeff) {
	  	float flow_cfm;     //Q(cfm) 
	  	double A;
	    
	  	A = CalcPolynomialExpansion(velocity_pressure, polynomial_coeff);
	  	// The polynomial result A scales a square-root velocity term. The sign is restored from
	  	// velocity_pressure as in calcVelocityFPM.
	  	flow_cfm = (float) (signum(velocity_pressure)*A*60.0*sqrt((abs(velocity_pressure) * STD_VELOCITY_PR2)/(density*LBMSQ_LBMFT3)));
	  	return flow_cfm;
	  }
	  
	  
	  static public float CalcStandardCFMFromActualCFM(float actual_flow, float actual_temp, float actual_humid, float mb_pressure)
	  {
	  	float standard_flow;
	  	float actual_density;

	  	actual_density = UHHPsychometrics.CalcHumidAirDensity(actual_temp, actual_humid, mb_pressure);

	  	// Scales by the density ratio, so air denser than the standard value gives a larger
	  	// standard flow.
	  	standard_flow = (float) (actual_flow * (actual_density / DENSITY_STANDARD_AIR));

	  	return standard_flow;
	  }

	  /**
	   * Coefficients run from the highest power down. For example, [2, 3, 4] at x = 2 gives
	   * (2*2+3)*2+4 = 18. An empty array gives 0.
	   */
	  static public double CalcPolynomialExpansion(double x, double[] polynomial_coeff)
	  {
	  	double answer;
	    
	    // Use Horner's rule to calculate
	    
	    int i;
	    
	    if (polynomial_coeff.length == 1)
	    	answer = polynomial_coeff[0];
	    else if (polynomial_coeff.length > 1)
	    	{
	      	answer = polynomial_coeff[0];
	      	
	      	for(i=1; i<polynomial_coeff.length; i++)
	      		answer = answer*x+polynomial_coeff[i];
	      	}
	    else
	    	answer = 0.0;
	    
	    return answer;
	  	}

      static public float CalcActualDryVelocity(float velocity_STP, float actual_temp, float mb_pressure)
      { 
          float velocity;
          // Same scaling as CalcActualHumidVelocity without the vapor-pressure term.
          velocity = velocity_STP * ((actual_temp + 273.0f) / 294.1f) * (760 / (mb_pressure));
          return velocity;
      }
}
