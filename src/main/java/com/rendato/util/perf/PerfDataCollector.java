package com.rendato.util.perf;

import java.util.Map;

/**
 * An interface for a collector of performance data.
 */
public interface PerfDataCollector {

    /**
     * Return the names of the performance params which PerfDataLogger would be
     * logging.
     *
     * @return string array of column names.
     */
    String [] getPerfDataColumnNames();

    /**
     * Return the performance data which PerfDataLogger would be logging.
     *
     * @param pdData a map to load with performance data collected.
     */
    void getPerfData(Map<String, Number> pdData);
}
