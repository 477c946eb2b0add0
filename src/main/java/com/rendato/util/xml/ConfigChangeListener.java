/*
 * Listener for configuration changes, each reported by tag with old and new values.
 */
package com.rendato.util.xml;

public interface ConfigChangeListener
{
    
    void beginConfigChange();
    
    void configChanged( String tag,
                        Object oldVal,
                        Object newVal );
    
    void endConfigChange();
}
