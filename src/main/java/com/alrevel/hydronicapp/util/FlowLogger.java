/*
 * Keeps flow measurements in memory and moves them to and from a CSV file. addFlowRecord
 * timestamps each valid reading and appends it to the inherited mLoggedRecords list, while
 * pressure readings are refused. saveRecords numbers the in-memory records from 1 and writes one
 * CSV row per record under headers taken from string resources. loadRecordsForViewing reads such a
 * file back into new Record objects by header name and returns them without touching
 * mLoggedRecords. Both directions build and parse dates with DATE_FORMAT in the device's current
 * locale, so a file reads back as written only while that locale is the same.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class FlowLogger extends Logger
{
    /* Overridden Methods ******************************************************/

    @Override
    public boolean addFlowRecord(double DeltaP, UHHUnits DPUnit,
                                 double Flow, UHHUnits FlowUnit, Valve Valve,
                                 Sensor FirstSensor, Sensor SecondSensor,
                                 double HandlePos)
    {
        // Stays false when the guard below rejects the reading, so callers can tell a dropped
        // measurement from a stored one.
        boolean Added = false;

        // A valve and the first sensor are required, but SecondSensor may be null; saveRecords
        // then writes DEFAULT_MAC in its column.
        if((Valve != null) && (FirstSensor != null))
        {
            // The record time is wall-clock milliseconds since the epoch, which saveRecords later
            // formats with DATE_FORMAT.
            Long Date = System.currentTimeMillis();
            Record MeasurementRecord = new Record(Date, DeltaP, DPUnit, Flow,
                                                  FlowUnit, Valve, FirstSensor,
                                                  SecondSensor, HandlePos);
            // The result of the list's add is returned as is.
            Added = mLoggedRecords.add(MeasurementRecord);
        }

        return Added;
    }

    /**
     * Nothing is stored, and the false result tells the caller the reading was not logged.
     */
    @Override
    public boolean addPressureRecord(Sensor PressureSensor)
    {
        // flow loggers do not record pressure readings
        return false;
    }

    /**
     * Overwrites SaveFile with a header row followed by one row per logged record. Failures are
     * only printed, so the caller gets no signal and the file may stop partway.
     */
    @Override
    public void saveRecords(Context context, File SaveFile)
    {
        FileWriter FileOut = null;
        CSVPrinter CSVFilePrinter = null;
        BufferedWriter TextWriter = null;

        try
        {
            // FileWriter on a File replaces any existing content rather than appending.
            FileOut = new FileWriter(SaveFile);
            TextWriter = new BufferedWriter(FileOut);
            // The header order here must match the argument order of printRecord below, because
            // columns are written by position while loadRecordsForViewing reads them by these
            // names.
            CSVFormat CSVHeaderFormat =
                    CSVFormat.DEFAULT.withHeader(
                        context.getString(R.string.record_id_header),
                        context.getString(R.string.record_date),
                        context.getString(R.string.record_valve_make_header),
                        context.getString(R.string.record_valve_model_header),
                        context.getString(R.string.record_first_sensor_mac_header),
                        context.getString(R.string.record_second_sensor_mac_header),
                        context.getString(R.string.record_dp_header),
                        context.getString(R.string.record_dp_unit_header),
                        context.getString(R.string.record_flow_header),
                        context.getString(R.string.record_flow_unit_header),
                        context.getString(R.string.record_handle_pos_header));
            // CSVPrinter writes the header row as soon as it is built, so an empty or null record
            // list still produces a file with only the header line.
            CSVFilePrinter = new CSVPrinter(TextWriter, CSVHeaderFormat);

            Iterator<Record> LoggedRecords;
            Record NextRecord;
            // Numbering restarts at 1 on every save. For example, three logged records are written
            // with IDs 1, 2 and 3 in list order.
            int RecordNumber = 1;
            Locale CurrentLocale;

            if((mLoggedRecords != null) && !mLoggedRecords.isEmpty())
            {
                LoggedRecords = mLoggedRecords.iterator();
                while(LoggedRecords.hasNext())
                {
                    NextRecord = LoggedRecords.next();
                    // The index is stored back into the in-memory record, so after a save each
                    // record's index matches the ID written for it.
                    NextRecord.setIndex(RecordNumber);

                    String Index = String.valueOf(RecordNumber);

                    // From Android N the primary locale comes from the locale list. Older versions
                    // only offer the single deprecated locale field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        CurrentLocale = context.getResources().getConfiguration()
                                               .getLocales().get(0);
                    }
                    else
                    {
                        CurrentLocale = context.getResources().getConfiguration().locale;
                    }

                    // The formatter is rebuilt per record in the current locale, and the loader
                    // parses with the same pattern and locale lookup.
                    SimpleDateFormat DateFormat = new SimpleDateFormat(DATE_FORMAT, CurrentLocale);
                    String RecordDate = DateFormat.format(new Date(NextRecord.getDate()));

                    String ValveMake = NextRecord.getValve().getMake();
                    String ValveModel = NextRecord.getValve().getModel();
                    // Both MAC columns default to DEFAULT_MAC so that a missing sensor still fills
                    // its column and the column count stays fixed.
                    String FirstSensorMAC = DEFAULT_MAC;
                    String SecondSensorMAC = DEFAULT_MAC;
                    if (NextRecord.getFirstSensor() != null)
                    {
                        FirstSensorMAC = NextRecord.getFirstSensor().getMACAddress();
                    }
                    if (NextRecord.getSecondSensor() != null)
                    {
                        SecondSensorMAC = NextRecord.getSecondSensor().getMACAddress();
                    }

                    // Numbers are written with String.valueOf, for example 12.5 becomes "12.5",
                    // which Double.parseDouble reads back on load.
                    String DeltaP = String.valueOf(NextRecord.getDP());
                    String DPUnit = NextRecord.getDpUnit().toString();
                    String Flow = String.valueOf(NextRecord.getFlow());
                    String FlowUnit = NextRecord.getFlowUnit().toString();
                    String Position = String.valueOf(NextRecord.getHandlePos());

                    // output that record to the CSV file
                    CSVFilePrinter.printRecord(Index, RecordDate, ValveMake,
                                               ValveModel, FirstSensorMAC,
                                               SecondSensorMAC, DeltaP, DPUnit,
                                               Flow, FlowUnit, Position);

                    RecordNumber++;
                }
            }
        }
        catch (FileNotFoundException Error)
        {
            Error.printStackTrace();
        }
        catch (IOException Error)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught before
            // this clause to reach its own handler.
            Error.printStackTrace();
        }
        finally
        {
            try
            {
                // Closing the printer first flushes its buffered output. Its close also closes the
                // wrapped writers, and the later close calls on those streams have no further
                // effect.
                if (CSVFilePrinter != null)
                {
                    CSVFilePrinter.close();
                }
                if (TextWriter != null)
                {
                    TextWriter.close();
                }
                if (FileOut != null)
                {
                    FileOut.close();
                }
            }
            catch (IOException CloseError)
            {
                CloseError.printStackTrace();
            }
        }
    }

    /**
     * Returns null when FileLoad is null or does not exist, and an empty list when the file has a
     * header but no rows. If a row fails, the rows read before it are still returned.
     */
    @Override
    public ArrayList<Record> loadRecordsForViewing(Context context, File FileLoad)
    {
        ArrayList<Record> LoadedRecords = new ArrayList<>();
        // These inherited fields are set on every load, so the valve lookup always uses the
        // manager for the current application context.
        mApplication = (MainApplication)context.getApplicationContext();

        // grab the valve manager to look up the logged valves
        mValveManager = mApplication.getValveManager(context);

        // A null or missing file returns null, not an empty list, so callers must check for null.
        if (FileLoad != null)
        {
            if (FileLoad.exists())
            {
                FileReader FileIn = null;
                BufferedReader TextReader = null;
                CSVParser CSVFileParser = null;

                try
                {
                    FileIn = new FileReader(FileLoad);
                    TextReader = new BufferedReader(FileIn);
                    // The first line is taken as the header, so values are found by column name
                    // and column order does not matter. withTrim strips surrounding whitespace
                    // from each value.
                    CSVFileParser = new CSVParser(TextReader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withTrim());

                    Iterator<CSVRecord> CSVRecords;
                    CSVRecord NextCSVRecord;

                    // column header names used to read each record
                    String HeaderID = context.getString(R.string.record_id_header);
                    String HeaderDate = context.getString(R.string.record_date);
                    String HeaderMake = context.getString(R.string.record_valve_make_header);
                    String HeaderModel = context.getString(R.string.record_valve_model_header);
                    String HeaderMAC1 = context.getString(R.string.record_first_sensor_mac_header);
                    String HeaderMAC2 = context.getString(R.string.record_second_sensor_mac_header);
                    String HeaderDelta = context.getString(R.string.record_dp_header);
                    String HeaderDPUnit = context.getString(R.string.record_dp_unit_header);
                    String HeaderFlow = context.getString(R.string.record_flow_header);
                    String HeaderFlowUnit = context.getString(R.string.record_flow_unit_header);
                    String HeaderHandle = context.getString(R.string.record_handle_pos_header);

                    String ID;
                    String Date;
                    String Make;
                    String Model;
                    String MAC1;
                    String MAC2;
                    String Delta;
                    String DPUnit;
                    String FlowAmt;
                    String FlowUnit;
                    String HandlePos;

                    Locale CurrentLocale;

                    // getRecords reads every row into memory before the loop starts.
                    CSVRecords = CSVFileParser.getRecords().iterator();
                    while(CSVRecords.hasNext())
                    {
                        NextCSVRecord = CSVRecords.next();
                        ID = NextCSVRecord.get(HeaderID);
                        Date = NextCSVRecord.get(HeaderDate);
                        Make = NextCSVRecord.get(HeaderMake);
                        Model = NextCSVRecord.get(HeaderModel);
                        MAC1 = NextCSVRecord.get(HeaderMAC1);
                        MAC2 = NextCSVRecord.get(HeaderMAC2);
                        Delta = NextCSVRecord.get(HeaderDelta);
                        DPUnit = NextCSVRecord.get(HeaderDPUnit);
                        FlowAmt = NextCSVRecord.get(HeaderFlow);
                        FlowUnit = NextCSVRecord.get(HeaderFlowUnit);
                        HandlePos = NextCSVRecord.get(HeaderHandle);

                        // The saved ID becomes the record index, rather than the row position, so
                        // loaded records keep the numbering they were saved with.
                        int RecordNum = Integer.parseInt(ID);

                        // The locale must be the one used when saving, or DATE_FORMAT may fail to
                        // parse the saved text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            CurrentLocale = context.getResources().getConfiguration()
                                                   .getLocales().get(0);
                        }
                        else
                        {
                            CurrentLocale = context.getResources().getConfiguration().locale;
                        }
                        SimpleDateFormat LoggedDateFormat = new SimpleDateFormat(
                            DATE_FORMAT, CurrentLocale);
                        Date LoggedDate = null;
                        try
                        {
                            LoggedDate = LoggedDateFormat.parse(Date);
                        }
                        catch (ParseException DateError)
                        {
                            // An unreadable date, e.g. from a log saved under other AM/PM markers,
                            // ends the load at this row like an unreadable number.
                            showErrorMessage(context, context.getString(R.string.logger_error_formatting_title), context.getString(R.string.logger_error_formatting_message));
                            DateError.printStackTrace();
                            break;
                        }
                        // This line runs only when parsing succeeded, because the catch above
                        // leaves the loop.
                        Long LoggedTime = LoggedDate.getTime();

                        // The valve is found by the saved make and model through the valve
                        // manager.
                        Valve SavedValve = mValveManager.getValve(Make, Model);

                        // Sensors are rebuilt from the MAC text alone, with a fixed make. The
                        // first column is marked HIGH and the second LOW.
                        Sensor PositiveSensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, MAC1);
                        PositiveSensor.setDirectionState(Sensor.HighLowEnum.HIGH);
                        Sensor NegativeSensor = new Sensor(Sensor.SensorMake.MEAS_SENSOR_MAKE_NAME, MAC2);
                        NegativeSensor.setDirectionState(Sensor.HighLowEnum.LOW);

                        // A non-numeric value throws NumberFormatException and leaves the loop.
                        // For example, if row 3 of 5 has a bad flow value, rows 1 and 2 are
                        // returned after the error message.
                        double DeltaDP = Double.parseDouble(Delta);
                        UHHUnits DeltaUnits = UHHUnits.lookup(DPUnit);
                        double FlowValue = Double.parseDouble(FlowAmt);
                        UHHUnits FlowUnits = UHHUnits.lookup(FlowUnit);
                        double HandlePosition = Double.parseDouble(HandlePos);

                        Record LoadedRecord = new Record(LoggedTime, DeltaDP, DeltaUnits, FlowValue, FlowUnits, SavedValve, PositiveSensor, NegativeSensor, HandlePosition);
                        LoadedRecord.setIndex(RecordNum);
                        LoadedRecords.add(LoadedRecord);
                    }
                }
                catch (FileNotFoundException NotFound)
                {
                    showErrorMessage(context, context.getString(R.string.logger_error_finding_file_title), context.getString(R.string.logger_error_finding_file_message));
                    NotFound.printStackTrace();
                }
                catch (IOException IOErr)
                {
                    showErrorMessage(context, context.getString(R.string.logger_error_opening_log_title), context.getString(R.string.logger_error_opening_log_message));
                    IOErr.printStackTrace();
                }
                catch (IllegalStateException FormatErr)
                {
                    // CSVRecord.get by name throws IllegalStateException when the parser has no
                    // header mapping.
                    showErrorMessage(context, context.getString(R.string.logger_error_wrong_format_title), context.getString(R.string.logger_error_wrong_format_message));
                    FormatErr.printStackTrace();
                }
                catch (NumberFormatException NumberErr)
                {
                    // This catches bad numbers in the ID, pressure difference, flow or handle
                    // columns and shows the same message as an unreadable date.
                    showErrorMessage(context, context.getString(R.string.logger_error_formatting_title), context.getString(R.string.logger_error_formatting_message));
                    NumberErr.printStackTrace();
                }
                catch (IllegalArgumentException DPErr)
                {
                    // NumberFormatException extends IllegalArgumentException, so this clause comes
                    // after it. It catches what remains, such as a header name that is missing
                    // from the file.
                    showErrorMessage(context, context.getString(R.string.logger_error_wrong_format_title), context.getString(R.string.logger_error_wrong_format_message));
                }
                finally
                {
                    // Each close has its own try so that a failure closing one stream still lets
                    // the others close.
                    if (CSVFileParser != null)
                    {
                        try
                        {
                            CSVFileParser.close();
                        }
                        catch (IOException CloseError)
                        {
                            CloseError.printStackTrace();
                        }
                    }
                    if (TextReader != null)
                    {
                        try
                        {
                            TextReader.close();
                        }
                        catch (IOException CloseError)
                        {
                            CloseError.printStackTrace();
                        }
                    }
                    if (FileIn != null)
                    {
                        try
                        {
                            FileIn.close();
                        }
                        catch (IOException CloseError)
                        {
                            CloseError.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                // An existing-file check failing gives null, the same result as a null argument.
                LoadedRecords = null;
            }
        }
        else
        {
            LoadedRecords = null;
        }

        // The list may be partial if a row failed, because rows added before the error are kept.
        return LoadedRecords;
    }
}
