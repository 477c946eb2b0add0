package com.rendato.util.perf;

import com.rendato.util.MutableInt;
import com.rendato.util.log.ErrorLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Class to assist modules in logging the given name/value pairs into a file.
 *  
 *     Data is logged regularly depending on when addData() is invoked.   
 *     A new file is started when the day of the month changes.
 */
public class PerfDataLogger {

    // CONSTANTS 
    private final static int MAX_HEADER_LENGTH = 64;
    private final static int BUFFER_SIZE = 2048;

    // FIELDS
    private File               outDir;
    private File               outFile;
    private DataOutputStream   outStream;
    
    // Status of this class
    public enum Status_e {
        ALL_OK,
        UNKNOWN_ERROR,
        NO_OUT_DIR,
        WRITE_NOT_ALLOWED,
        UNABLE_TO_WRITE_HEADER,
        UNABLE_TO_WRITE_RECORD
    }
    
    // State of this class
    enum State_e {
        INIT_STATE,              //this is the initial state and valid only after the file is
                                    //closed or before any data is received
        FILE_OPENED_STATE,     // file opened, header not yet written
        ADDING_RECORDS_STATE   // header written, records are being added
    }

    // Keep track of the state of the logger
    /**
     * status stays UNKNOWN_ERROR until setDir() records the directory check.
     */
    private Status_e    status = Status_e.UNKNOWN_ERROR;
    private State_e     currentState = State_e.INIT_STATE;
    
    // Date stuff
    private String      dateString;
    private int         startDay;
    private Calendar    calendar;

    // internal file name pieces
    private String      filePrefix = "pdat_";
    private String      fileSuffix = ".out";

    // column names and headers are used lazily in writing header into file
    private String []   columnNames;    // column names
    private Map<String, String> headers;       // static info at the start of file

    private int         maxDataHeaderLen = MAX_HEADER_LENGTH;
    private int         maxGenHeaderLen = MAX_HEADER_LENGTH;

    /** 
     * Constructor 
	 *
	 * @param directory The directory to which the file will be written to.
	 * @param columnNames An array of names of data columns to be logged
	 * @param headers A map of key=value pair to be recorded in the header.
     * 
     */
    public PerfDataLogger(
        String directory,
        String [] columnNames,
        Map<String, String> headers
    ) {
        setDir(directory);
        calendar = Calendar.getInstance();
        this.columnNames = columnNames;
        this.headers = headers;
    }

    /** 
     * Attempts to set the operation folder and handles errors.
	 *
	 * @param dirname The directory to which the file will be written to.
	 *
     */
    private void setDir(String dirname) {

        // can't change once we've started
        if (currentState != State_e.INIT_STATE)
            return;

        // set the directory
        outDir = new File(dirname);
        // mkdirs also creates missing parent directories.
        if (!outDir.exists() && !outDir.mkdirs()) {
            ErrorLog.log(
                "PerfDataLogger: could not create directory " + dirname
            );
            status = Status_e.NO_OUT_DIR;
            return;
        }
        
        if (outDir.canWrite()) {
            status = Status_e.ALL_OK;
        } else {
            ErrorLog.log(
                "PerfDataLogger: cannot write to directory " + dirname
            );
            status = Status_e.WRITE_NOT_ALLOWED;
        }
    }

    /**
     * Opens the output file. Checks and handles errors
	 *
     */
    private void newDataOutFile() {
        // A file is opened only while status is ALL_OK. Otherwise the state stays INIT_STATE.
        if (status == Status_e.ALL_OK) {
            getNextFileReady();
            if (status == Status_e.ALL_OK)
                currentState = State_e.FILE_OPENED_STATE;
        }
    }

    /**
     * Opens the output file.
	 *
     */
    private void getNextFileReady() {

        updateFilenameFilterParams();

        // get list of matching filenames
        FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String fileName)
                {
                  // regionMatches requires today's date string right after the prefix. Numbering
                  // therefore only counts today's files and starts at 1 on a new day.
                  return fileName.endsWith(fileSuffix) &&
                         fileName.startsWith(filePrefix) &&
                         fileName.regionMatches(
                             filePrefix.length(),
                             dateString, 0, dateString.length()
                         );
                }
            };

        String [] fileNames = outDir.list(filter);
        // list() returns null if outDir is not a directory or cannot be read.
        if (fileNames == null) {
            status = Status_e.UNKNOWN_ERROR;
            return;
        }
            
        String fname = getNextAvailFilename(fileNames);
        try {
            outFile = new File(outDir, fname);
            FileOutputStream fs = new FileOutputStream(outFile);
            BufferedOutputStream bfs = new BufferedOutputStream(
                fs, BUFFER_SIZE);
            outStream = new DataOutputStream(bfs);
        } catch (Exception e) {
            ErrorLog.log(
                "PerfDataLogger: could not open file " +
                outFile + ": " + e);
            status = Status_e.UNKNOWN_ERROR;
        }
    }

    /**
     * Calculates the first part of the output file name.
	 *
     */
    private void updateFilenameFilterParams() {
        StringBuffer sb = new StringBuffer(8);
        calendar.setTime(new Date());
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Day and month are zero-padded and the year follows, giving a fixed 8-character DDMMYYYY
        // string. Day 5 of month 3 starts "0503".
        if (startDay < 10)
            sb.append('0');
        sb.append(startDay);
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month < 10)
            sb.append('0');
        sb.append(month);
        sb.append(calendar.get(Calendar.YEAR));
        dateString = sb.toString();
    }

    /**
     * Calculates the next output file name based on what is available.
	 *
     */
    private String getNextAvailFilename(String [] existingFiles) {
        int hiVal = 0;
        StringBuffer sb = new StringBuffer(25);

        for (int i = 0; i < existingFiles.length; i++) {
            sb.setLength(0);
            sb.append(existingFiles[i]);
            // This is the length of the counter between "<date>_" and the suffix. For "pdat_" + 8
            // date chars + "_12.out" (20 chars), 20 - 4 - 5 - 8 - 1 = 2.
            int midNumLength = sb.length() - fileSuffix.length() - 
                filePrefix.length() - dateString.length() - 1;
            char [] midNum = new char [midNumLength];
            sb.getChars(
               sb.length() - fileSuffix.length() - midNumLength, 
               sb.length() - fileSuffix.length(),
               midNum, 0);
            sb.setLength(0);
            sb.append(midNum);
            try {
                // A counter that is not numeric is ignored and does not affect numbering.
                int val = Integer.parseInt(sb.toString());
                hiVal = Math.max(hiVal, val);
            } catch (Exception ignore) {}
        }
        
        // The name is one past the highest counter found, so existing files are never reused. With
        // no files for today it is "_1".
        hiVal++;
        sb.setLength(0);
        sb.append(filePrefix);
        sb.append(dateString);
        sb.append('_');
        sb.append(hiVal);
        sb.append(fileSuffix);
        return sb.toString();
    }

    /**
     * closes the output file and resets state to INIT for restart.
	 *
     */
    private void endDataOutFile() {
        if (outStream != null)
            try {
                outStream.close();
            } catch (Exception ignore) {}
        // Back in INIT_STATE, the next addData opens a new numbered file rather than appending.
        currentState = State_e.INIT_STATE;
    }

    /**
     * Stops this logger and does the cleanup
	 *
     */
    public void stop() {
        endDataOutFile();
    }

    /**
     * Adds the given data to this logger.
     *
     * @see PerfDataCollector
     */
    public void addData(Map<String, Number> data) {

        if (currentState == State_e.INIT_STATE) {
            newDataOutFile();
            // No file could be opened: status keeps the cause.
            if (currentState == State_e.INIT_STATE)
                return;
        } else if (currentState == State_e.ADDING_RECORDS_STATE) {
            // if date changed create a new file
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Rollover is checked only when a sample arrives, so the new file starts with the
            // first sample after the day changes.
            if (calendar.get(Calendar.DAY_OF_MONTH) != startDay) {
                endDataOutFile();
                newDataOutFile();
                // No new file could be opened: status keeps the cause.
                if (currentState == State_e.INIT_STATE)
                    return;
            }
        }

        if (currentState == State_e.FILE_OPENED_STATE) {
            try {
                writeHeader();
            } catch (Exception e) {
                ErrorLog.log(
                    "PerfDataLogger: error writing to file " +
                     outFile + ": " + e);
                status = Status_e.UNABLE_TO_WRITE_HEADER;
                endDataOutFile();
                return;
            }
            // The header is written once per file, before its first record.
            currentState = State_e.ADDING_RECORDS_STATE;
        }

        try {
            writeRecord(data);
            outStream.flush();
        } catch (Throwable e) {
            ErrorLog.log(
                "PerfDataLogger: error writing to file " +
                outFile + ": " + e);
            status = Status_e.UNABLE_TO_WRITE_RECORD;
            endDataOutFile();
        }

    }

    /**
     * Returns the status of this logger.
     *
     * @return the status of this logger.
     * @see Status_e
     */
    public Status_e getStatus() {
        return status;
    }

    /**
     * Writes out the headers (static and dynamic).
     */
    private void writeHeader() throws IOException {
        // Layout: a fixed leading int, format version 1, column count, header count, header field
        // width, column field width, then the fixed-width header strings and column names.
        outStream.writeInt(0xe7e1e4e6);
        outStream.writeInt(1);
        outStream.writeInt(columnNames.length);
        outStream.writeInt( (headers != null) ? headers.size() : 0 );
        // With no headers the width stays 0 and no header strings follow.
        maxGenHeaderLen = 0;
        if (headers != null) {
            Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
            while (iter.hasNext()) {
            	Map.Entry<String, String> e = iter.next();
                int len = e.getKey().length() + 1 + e.getValue().length();
                if (len > maxGenHeaderLen)
                    maxGenHeaderLen = len;
            }
            // +2 leaves room for the trailing '0' and at least one NUL. "program=Test" (12 chars)
            // as the longest entry gives 14.
            maxGenHeaderLen += 2;
        }
        outStream.writeInt(maxGenHeaderLen);
        maxDataHeaderLen = 0;
        for (int i = 0; i < columnNames.length; i++) {
            int len = columnNames[i].length();
            if (len > maxDataHeaderLen)
                maxDataHeaderLen = len;
        }
        // "Test1" (5 chars) as the longest column name gives a 7-byte field.
        maxDataHeaderLen += 2;
        outStream.writeInt(maxDataHeaderLen);
        if (headers != null) {
            Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
            while (iter.hasNext()) {
            	Map.Entry<String,String> e = iter.next();
                writeString(e.getKey() + "=" + e.getValue(), maxGenHeaderLen);
            }
        }
        for (int i = 0; i < columnNames.length; i++)
            writeString(columnNames[i], maxDataHeaderLen);
        outStream.flush();
    }

    /**
     * Writes out the given performance data as a record for this sample.
     *
     * @param data a map containing the data to be written to the file.
     * @see PerfDataCollector
     */
    private void writeRecord(Map<String, Number> data) throws IOException {
        writeTimeStamp();
        for (int i = 0; i < columnNames.length; i++) {
            // get the appropriate data.
            double value = 0;
            // Values are written in columnNames order. A column missing from the map is written as
            // 0.0.
            Number n = data.get(columnNames[i]);
            if (n != null)
                value = n.doubleValue();
            outStream.writeDouble(value);
        }
    }

    /**
     * Writes out the time in Secs and fractional secs for this sample.
     */
    private void writeTimeStamp() throws IOException {
        // Epoch seconds as a double, with milliseconds in the fraction.
        outStream.writeDouble(System.currentTimeMillis()/1000.0);    // record the time in secs and msecs
    }

    /**
     * Records the given string as a fixed length field in the given number of bytes,
     * padded with NUL characters and ending with the character '0'.
     *
     * @param s the string to be recorded.
     * @param maxHeaderLen the maximum length allowed for this field.
     */
    private void writeString(String s, int maxHeaderLen) throws IOException {
        StringBuffer sb = new StringBuffer(maxHeaderLen);
        sb.append(s);
        // setLength pads with NUL characters. With the widths computed in writeHeader, the text
        // always fits before the final byte.
        sb.setLength(maxHeaderLen);
        sb.setCharAt(maxHeaderLen - 1, '0');
        // writeByte keeps only the low 8 bits of each char, so only single-byte characters
        // survive.
        for (int i = 0; i < maxHeaderLen; i++)
            outStream.writeByte(sb.charAt(i));
    }

/***************************************************************************************************************/
    // test driver
    public static void main(String [] args) {
        try {
            System.out.println("Starting PerfDataLogger ...");
            String [] cols = {"Test1", "Test2", "Test3", "Test4"};
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("program", "Test");
            headers.put("version", "1.0");
            PerfDataLogger logger = new PerfDataLogger("./perf", cols, headers);
            System.out.println("PerfDataLogger created: " + logger.getStatus());

            Map<String, Number> data = new HashMap<String, Number>();
            MutableInt d1 = new MutableInt(1), d2 = new MutableInt(2),
                d3 = new MutableInt(3), d4 = new MutableInt(4);
            data.put("Test1", d1);
            data.put("Test2", d2);
            data.put("Test3", d3);
            data.put("Test4", d4);
            for (int i = 0; i < 10; i++) {
                logger.addData(data);
                d1.setValue(d1.intValue() + 1);
                d2.setValue(d2.intValue() + 1);
                d3.setValue(d3.intValue() + 1);
                d4.setValue(d3.intValue() + 1);
            }
            logger.stop();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
