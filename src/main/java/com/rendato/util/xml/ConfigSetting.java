/*
 * Holds one configuration value under its tag, with delimiter, display and distribution flags,
 * stamped with its creation time in milliseconds.
 */
package com.rendato.util.xml;

import com.rendato.util.ValueHelper;

class ConfigSetting
{
    String tag;
    Object value;
    
    char   delimiter = ValueHelper.DEFAULT_DELIM_CHAR;
    boolean displayable = true;
    boolean distribute = false;
    
    long    timeStamp = 0;
    
    private ConfigSetting() {}
    
    ConfigSetting( String tag,
                   Object value )
    {
        this.tag = tag;
        this.value = value;
        this.timeStamp = System.currentTimeMillis();
    }
    
    /**
     * Compares flags and value only; tag and timestamp are ignored, so settings created at
     * different times with equal contents match.
     */
    boolean equals( ConfigSetting other )
    {
        return (this.delimiter == other.delimiter 
                   && this.displayable == other.displayable
                   && this.distribute  == other.distribute
                   && ValueHelper.valuesEqual( this.value, other.value )); 
    }
}
