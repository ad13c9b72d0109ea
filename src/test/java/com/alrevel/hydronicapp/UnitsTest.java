/*
 * Checks the app's UnitManager and the shared unit library with hand-worked values. UnitManager
 * converts between the default units (inches, and gallons per minute as the values show) and the
 * current ones, and formats readings. UHHAirFlow turns duct shapes and velocities into volume
 * flow, and pressure into velocity. UHHPsychometrics derives humidity, dew point, wet bulb and air
 * density. UHHUnitConverter converts between units of the same kind.
 */
package com.alrevel.hydronicapp;

import static com.alrevel.hydronicapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;

import com.alrevel.UHHAirFlow;
import com.alrevel.UHHDuctType;
import com.alrevel.UHHPsychometrics;
import com.alrevel.UHHStrings;
import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.util.UnitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Test
    public void unitManagerShowsDefaultUnitValuesInTheChosenUnitAndBack() {
        UnitManager units = app().getUnitManager();
        // lookup("kPa") returns the same constant as KILOPASCALS, which is checked after
        // initialize().
        units.setCurrentPressureUnit(UHHUnits.lookup("kPa"));
        units.setCurrentDistanceUnit(UHHUnits.CENTIMETERS);
        units.setCurrentVolumeFlowUnit(UHHUnits.LITERS_PER_MINUTE);
        // Results are rounded for display. One default unit of pressure shows as 7.0 kPa.
        assertEquals(7.0, units.getDefaultUnitToCurrentUnitPressureValue(1f), 0);
        // One default inch is 2.54 cm.
        assertEquals(2.54, units.getDefaultUnitToCurrentUnitDistanceValue(1f), 0);
        // 10 cm is 3.937 in, and the result comes back rounded to 3.94.
        assertEquals(3.94, units.getConvertedUnitToDefaultUnitDistanceValue(10f), 0);
        assertEquals(3.79, units.getDefaultUnitToCurrentUnitVolumeFlowValue(1f), 0);
        // 3.785 L/min back to the default unit gives 1.0 gpm, the reverse of the 3.79 above.
        assertEquals(1.0, units.getConvertedUnitToDefaultUnitVolumeFlowValue(3.785f), 0);
        assertEquals("68.9", units.formatReading(68.94f, UHHUnits.PASCALS));
        // The number of decimals depends on the unit. Pascals keep one decimal (68.94 gives
        // "68.9"), while millimetres of water round to a whole number (2.6 gives "3").
        assertEquals("3", units.formatReading(2.6f, UHHUnits.MILLIMETERS_OF_WATER));
        // initialize() keeps the pressure unit chosen above.
        units.initialize();
        assertEquals(UHHUnits.KILOPASCALS, units.getCurrentPressureUnit());

        // a device locale that writes decimals with a comma
        RuntimeEnvironment.setQualifiers("de-rDE");
        // A new manager created under a locale that writes decimals with a comma gives the same
        // 2.54, so its conversion does not depend on locale number formatting.
        assertEquals(2.54, new UnitManager(app()).getDefaultUnitToCurrentUnitDistanceValue(1f), 0);
    }

    @Test
    public void airFlowAndPsychrometricsWorkInMixedUnits() {
        // A circle with a 1 m diameter has an area of π/4 m², so 1 m/s gives 0.785 m³/s.
        float m3s = UHHAirFlow.calcVolumeFlow(UHHUnits.CUBIC_METERS_PER_SECOND, 1f, UHHUnits.METERS_PER_SECOND,
                UHHDuctType.CIRCLE, UHHUnits.METERS, 1f);
        assertEquals(0.785, m3s, 0.001);
        // 12 in by 24 in is 2 ft², and 2 ft² at 1000 ft/min gives 2000 cfm.
        float cfm = UHHAirFlow.calcVolumeFlow(UHHUnits.CUBIC_FEET_PER_MINUTE, 1000f, UHHUnits.FEET_PER_MINUTE,
                UHHDuctType.RECTANGLE, UHHUnits.INCHES, 12f, 24f);
        assertEquals(2000, cfm, 0.5);
        // The oval area is π·a·b/4, so dimensions of 4/π ft and 1 ft give exactly 1 ft², which is
        // 1000 cfm at 1000 ft/min.
        assertEquals(1000, UHHAirFlow.calcVolumeFlow(UHHUnits.CUBIC_FEET_PER_MINUTE, 1000f, UHHUnits.FEET_PER_MINUTE,
                UHHDuctType.OVAL, UHHUnits.FEET, (float) (4 / Math.PI), 1f), 0.5);
        // 249.089 Pa is 1 inch of water, which gives 4004.4 ft/min when both correction factors
        // are 1.
        assertEquals(4004.4, UHHAirFlow.calcVelocityFPM(249.089f, UHHUnits.PASCALS, 1f, 1f), 0.1);
        // A negative pressure keeps its sign, so the velocity comes back negative with the same
        // size.
        assertEquals(-4004.4, UHHAirFlow.calcVelocityFPM(-1f, UHHUnits.INCHES_OF_WATER, 1f, 1f), 0.1);
        // 50 %RH at 21 °C: the vapor pressure is half the saturation pressure at 21 °C
        assertEquals(759.1, UHHAirFlow.CalcActualHumidVelocity(1000f, 21f, 50f, 1013.25f), 0.1);
        // When the dry bulb equals the wet bulb the air is saturated, so the relative humidity is
        // 100 %.
        assertEquals(100, UHHPsychometrics.CalcRelativeHumidity(77f, 77f, UHHUnits.DEGREES_FAHRENHEIT,
                29.92f, UHHUnits.INCHES_OF_MERCURY), 0.01);
        assertEquals(40, UHHPsychometrics.CalcRelativeHumidity(77f, 62f, UHHUnits.DEGREES_FAHRENHEIT,
                1013.25f, UHHUnits.MILLIBARS), 3);
        assertEquals(50f, UHHPsychometrics.calcDewPoint(100f, 50f, UHHUnits.DEGREES_FAHRENHEIT), 0.01);
        assertEquals(60.9, UHHPsychometrics.calcWebBulb(50f, 72f, UHHUnits.DEGREES_FAHRENHEIT,
                new UHHPsychometrics.WetBulbState()), 1);
        // Dry air at 20 °C and 1013.25 mbar has a density of about 1.204 kg/m³.
        assertEquals(1.204, UHHPsychometrics.CalcHumidAirDensity(20f, 0f, 1013.25f), 0.001);
        assertEquals("SPED-DP", UHHStrings.resolveOEMProbeType("sp", "DP2"));
    }

    @Test
    public void conversionsGoThroughEachKindsBaseUnit() {
        // Each pair converts across units of one kind. Here 27.68 inches of water make 1 psi.
        assertEquals(1, UHHUnitConverter.convertPressure(27.68f, UHHUnits.INCHES_OF_WATER, UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH), 0.001);
        // 1 psi is 16 ounces per square inch, and 760 mmHg is 1013.25 mbar.
        assertEquals(16, UHHUnitConverter.convertPressure(1f, UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH, UHHUnits.OUNCES_PER_SQUARE_INCH), 1e-4);
        assertEquals(1013.25, UHHUnitConverter.convertPressure(760f, UHHUnits.MILLIMETERS_OF_MERCURY, UHHUnits.MILLIBARS), 0.01);
        assertEquals(12, UHHUnitConverter.convertPressure(1f, UHHUnits.FEET_OF_WATER, UHHUnits.INCHES_OF_WATER), 1e-4);
        // 196.85 ft/min is 1 m/s, and one knot is 1.852 km/h.
        assertEquals(1, UHHUnitConverter.convertVelocity(196.85f, UHHUnits.FEET_PER_MINUTE, UHHUnits.METERS_PER_SECOND), 1e-4);
        assertEquals(1.852, UHHUnitConverter.convertVelocity(1f, UHHUnits.KNOTS, UHHUnits.KILOMETRES_PER_HOUR), 1e-4);
        assertEquals(1609.344, UHHUnitConverter.convertVelocity(1f, UHHUnits.MILES_PER_HOUR, UHHUnits.METERS_PER_HOUR), 0.01);
        // A day has 1440 minutes, so 1 gpm is 1440 gallons per day.
        assertEquals(1440, UHHUnitConverter.convertVolumeFlow(1f, UHHUnits.GALLONS_PER_MINUTE, UHHUnits.GALLONS_PER_DAY), 0.01);
        // 1 cfm is 1.699 m³/h, and 1 m³/s is 1000 L/s.
        assertEquals(1.699, UHHUnitConverter.convertVolumeFlow(1f, UHHUnits.CUBIC_FEET_PER_MINUTE, UHHUnits.CUBIC_METERS_PER_HOUR), 0.001);
        assertEquals(1000, UHHUnitConverter.convertVolumeFlow(1f, UHHUnits.CUBIC_METERS_PER_SECOND, UHHUnits.LITERS_PER_SECOND), 0.01);
        assertEquals(30.48, UHHUnitConverter.convertLength(1f, UHHUnits.FEET, UHHUnits.CENTIMETERS), 1e-4);
    }

    @Test
    public void temperatureConversionsApplyOffsets() {
        // Temperatures need an offset as well as a scale, so 0 °C becomes 32 °F. At -40 the
        // Fahrenheit and Celsius values are equal.
        assertEquals(32, UHHUnitConverter.convertTemperature(0f, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT), 1e-4);
        assertEquals(-40, UHHUnitConverter.convertTemperature(-40f, UHHUnits.DEGREES_FAHRENHEIT, UHHUnits.DEGREES_CELSIUS), 1e-4);
        // 212 °F is the boiling point of water, which is 373.15 K.
        assertEquals(373.15, UHHUnitConverter.convertTemperature(212f, UHHUnits.DEGREES_FAHRENHEIT, UHHUnits.DEGREES_KELVIN), 0.01);
        // 0 °C is 32 + 459.67 = 491.67 °R, and 459.67 °R is 0 °F.
        assertEquals(491.67, UHHUnitConverter.convertTemperature(0f, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_RANKINE), 0.01);
        assertEquals(0, UHHUnitConverter.convertTemperature(459.67f, UHHUnits.DEGREES_RANKINE, UHHUnits.DEGREES_FAHRENHEIT), 0.01);
    }
}
