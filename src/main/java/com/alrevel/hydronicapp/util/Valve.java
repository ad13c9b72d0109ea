/*
 * Holds one valve's data as a plain serializable record: id, make, model, pipe size, CV rating
 * (1.0 until set), a fixed-orifice flag (false until set), variable-orifice coefficients and open,
 * close and handle positions. Every field is read and written through its getter and setter, with
 * one coupling: setting the open position also moves the handle position.
 */
package com.alrevel.hydronicapp.util;

import java.io.Serializable;

/* Valve Type to store the relevant CV data only. */
public class Valve implements Serializable {

    /**
     * Changing this value stops older serialized Valve data from deserializing, because Java
     * reports a class mismatch.
     */
    private static final long serialVersionUID = 1L;
    private int mId;
    private String mMake, mModel, mPipeSize;

    /** CV Valve coefficient rating */
    private double mCV = 1.0;

    /** Valve Orifice */
    private boolean mIsFixedOrifice = false;
    /**
     * The setter keeps the caller's array and the getter hands back that same array, so later
     * changes to it show through.
     */
    private double[] mVariableOrificeCoefficients; //if variable orifice, what are the coefficients?
    private double mOpenPos, mClosePos, mHandlePosition;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getMake() {
        return mMake;
    }

    public void setMake(String make) {
        mMake = make;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getPipeSize() {
        return mPipeSize;
    }

    public void setPipeSize(String pipeSize) {
        mPipeSize = pipeSize;
    }

    public double getCV() {
        return mCV;
    }

    public void setCV(double mCV) {
        this.mCV = mCV;
    }

    public boolean getIsFixedOrifice() {
        return mIsFixedOrifice;
    }

    public void setIsFixedOrifice(boolean mIsFixedOrifice) {
        this.mIsFixedOrifice = mIsFixedOrifice;
    }

    public double[] getVariableOrificeCoefficients() {
        return mVariableOrificeCoefficients;
    }

    public void setVariableOrificeCoefficients(double[] mVariableOrificeCoefficients) {
        this.mVariableOrificeCoefficients = mVariableOrificeCoefficients;
    }

    public double getOpenPos() {
        return mOpenPos;
    }

    public void setOpenPos(double mOpenPos) {
        this.mOpenPos = mOpenPos;
        // Call order matters: setOpenPos(90) leaves the handle at 90, so any other handle position
        // must be set afterwards.
        this.mHandlePosition = mOpenPos;
    }

    public double getClosePos() {
        return mClosePos;
    }

    public void setClosePos(double mClosePos) {
        this.mClosePos = mClosePos;
    }

    public double getHandlePosition() {
        return mHandlePosition;
    }

    public void setHandlePosition(double mHandlePosition) {
        this.mHandlePosition = mHandlePosition;
    }

    /** Returns the make and model of the valve. */
    @Override
    public String toString() {
        // An unset make or model prints as "null", for example "null Model".
        return mMake + " " + mModel;
    }
}
