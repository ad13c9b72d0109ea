/*
 * Keeps pressure readings from a single sensor in the inherited in-memory record list and moves
 * them to and from CSV files. addPressureRecord appends one timestamped record per call.
 * saveRecords numbers those records and writes them under a localized header, converting each
 * pressure into the user's current unit. loadRecordsForViewing parses such a file back into
 * records by the same header names. Both file methods take the date pattern and locale the same
 * way, so a file reads back only when header strings and locale match.
 */
package com.alrevel.hydronicapp.util;

import android.content.Context;
import android.os.Build;

import com.alrevel.UHHUnits;
import com.alrevel.hydronicapp.MainApplication;
import com.alrevel.hydronicapp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * Basic pressure logging class
 */

public class PressureLogger extends Logger {

    /**
     * Flow readings are not kept by this logger: nothing is added and the call always returns
     * false.
     */
    @Override
    public boolean addFlowRecord(double dp, UHHUnits dpUnit,
                            double flow, UHHUnits flowUnit,
                            Valve valve,
                            Sensor sensor1, Sensor sensor2,
                            double valveHandlePosition) {

        return false;
    }

    @Override
    public boolean addPressureRecord(Sensor positiveLeg) {
        // Stays false for a null sensor; otherwise it is whatever the list's add reports.
        boolean result = false;
        if (positiveLeg != null){
            Long date = System.currentTimeMillis();
            // Only the date, the sensor's current pressure and the sensor itself are filled. The
            // unit is left null, and saveRecords later treats the pressure as being in the default
            // unit.
            Record pressureRecord = new Record(date, positiveLeg.getPressure(), null, 0, null, null,
                    positiveLeg, null, 0);
            result = mLoggedRecords.add(pressureRecord);
        }
        return result;
    }

    @Override
    public void saveRecords(Context context, File filePath) {

        // Cached in the shared field because the unit manager is read from it for every row below.
        mApplication = (MainApplication) context.getApplicationContext();

        BufferedWriter writer = null;
        FileWriter fileWriter = null;
        CSVPrinter csvFilePrinter = null;

        try {

            fileWriter = new FileWriter(filePath);
            writer = new BufferedWriter(fileWriter);

            // Header names come from string resources, so column titles follow the app's language;
            // loadRecordsForViewing looks columns up by these same strings.
            final String[] FILE_HEADER = {
                    context.getString(R.string.record_id_header),
                    context.getString(R.string.record_date),
                    context.getString(R.string.record_pressure_sensor_pressure_header),
                    context.getString(R.string.record_pressure_sensor_pressure_unit_header),
                    context.getString(R.string.record_pressure_sensor_mac_header)
            };

            //Create CSV file format
            CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader(FILE_HEADER);

            // The printer writes the header row as soon as it is built, so an empty or null record
            // list still yields a file holding just the header.
            csvFilePrinter = new CSVPrinter(writer, csvFileFormat);

            if ((mLoggedRecords != null) && (!mLoggedRecords.isEmpty())) {

                // Rows are numbered from 1, and each number is also written back into the
                // in-memory record; three records get indexes 1, 2 and 3.
                int i = 1;
                for (Record record : mLoggedRecords) {
                    record.setIndex(i);

                    String index = String.valueOf(i);
                    Locale locale;
                    // Android N added a locale list, while earlier versions only expose the single
                    // deprecated locale field; the loader picks its locale the same way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locale = context.getResources().getConfiguration().getLocales().get(0);
                    } else {
                        locale = context.getResources().getConfiguration().locale;
                    }
                    String date = (new SimpleDateFormat(DATE_FORMAT, locale)).format(new Date(record.getDate()));
                    double sensorPressure = record.getDP();
                    UnitManager unitManager = mApplication.getUnitManager();
                    // Stored pressures are taken as default-unit values and written in the user's
                    // current unit, with that unit's name in the next column, so the file shows
                    // what the screen shows.
                    double displayablePressureValue = unitManager.getDefaultUnitToCurrentUnitPressureValue((float)sensorPressure);
                    UHHUnits displayablePressureUnit = unitManager.getCurrentPressureUnit();
                    String sensorMAC;

                    if (record.getFirstSensor() != null){
                        sensorMAC = record.getFirstSensor().getMACAddress();
                    }
                    else {
                        // A record without a sensor still gets a row, with the inherited
                        // placeholder in place of a MAC address.
                        sensorMAC = DEFAULT_MAC;
                    }

                    String[] recordData = {
                            index,
                            date,
                            String.valueOf(displayablePressureValue),
                            displayablePressureUnit.toString(),
                            sensorMAC
                    };
                    csvFilePrinter.printRecord(recordData);

                    i++;
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; either way the error is only
            // printed, and rows already written may remain in a partial file.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed from the outermost wrapper inward; a failing close skips the later ones
            // because they share this try.
            try {
                if (csvFilePrinter != null) {
                    csvFilePrinter.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ArrayList<Record> loadRecordsForViewing(Context context, File file) {

        // Stays empty for a header-only file and is set to null below when there is no file, so
        // callers must handle both cases.
        ArrayList<Record> output = new ArrayList<Record>();
        this.mApplication = (MainApplication) context.getApplicationContext();
        this.mValveManager = mApplication.getValveManager(context);

        // A null or missing file returns null without showing any message.
        if ((file == null) || (!file.exists())){
            output = null;
        }
        else {
            BufferedReader reader = null;
            FileReader fileReader = null;
            CSVParser csvParser = null;
            try {
                fileReader = new FileReader(file);
                reader = new BufferedReader(fileReader);

                final String[] FILE_HEADER = {
                        context.getString(R.string.record_id_header),
                        context.getString(R.string.record_date),
                        context.getString(R.string.record_pressure_sensor_pressure_header),
                        context.getString(R.string.record_pressure_sensor_pressure_unit_header),
                        context.getString(R.string.record_pressure_sensor_mac_header)
                };

                // The first row becomes the header map and values are trimmed, so fields are read
                // by column name and the column order in the file does not matter.
                csvParser = new CSVParser(reader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withTrim());

                List<CSVRecord> csvRecords = csvParser.getRecords();

                for (CSVRecord csvRecord : csvRecords){
                    // Commons CSV throws IllegalArgumentException when the header lacks a name,
                    // for example in a file saved under another app language; that is reported
                    // below as a wrong format.
                    String e_indexString = csvRecord.get(FILE_HEADER[0]);
                    String e_dateString = csvRecord.get(FILE_HEADER[1]);
                    String e_leg1PressureString = csvRecord.get(FILE_HEADER[2]);
                    String e_pressureUnitString = csvRecord.get(FILE_HEADER[3]);
                    String e_leg1MAC = csvRecord.get(FILE_HEADER[4]);

                    // A non-numeric index throws NumberFormatException, which leaves the whole
                    // loop; rows parsed before it stay in output.
                    int e_index = Integer.parseInt(e_indexString);

                    Locale locale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locale = context.getResources().getConfiguration().getLocales().get(0);
                    } else {
                        locale = context.getResources().getConfiguration().locale;
                    }
                    // Must use the same DATE_FORMAT pattern and locale choice as saveRecords, or
                    // saved dates fail to parse.
                    DateFormat format = new SimpleDateFormat(DATE_FORMAT, locale);
                    Date dateObject;
                    try {
                        dateObject = format.parse(e_dateString);
                    } catch (ParseException e) {
                        // An unreadable date, e.g. from a log saved under other AM/PM markers,
                        // ends the load at this row like an unreadable number.
                        showErrorMessage(context,
                                context.getString(R.string.logger_error_formatting_title),
                                context.getString(R.string.logger_error_formatting_message));
                        e.printStackTrace();
                        break;
                    }
                    Long e_date = dateObject.getTime();

                    // Rebuilds a sensor from the saved MAC alone, marks it as the high side and
                    // gives it the saved pressure together with the app's current damping setting.
                    Sensor pressureSensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, e_leg1MAC);
                    pressureSensor.setDirectionState(Sensor.HighLowEnum.HIGH);

                    double e_leg1Pressure = Double.parseDouble(e_leg1PressureString);
                    pressureSensor.setPressure(e_leg1Pressure, mApplication.getDamping());

                    // The pressure stays in the file's unit and that unit is kept on the record,
                    // unlike fresh readings, which carry none.
                    UHHUnits e_pressureUnit = UHHUnits.lookup(e_pressureUnitString);

                    Record currentRecord = new Record(e_date, e_leg1Pressure, e_pressureUnit, 0, null, null,
                            pressureSensor, null, 0);

                    // The saved index is kept rather than renumbered, so gaps or duplicates in the
                    // file appear unchanged.
                    currentRecord.setIndex(e_index);

                    output.add(currentRecord);
                }
            } catch (FileNotFoundException e) {
                showErrorMessage(context,
                        context.getString(R.string.logger_error_finding_file_title),
                        context.getString(R.string.logger_error_finding_file_message));
                e.printStackTrace();
            } catch (IOException e) {
                showErrorMessage(context,
                        context.getString(R.string.logger_error_opening_log_title),
                        context.getString(R.string.logger_error_opening_log_message));
                e.printStackTrace();
            } catch (IllegalStateException e) {
                // Commons CSV raises this from get when the parser holds no header map.
                showErrorMessage(context,
                        context.getString(R.string.logger_error_wrong_format_title),
                        context.getString(R.string.logger_error_wrong_format_message));
                e.printStackTrace();
            } catch (NumberFormatException e) {
                // Must come before the IllegalArgumentException branch, its superclass, or it
                // would never be reached.
                showErrorMessage(context,
                        context.getString(R.string.logger_error_formatting_title),
                        context.getString(R.string.logger_error_formatting_message));
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                showErrorMessage(context,
                        context.getString(R.string.logger_error_wrong_format_title),
                        context.getString(R.string.logger_error_wrong_format_message));
            } finally {
                // Each close has its own try, so a failure closing one reader does not stop the
                // others from closing.
                if (csvParser != null) {
                    try {
                        csvParser.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // After a caught error, output still holds the rows parsed before it, possibly none, so a
        // partial log is returned rather than null.
        return output;
    }
}
