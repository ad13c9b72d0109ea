package com.alrevel.hydronicapp.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ValveGroupParser {

    //Static members to be returned
    private static HashMap<String, ArrayList<Valve>> mValveGroupList;
    private static ArrayList<String> mMakeList;
    private static ArrayList<Valve> mValveList;

    /**
     * Groups valves by make, for example A, B, A becomes A:[1st, 3rd] and B:[2nd]. valveList must
     * not be null, and an empty list gives an empty map. Results are held in static fields, so
     * each call replaces the previous ones.
     */
    public static HashMap<String, ArrayList<Valve>> getGroupedValveList(Context context,
                                                                        ArrayList<Valve> valveList){
        mValveList = valveList;
        mMakeList = getMakesFromValveList(mValveList);
        mValveGroupList = groupValves(mValveList); //group based on makes

        return mValveGroupList;
    }

    private static ArrayList<String> getMakesFromValveList(ArrayList<Valve> valveList){
        ArrayList<String> makeList = new ArrayList<>();

        if(valveList!=null && !valveList.isEmpty()){

            //Add the first 'make' valve into a mMakeList
            String firstMake = valveList.get(0).getMake();
            // The first make is added before the loop, and contains then skips it. The result is
            // the distinct makes in order of first appearance.
            makeList.add(firstMake);

            //go through and add sequentially if the list doesn't already contain the make
            for(Valve valve: valveList){
                if(!makeList.contains(valve.getMake())){
                    makeList.add(valve.getMake());
                }
            }
        }

        return makeList;
    }

    private static HashMap<String, ArrayList<Valve>> groupValves(ArrayList<Valve> valveList){
        // HashMap does not keep make order, but each list keeps input order within its make. A
        // null make groups under a null key.
        HashMap<String, ArrayList<Valve>> valveGroupList = new HashMap<>();

        //check each valve, compare its Make Key to see if that key exists
        for(Valve valve : valveList)
        {
            //if the key exists, i.e. 'matches' then add the Valve object to the corresponding .get(key)
            if(valveGroupList.containsKey(valve.getMake())){
                //add the valve to the corresponding array in the map
                valveGroupList.get(valve.getMake()).add(valve);
            } else {
                //Add a valve list for key
                ArrayList<Valve> newValveList = new ArrayList<>();
                newValveList.add(valve);

                //add valve list to the corresponding key
                valveGroupList.put(valve.getMake(),newValveList);
            }
        }
        return valveGroupList;
    }

}
