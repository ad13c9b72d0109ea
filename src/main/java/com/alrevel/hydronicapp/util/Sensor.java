/*
 * Holds the live state of one Bluetooth pressure sensor: its make, MAC address, optional paired
 * sensor, connection and battery status, High/Low role, and values that callers set, such as
 * differential pressure, flow and valve handle position. Raw readings go through setPressure,
 * which averages them over a moving window kept in mDampingArray. Zeroing is a separate cycle:
 * resetZeroing creates the reading list, addZeroReading fills it up to a requested count and then
 * flags completion, and the offset itself is supplied through setZeroOffset. equals and hashCode
 * compare every field, including the changing readings.
 */
package com.alrevel.hydronicapp.util;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Sensor object class
 *
 * Contains all the information needed for a sensor within the application including the make,
 * MAC address, max & min pressure readings detected, etc.
 */

public class Sensor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each make is keyed by a short device-name string. lookup returns the constant whose string
     * equals the given name exactly and case-sensitively, and returns null for any other name,
     * including null.
     */
    public enum SensorMake {
        MEAS_DWYER_SENSOR_NAME("DW"),
        MEAS_SENSOR_MAKE_NAME("TESS"),
        PHOENIX_SENSOR_MAKE_DWYER_NAME("DI-");

        private String deviceName;

        SensorMake(String s) {
            deviceName = s;
        }

        public String toString(){
            return deviceName;
        }

        public static SensorMake lookup(String name) {
            for(SensorMake device : SensorMake.values()) {
                if(device.toString().equals(name)) {
                    return device;
                }
            }
            return null;
        }
    }

    /**
     * The role a sensor plays in a pair; the constructor starts every sensor at NONE. lookup
     * matches "High", "Low" and "None" exactly and returns null otherwise.
     */
    public enum HighLowEnum {
        HIGH("High"),
        LOW("Low"),
        NONE("None");

        private String mHighLow;

        HighLowEnum(String highLow) {
            mHighLow = highLow;
        }

        @Override
        public String toString(){
            return mHighLow;
        }

        public static HighLowEnum lookup(String name) {
            for(HighLowEnum highLow : HighLowEnum.values()) {
                if(highLow.toString().equals(name)) {
                    return highLow;
                }
            }
            return null;
        }
    }

    private SensorMake mSensorMake;
    private double mMaxPressure;
    private double mMinPressure;
    private String mMACAddress; //Bluetooth MAC Address
    private boolean mIsSelected;
    private String mPairedMacAddress; //Bluetooth MAC Address of any paired sensor
    private int mConnStatus;
    private String mConnStatusString;
    private int mBatLevel;
    private String mBatStatus;
    private HighLowEnum mDirectionState;
    private double mPressure;
    private boolean mIsLogging = false;
    /**
     * Only stored here; setPressure does not apply it, and the corrected value is written
     * separately through setPressureWithOffset.
     */
    private double mZeroOffset = 0;
    private boolean mHasZeroReadings = false;
    /**
     * Null until resetZeroing runs, so resetZeroing must be called before addZeroReading.
     */
    private ArrayList<Double> mZeroReadings;
    private boolean mHasBeenDiscovered = false;
    /**
     * Holds the recent raw readings for setPressure; null means no reading has arrived yet.
     */
    private LinkedList<Double> mDampingArray;
    private double mDP = 0;
    private double mPressureWithOffset = 0;
    private double mFlow = 0;
    private double mValveHandlePos = 0;

    /**
     * Max and min pressure start at -2 and pressure starts at 0. The damping and zero-reading
     * lists stay null until setPressure and resetZeroing create them.
     */
    public Sensor(SensorMake sensorMake, String macAddress) {
        this.mSensorMake = sensorMake;
        this.mMACAddress = macAddress;
        this.mPairedMacAddress = null;
        this.mMaxPressure = -2;
        this.mMinPressure = -2;
        this.mPressure = 0;
        this.mIsSelected = false;
        this.setConnStatus(0);
        this.mBatLevel = 0;
        this.mBatStatus = "NONE";
        this.mDirectionState = HighLowEnum.NONE;
        this.mConnStatus = 0;
    }

    public SensorMake getSensorMake() {
        return mSensorMake;
    }

    /*
    Returns the unique Bluetooth MAC Address of this sensor
     */
    public String getMACAddress() {
        return mMACAddress;
    }

    public double getMaxPressure() {
        return mMaxPressure;
    }

    public void setMaxPressure(double maxPressure) {
        this.mMaxPressure = maxPressure;
    }

    public double getMinPressure() {
        return mMinPressure;
    }

    public void setMinPressure(double minPressure) {
        this.mMinPressure = minPressure;
    }

    public int getConnStatus() {
        return mConnStatus;
    }

    public void setConnStatus(int connStatus) {
        mConnStatus = connStatus;
    }

    public String getConnStatusString() {
        return mConnStatusString;
    }

    public boolean getIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public String getPairedMacAddress() {
        return mPairedMacAddress;
    }

    public void setPairedMacAddress(String pairedMacAddress) {
        this.mPairedMacAddress = pairedMacAddress;
    }

    public int getBatLevel() {
        return mBatLevel;
    }

    public void setBatLevel(int batLevel) {
        mBatLevel = batLevel;
    }

    public String getBatStatus() {
        return mBatStatus;
    }

    public void setBatStatus(String batStatus) {
        mBatStatus = batStatus;
    }

    public HighLowEnum getDirectionState() {
        return mDirectionState;
    }

    public void setDirectionState(HighLowEnum directionState) {
        mDirectionState = directionState;
    }

    public double getPressure() {
        return mPressure;
    }

    public boolean getHasBeenDiscovered() {
        return mHasBeenDiscovered;
    }

    public void setHasBeenDiscovered(boolean hasBeenDiscovered) {
        mHasBeenDiscovered = hasBeenDiscovered;
    }

    public void setValveHandlePos(double valveHandlePos) {
        mValveHandlePos = valveHandlePos;
    }

    public double getValveHandlePos() {
        return mValveHandlePos;
    }

    /**
     * Smooths readings as a moving average over the last pressureArraySize values. Example with
     * size 3 and readings 10, 20, 30, 40, 50: the results are 10 (first call, bypassed), 20, 25,
     * 30 and then 40, once 20 has been dropped from [20,30,40,50].
     */
    @SuppressLint("UseSparseArrays")
    public void setPressure(double pressure, int pressureArraySize) {
        double currentTotal = 0;

        if (mDampingArray == null) { //first reading: create the array and bypass it this time
            mDampingArray = new LinkedList<>();
            // Forcing the size to 1 sends this first reading straight to mPressure without storing
            // it, so the window only starts filling on the second call.
            pressureArraySize = 1;
        }

        if (pressureArraySize > 1) { //if there is a set array size needed
            mDampingArray.addLast(pressure); //add the current pressure reading to the bottom of the array

            // Only the oldest entry is removed. For example, [20,30,40] plus 50 becomes four
            // entries, so 20 goes.
            if (mDampingArray.size() > pressureArraySize) { //if the number of entries is larger than the "window"
                mDampingArray.removeFirst(); //trim the array up
            }

            //now to go through each item in the linkedlist to tally up the current sums
            for (double currentPressure : mDampingArray) {
                currentTotal += currentPressure; //add each item to the current sum
            }

            if (mDampingArray.size() != 0) {
                mPressure = currentTotal / mDampingArray.size( );
            }
        } else { //only one iteration was given, bypass the array
            // With a size of 1 or less the window is left untouched and the reading is used as it
            // is.
            mPressure = pressure;
        }
    }

    public boolean getIsLogging() {
        return mIsLogging;
    }

    public void setIsLogging(boolean isLogging) {
        mIsLogging = isLogging;
    }

    public ArrayList<Double> getZeroReadings() {
        return mZeroReadings;
    }

    /**
     * With numReadings 3, calls one to three store their readings, and the fourth call stores
     * nothing and sets mHasZeroReadings. The flag is therefore raised only on the call after the
     * list is full.
     */
    public void addZeroReading(double reading, double numReadings) {
        if (mZeroReadings.size() >= numReadings) {
            mHasZeroReadings = true;
        } else {
            mZeroReadings.add(reading);
        }
    }

    public double getZeroOffset() {
        return mZeroOffset;
    }

    public void setZeroOffset(double zeroOffset) {
        mZeroOffset = zeroOffset;
    }

    public boolean getHasZeroReadings() {
        return mHasZeroReadings;
    }

    public void setHasZeroReadings(boolean hasZeroReadings) {
        mHasZeroReadings = hasZeroReadings;
    }

    /**
     * Clearing the old list first also empties it for anyone still holding it from
     * getZeroReadings, before a fresh list replaces it.
     */
    public void resetZeroing() {
        if (mZeroReadings != null) mZeroReadings.clear();

        mZeroReadings = new ArrayList<>();

        mZeroOffset = 0;
        mHasZeroReadings = false;
    }

    public double getDP() {
        return mDP;
    }

    public void setDP(double dp) {
        mDP = dp;
    }

    public double getPressureWithOffset() {
        return mPressureWithOffset;
    }

    public void setPressureWithOffset(double pressure) {
        mPressureWithOffset = pressure;
    }

    public double getFlow() {
        return mFlow;
    }

    public void setFlow(double flow) {
        mFlow = flow;
    }

    /**
     * All fields are compared, including live values such as pressure, flow and the damping
     * window, so two objects with the same MAC address are unequal once their readings differ.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof Sensor)) return false;
        Sensor sensor = (Sensor)o;
        return Double.compare(sensor.mMaxPressure, mMaxPressure) == 0 && Double.compare(sensor.mMinPressure, mMinPressure) == 0 && mIsSelected == sensor.mIsSelected && mConnStatus == sensor.mConnStatus && mBatLevel == sensor.mBatLevel && Double.compare(sensor.mPressure, mPressure) == 0 && mIsLogging == sensor.mIsLogging && Double.compare(sensor.mZeroOffset, mZeroOffset) == 0 && mHasZeroReadings == sensor.mHasZeroReadings && mHasBeenDiscovered == sensor.mHasBeenDiscovered && Double.compare(sensor.mDP, mDP) == 0 && Double.compare(sensor.mPressureWithOffset, mPressureWithOffset) == 0 && Double.compare(sensor.mFlow, mFlow) == 0 && Double.compare(sensor.mValveHandlePos, mValveHandlePos) == 0 && mSensorMake == sensor.mSensorMake && Objects.equals(mMACAddress, sensor.mMACAddress) && Objects.equals(mPairedMacAddress, sensor.mPairedMacAddress) && Objects.equals(mConnStatusString, sensor.mConnStatusString) && Objects.equals(mBatStatus, sensor.mBatStatus) && mDirectionState == sensor.mDirectionState && Objects.equals(mZeroReadings, sensor.mZeroReadings) && Objects.equals(mDampingArray, sensor.mDampingArray);
    }

    /**
     * Uses the same fields as equals. These change with every reading, so a Sensor's hash code
     * changes after setPressure and similar setters, which matters while it sits in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mSensorMake, mMaxPressure, mMinPressure, mMACAddress, mIsSelected, mPairedMacAddress, mConnStatus, mConnStatusString, mBatLevel, mBatStatus, mDirectionState, mPressure, mIsLogging, mZeroReadings, mZeroOffset, mHasZeroReadings, mDampingArray, mHasBeenDiscovered, mDP, mPressureWithOffset, mFlow, mValveHandlePos);
    }
}
