package com.rendato.util.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs in a JVM of its own (the pom forks per class): TomcatHelper caches what it reads. */
public class TomcatHelperNoTomcatTest
{
    @Test
    public void givesNoPortWithoutTomcatAndReadsPhysicalMemory()
    {
        assertEquals(-1, TomcatHelper.getNonSSLPort());
        assertTrue(TomcatHelper.getTotalPhysMemSize() > 0);
    }
}
