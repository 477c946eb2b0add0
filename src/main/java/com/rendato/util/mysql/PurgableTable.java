package com.rendato.util.mysql;

/**
 *  Class PurgableTable
 *
 *  Class PurgableTable provides a structure to contain information
 * about a database table that can be deleted without affecting the
 * overall operation of the system.
 */

public class PurgableTable
    implements Comparable
{
    // Member variables
    private String  name;
    private long    startTime;
    private long    endTime;
    private int     listIndex;

    // Methods

    PurgableTable (String  tableName, long tableStartTime,
                   long  tableEndTime, int    index)
    {
        name = tableName;
        startTime = tableStartTime;
        endTime = tableEndTime;
        listIndex = index;
    }

    /**
     * Equality uses only startTime, matching compareTo. Two tables with the same start time are
     * equal whatever their names.
     */
    public boolean equals (Object  other)
    {
        PurgableTable  table = (PurgableTable)other;

        return (startTime == table.startTime);
    }

    public int compareTo (Object  other)
    {
        PurgableTable  table = (PurgableTable)other;
        // This returns the sign of the difference rather than the difference itself, so large long
        // gaps cannot overflow an int.
        long  diff = startTime - table.startTime;

        return (diff < 0 ? -1 : diff > 0 ? 1 : 0);
    }

    public String toString ()
    {
        return (name + ": " + startTime + " - " + endTime);
    }

    // Getter methods

    public String getName () { return (name); }
    public long getStartTime () { return (startTime); }
    public long getEndTime () { return (endTime); }
    public int getListIndex () { return (listIndex); }
}
