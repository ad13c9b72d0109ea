package com.alrevel.hydronicapp.util;

import java.util.ArrayList;

/**
 * Groups model names under one make. mModelList is null until setModelList is called.
 */
public class ValveGroup {

    /** List of all valve models from a specified valve make. */
    private ArrayList<String> mModelList;

    /** The make of the group. */
    private String mGroupMake;

    /**
     * Gets the make name of the group.
     * @return mGroupMake
     */
    public String getMakeName() {
        return mGroupMake;
    }

    /**
     * Sets the make name of the group.
     * @param mGroupMake - Valve make
     */
    public void setMakeName(String mGroupMake) {
        this.mGroupMake = mGroupMake;
    }

    /**
     * Gets the list of valve models associated to the group.
     * @return mModelList - List of model names
     */
    public ArrayList<String> getModelList() {
        return mModelList;
    }

    /**
     * Sets the list of valve models associated to the group.
     * @param mModelList - the ArrayList containing the model names.
     */
    public void setModelList(ArrayList<String> mModelList) {
        // Stores the caller's list itself, so later changes on either side are shared.
        this.mModelList = mModelList;
    }

    public void addModel(String model){
        // setModelList must have been called first, since the list starts out null.
        mModelList.add(model);
    }
}
