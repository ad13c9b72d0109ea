package com.alrevel.hydronicapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores one serialized object per file name in the app's private files directory and reads it
 * back.
 */
public class PreferenceManager {

    public static void writePreferences(Context c, Object o, String fileName) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        boolean exists = false; //does the prefs file exist in application dir?

        try {
            String realPath = c.getFilesDir().getPath() + File.separator + fileName; //get the path of the preferences file

            File realFile = new File(realPath); //instantiate the prefs file

            exists = realFile.exists(); //check to see if the preference file has been created yet

            // The file is created even when o is null. That leaves an empty file, which
            // readPreferences then returns null for.
            if (!exists) { //if the file doesn't exist
                realFile.createNewFile(); //create a new file
            }

            if (o != null) { //if there is an object to write to the file
                // MODE_PRIVATE replaces any earlier contents rather than appending. It resolves to
                // the same path as realPath.
                fos = c.openFileOutput(fileName, Context.MODE_PRIVATE); //create the FileOutputStream
                oos = new ObjectOutputStream(fos); //create the ObjectOutputStream with the FileOuputStream object
                oos.writeObject(o); //write the object to file!
            }
        }
        catch (IOException e) {
            Log.i("HYDRONIC_PREFMANAGER", "IOException trying to create file - " + e.getMessage());
            e.printStackTrace();
            // The finally block still runs after this return, so streams are closed and the pause
            // happens on failure too.
            return;
        }
        finally {
            try { //close the streams
                if (oos != null) oos.close();
                if (fos != null) fos.close();
                try {
                    Thread.sleep(15); //short pause after closing the streams
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException ex) {
                Log.i("HYDRONIC_PREFMANAGER", "IOException trying to close streams - " + ex.getMessage());
            }
        }
    }

    /**
     * Returns null when the file is missing, empty or unreadable, or holds a class that no longer
     * resolves. Callers cannot tell these cases apart from a stored null.
     */
    public static Object readPreferences(Context c, String fileName) {
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try {
            Object o = null;
            String realPath = c.getFilesDir().getPath() + File.separator + fileName; //get the path of the preferences file

            File realFile = new File(realPath); //instantiate the prefs file

            if(realFile.exists()) {
                fis = c.openFileInput(fileName); //create the FileInputStream to read from the prefs file
                // An empty file fails here with an EOFException, which the IOException branch
                // handles.
                ois = new ObjectInputStream(fis); //create the ObjectInputStream to interpret the streamed object back to its real object
                o = ois.readObject(); //read the object back to the provided 'o' variable
            }

            return o;
        }
        catch(FileNotFoundException e) {
            Log.i("HYDRONIC_PREFMANAGER", "FileNotFound trying to open the save file - " + e.getMessage());
            e.printStackTrace();
        }
        catch(IOException e) {
            Log.i("HYDRONIC_PREFMANAGER", "IOException trying to open the object input stream - " + e.getMessage());
            e.printStackTrace();
        }
        catch(ClassNotFoundException e) {
            Log.i("HYDRONIC_PREFMANAGER", "FileNotFound trying to open the save file - " + e.getMessage());
            e.printStackTrace();
        }
        finally { //sure to close the streams when done
            if(ois != null) {
                try {
                    // Closing ois also closes fis, so the second close below has nothing left to
                    // do.
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
