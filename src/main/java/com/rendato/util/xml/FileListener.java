/*
 * Adapts file-watch callbacks to an XmlConfig, forwarding each added, removed or changed file to
 * the method of the same name on the config given at construction.
 */
package com.rendato.util.xml;

import com.rendato.util.loader.FileChangeListener;

import java.io.File;

class FileListener implements FileChangeListener
    {
    XmlConfig config;
    
    FileListener( XmlConfig config )
        {
        this.config = config;
        }
    
    @Override
    public void fileAdded(File newFile)
        {
        this.config.fileAdded(newFile);
        }

    @Override
    public void fileRemoved(File oldFile)
        {
        this.config.fileRemoved(oldFile);
        }

    @Override
    public void fileChanged(File changedFile)
        {
        this.config.fileChanged(changedFile);
        }

    }
