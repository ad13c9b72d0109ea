/*
 * Value object pairing a make and a model string, with equality and hashing based on both, so it
 * can serve as a key in hash-based collections.
 */
package com.alrevel.hydronicapp.util;

public class HandHeld {

    private String mMake;
    private String mModel;

    public HandHeld(String make, String model) {
        mMake = make;
        mModel = model;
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

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof HandHeld)) {
            return false;
        }

        HandHeld handHeld = (HandHeld) obj;

        if (!mMake.equals(handHeld.mMake)) {
            return false;
        }

        if (!mModel.equals(handHeld.mModel)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares both fields. Either field being null throws
        // NullPointerException here. Calling a setter while the object is stored in a hash
        // collection changes its hash.
        return mMake.hashCode() * 31 + mModel.hashCode();
    }
}
