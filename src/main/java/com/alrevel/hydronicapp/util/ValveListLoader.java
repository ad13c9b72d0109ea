/*
 * Reads the bundled valve CSV asset into a list of Valve objects on a background AsyncTask and
 * returns it, paired with the list name, to a caller-supplied observer. loadValveList builds a
 * modal loading dialog, starts the task and stores the observer in static fields that the task
 * later reads. The task shows the dialog, parses the file off the UI thread in loadList, then
 * dismisses the dialog and passes the static result to the observer. Parse or read failures are
 * reported with toasts on the UI thread and recorded through MainApplication.setIsValveListGood.
 */
package com.alrevel.hydronicapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ValveListLoader {

    private static final String VALVE_LIST_FILE_NAME = "valve_list.csv";
    /**
     * Result of the most recent load, shared between the background parse and the callback; it is
     * replaced on each completed load.
     */
    private static SerializablePair<String, ArrayList<Valve>> mValveList;
    private static AlertDialog mDialog;
    private static LoaderFinishObserver loaderFinishObserver;
    /**
     * Number of identical LENGTH_LONG toasts queued per error, so the message stays on screen for
     * three long toast periods.
     */
    private static final int ERROR_MESSAGE_DURATION = 3;

    /**
     * The return value is whatever an earlier load stored (null before the first one); the freshly
     * parsed list is delivered only through observer.onLoaderFinish.
     */
    public static SerializablePair<String, ArrayList<Valve>> loadValveList(Context context,
                                                                           LoaderFinishObserver observer){
        initialize(context);
        new ValveListLoadingAsyncTask().execute(context);
        // Assigning after execute still works because onPostExecute is posted to the UI thread,
        // which is busy running this method until it returns.
        loaderFinishObserver = observer;
        return mValveList;
    }

    /**
     * The dialog must exist before the task starts, since onPreExecute shows it; context needs to
     * be able to host a dialog.
     */
    @SuppressLint("InflateParams")
    private static void initialize(Context context){
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.valve_loading_dialog_layout, null, false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(dialogLayout);
        mDialog = dialogBuilder.create();
    }

    private static class ValveListLoadingAsyncTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Dismissing first means a dialog already on screen is not shown twice.
            if(mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Context... params) {
            loadList(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            if(mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Called on the UI thread even after a parse error, in which case the pair holds only
            // the rows read before the failure.
            loaderFinishObserver.onLoaderFinish(mValveList);
        }

    }

    public interface LoaderFinishObserver {
        void onLoaderFinish(SerializablePair<String, ArrayList<Valve>> valveList);
    }

    /**
     * Expected layout: line one's first comma field is the list name, line two holds column
     * headings, and each later row is id, fixed flag, make, model, size, open position, close
     * position, then either a Cv (fixed) or a coefficient count followed by that many
     * coefficients.
     */
    private static void loadList(final Context context){
        AssetManager assetManager;
        InputStream inputStream = null;
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;

        ArrayList<Valve> valveFileList = new ArrayList<>();
        String valveListName = "";

        String currentLine;
        Double openPos, closePos, cv;
        int id, nNums;
        String make, model, size;
        double[] variableOrificeCoefficients;

        // The context must belong to a MainApplication, and in the catch blocks it is cast to
        // Activity, so callers pass an Activity.
        MainApplication application = (MainApplication)context.getApplicationContext();

        try{
            assetManager = context.getAssets();
            inputStream = assetManager.open(VALVE_LIST_FILE_NAME);
            streamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(streamReader);

            // Parse Valve List
            valveListName = bufferedReader.readLine(); //Header Line
            // Marked good as soon as the header is read; the catch blocks reset it to false if a
            // later step fails.
            application.setIsValveListGood(true);

            String[] arrayHead = valveListName.split(",");
            valveListName = arrayHead[0];

            bufferedReader.readLine();// Col Header Line

            while((currentLine = bufferedReader.readLine()) != null){

                // Fields are split on plain commas, so a quoted field containing a comma would
                // shift every column after it.
                String[] rowItemStr = currentLine.split(",");

                Valve currentValve = new Valve();
                id = Integer.valueOf(rowItemStr[0]);
                make = rowItemStr[2];
                model = rowItemStr[3];
                size = rowItemStr[4];
                openPos = Double.valueOf(rowItemStr[5]);
                closePos = Double.valueOf(rowItemStr[6]);
                // Only the exact text TRUE marks a fixed orifice; any other value, including
                // lowercase true, is treated as variable.
                if(rowItemStr[1].equals("TRUE")){
                    cv = Double.valueOf(rowItemStr[7]) ; //Isfixed == TRUE
                    variableOrificeCoefficients = null;
                }
                else{
                    // Column 8 holds the coefficient count n and the coefficients follow in
                    // columns 9 to 8+n; for example n=3 reads columns 9, 10 and 11.
                    nNums = Integer.valueOf(rowItemStr[8]);
                    if(nNums > 0) {
                        variableOrificeCoefficients = new double[nNums];
                        // Variable valves still get a Cv of 1.0 so the field is never left unset.
                        cv = 1.0; //default value, wont be used for this valve
                        for(int i=0; i<nNums; i++){
                            variableOrificeCoefficients[i] = Double.valueOf(rowItemStr[i+9]);
                        }
                    } else {
                        cv = 1.0;
                        variableOrificeCoefficients = null;
                    }
                }
                currentValve.setId(id);
                if(rowItemStr[1].equals("TRUE")){
                    currentValve.setIsFixedOrifice(true); //Isfixed == TRUE
                } else {
                    currentValve.setIsFixedOrifice(false);
                }
                currentValve.setMake(make);
                currentValve.setModel(model);
                currentValve.setPipeSize(size);
                currentValve.setOpenPos(openPos);
                currentValve.setClosePos(closePos);
                if(currentValve.getIsFixedOrifice()) {
                    currentValve.setCV(cv);
                }else{
                    currentValve.setCV(1.0); //default value
                    currentValve.setVariableOrificeCoefficients(variableOrificeCoefficients);
                }
                valveFileList.add(currentValve);
            }

        } catch (IOException ioe){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Three toasts with the same text are queued back to back rather than one,
                    // lengthening how long the error stays visible.
                    for(int i=0; i<ERROR_MESSAGE_DURATION; i++) {
                        Toast.makeText(context,
                                R.string.valve_list_reading_error_message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Rows parsed before the failure remain in valveFileList and are still published
            // below.
            application.setIsValveListGood(false);
            ioe.printStackTrace();
        } catch(NumberFormatException nfe) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(int i=0; i<ERROR_MESSAGE_DURATION; i++) {
                        Toast.makeText(context,
                                R.string.valve_list_element_parse_error_message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            application.setIsValveListGood(false);
            nfe.printStackTrace();
        } finally {
            // Each close is wrapped separately so a failure closing one stream does not skip
            // closing the others.
            try {
                if(bufferedReader != null){
                    bufferedReader.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
            try{
                if(streamReader != null){
                    streamReader.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
            try{
                if(inputStream != null){
                    inputStream.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        // Built after the finally block, so a result object is produced on success and after any
        // caught error alike.
        mValveList = new SerializablePair<String, ArrayList<Valve>>(context,valveListName,valveFileList);
    }

}
