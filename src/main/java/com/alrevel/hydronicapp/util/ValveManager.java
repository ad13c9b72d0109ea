/*
 * Holds the parsed valve list grouped by key, answers make and model lookups against those groups,
 * and tracks the user's selected valve. The whole manager is Serializable and is written through
 * PreferenceManager when a list is set, while the selected valve is stored separately under
 * SELECTED_VALVE_FILE_NAME and read back lazily on first access.
 */
package com.alrevel.hydronicapp.util;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ValveManager implements Serializable {

    public static final String SELECTED_VALVE_FILE_NAME = "SelectedValve";
    public static final String MANUAL_VALVE_NAME = "MANUAL";

    private static final long serialVersionUID = 1L;

    private ArrayList<Valve> mValveList;
    /**
     * Filled from ValveGroupParser; getMakeList returns its keys and getModelList and getValve
     * look inside its lists.
     */
    private HashMap<String, ArrayList<Valve>> mGroupedValveList;
    private Valve mSelectedValve;

    public ValveManager(){
        mSelectedValve = null;
    }

    /**
     * After grouping, the entire manager, including the selected valve field, is persisted under
     * the key ValveManager.
     */
    public void setValveListAndGroup(Context context, ArrayList<Valve> valveList){
        mValveList = valveList;
        if((mValveList!=null) || !mValveList.isEmpty()){
            setGroupedValveList(context, ValveGroupParser.getGroupedValveList(context, mValveList));
            PreferenceManager.writePreferences(context,this,ValveManager.class.getSimpleName());
        }
    }

    private void setGroupedValveList(Context context, HashMap<String, ArrayList<Valve>> groupedValveList){
        if(groupedValveList!=null && (groupedValveList!=null || !groupedValveList.isEmpty())) {
            mGroupedValveList = groupedValveList;
        }
    }

    public HashMap<String, ArrayList<Valve>> getGroupedValveList(){
        return mGroupedValveList;
    }

    /**
     * Returns the first valve in the key's group whose trimmed model equals the trimmed argument,
     * or the first MANUAL valve reached before any match; null when no groups exist or nothing
     * matches.
     */
    public Valve getValve(String key, String model) {
        if(mGroupedValveList != null) {
            ArrayList<Valve> groupedList = getGroupedValveList().get(key);
            for (Valve v : groupedList) {
                if (v.getModel().trim().equals(model.trim()) || v.getMake().equals(MANUAL_VALVE_NAME)) {
                    return v;
                }
            }
        }
        return null;
    }

    public ArrayList<String> getMakeList(){
        ArrayList<String> makeList;
        if(mGroupedValveList != null) {
            Set<String> groupedKeySet = mGroupedValveList.keySet();
            if (groupedKeySet != null || !groupedKeySet.isEmpty()) {
                // Order follows HashMap iteration, so callers should not rely on a stable or
                // sorted make order.
                makeList = new ArrayList<>(groupedKeySet);
                return makeList;
            }
        }
        return null;
    }

    public ArrayList<String> getModelList(String key){
        ArrayList<String> modelList = new ArrayList<>();
        // Model names come back in the same order as the valves in the group list, duplicates
        // included.
        ArrayList<Valve> valveList = getGroupedValveList().get(key);
        for(Valve v : valveList){
            modelList.add(v.getModel());
        }
        return modelList;
    }

    public void setSelectedValve(Context context, Valve valve){
        mSelectedValve = valve;
        PreferenceManager.writePreferences(context, mSelectedValve, SELECTED_VALVE_FILE_NAME);
    }

    /**
     * A null selection triggers a read from stored preferences, so a valve chosen in an earlier
     * session is restored here.
     */
    public Valve getSelectedValve(Context context){
        if(mSelectedValve == null){
            mSelectedValve = (Valve)PreferenceManager.readPreferences(context, SELECTED_VALVE_FILE_NAME);
        }
        return mSelectedValve;
    }

}
