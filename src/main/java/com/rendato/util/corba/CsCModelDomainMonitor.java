package com.rendato.util.corba;

import com.rendato.spectrum.core.idl.CsCException.CsCSpectrumException;
import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;
import com.rendato.util.thread.ThreadPool;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;

/**
 * A CORBA object monitor that determines which naming server(s) to use based
 * on the CsC model domain hierarchy. The model domain hierarchy is obtained
 * from the main location server, or from the backup location server if the
 * main one cannot be reached.
 * 
 */
public class CsCModelDomainMonitor extends CORBAObjectMonitor {

    //Service type used when requesting the map entry list from the location server
    private static final int LANDSCAPE_SERVICE_TYPE = 65793;
    
    /**
     * The object name, set by the constructors that take one and by setObjectName. The
     * constructor that takes an object leaves it null until a name is set; no entry's first host
     * label can equal null, and the host list then comes back empty.
     */
    private String primaryHostName = null;
    private String mainLocationServer = null;
    private String backupLocationServer = null;

    /**
     * Creates a new CORBA object monitor with the specified parameters.
     * 
     * @param helper
     *            the helper object
     * @param objectName
     *            the stringified name of the CORBA object
     * @param idlInterfaceClass
     *            the CORBA IDL class
     * @param pollingInterval
     *            the polling interval (in milliseconds)
     * @param threadPool
     *            the thread pool (which must have at least one thread in it
     *            (not inlcuding the main thread)
     * @param mainLocServ
     *            main locations server stringified name
     * @param backupLocServ
     *            backup locations server stringified name
     */
    public CsCModelDomainMonitor(CORBAHelper helper, String objectName, Class idlInterfaceClass, int pollingInterval,
            ThreadPool threadPool, String mainLocServ, String backupLocServ) {
        super(helper, objectName, idlInterfaceClass, pollingInterval, threadPool);
        this.primaryHostName = objectName;
        this.mainLocationServer = mainLocServ;
        this.backupLocationServer = backupLocServ;
    }

    /**
     * Creates a new CORBA object monitor with the specified parameters.
     * 
     * @param helper
     *            the helper object
     * @param objectName
     *            the stringified name of the CORBA object
     * @param idlInterfaceClass
     *            the CORBA IDL class
     * @param pollingInterval
     *            the polling interval (in milliseconds)
     * @param timer
     *            the timer to run the poll on
     * @param mainLocServ
     *            main locations server stringified name
     * @param backupLocServ
     *            backup locations server stringified name
     */
    public CsCModelDomainMonitor(CORBAHelper helper, String objectName, Class idlInterfaceClass, int pollingInterval,
            Timer timer, String mainLocServ, String backupLocServ) {
        super(helper, objectName, idlInterfaceClass, pollingInterval, timer);
        this.primaryHostName = objectName;
        this.mainLocationServer = mainLocServ;
        this.backupLocationServer = backupLocServ;
    }

    /**
     * Creates a new CORBA object monitor with the specified parameters. The
     * default CORBA helper will be used.
     * 
     * @param obj
     *            the CORBA object to monitor (which must be of a class that
     *            implements the <code>IDLEntity</code> interface).
     * @param idlInterfaceClass
     *            the CORBA interface class (i.e., the one that has the
     *            <code>_get_id()</code> method
     * @param pollingInterval
     *            the polling interval (in milliseconds)
     * @param mainLocServ
     *            main locations server stringified name
     * @param backupLocServ
     *            backup locations server stringified name
     * 
     * @throws org.omg.CORBA.BAD_OPERATION
     *             if the CORBA object is not of a class that implements the
     *             <code>IDLEntity</code> interface
     */
    public CsCModelDomainMonitor(org.omg.CORBA.Object obj, Class idlInterfaceClass, int pollingInterval,
            String mainLocServ, String backupLocServ) {
        super(obj, idlInterfaceClass, pollingInterval);
        this.mainLocationServer = mainLocServ;
        this.backupLocationServer = backupLocServ;
    }

    /**
     * Creates a new CORBA object monitor with the specified parameters. The
     * default CORBA helper will be used.
     * 
     * @param objectName
     *            the stringified name of the CORBA object to monitor
     * @param idlInterfaceClass
     *            the CORBA interface class (i.e., the one that has the
     *            <code>_get_id()</code> method
     * @param pollingInterval
     *            the polling interval (in milliseconds)
     * @param mainLocServ
     *            main locations server stringified name
     * @param backupLocServ
     *            backup locations server stringified name
     */
    public CsCModelDomainMonitor(String objectName, Class idlInterfaceClass, int pollingInterval, String mainLocServ,
            String backupLocServ) {
        super(objectName, idlInterfaceClass, pollingInterval);
        this.primaryHostName = objectName;
        this.mainLocationServer = mainLocServ;
        this.backupLocationServer = backupLocServ;
    }

    /**
     * Creates a new CORBA object monitor with the specified parameters. The
     * default CORBA helper will be used.
     * 
     * @param objectName
     *            the stringified name of the CORBA object to monitor
     * @param idlInterfaceClass
     *            the CORBA interface class (i.e., the one that has the
     *            <code>_get_id()</code> method
     * @param pollingInterval
     *            the polling interval (in milliseconds)
     * @param timer
     *            the timer to run the poll on
     * @param mainLocServ
     *            main locations server stringified name
     * @param backupLocServ
     *            backup locations server stringified name
     */
    public CsCModelDomainMonitor(String objectName, Class idlInterfaceClass, int pollingInterval, Timer timer,
            String mainLocServ, String backupLocServ) {
        super(objectName, idlInterfaceClass, pollingInterval, timer);
        this.primaryHostName = objectName;
        this.mainLocationServer = mainLocServ;
        this.backupLocationServer = backupLocServ;
    }

    /**
     * Sets the name that is used to look up this object, which is also the primary host name
     * whose landscape gives the naming service hosts.
     * @param name the name.
     */
    public void setObjectName(String name) {
        super.setObjectName(name);
        this.primaryHostName = name;
    }

    /**
     * Overrides CORBAObjectMonitor implementation to return the naming service
     * hosts taken from the model domain hierarchy
     */
    protected String[] getNamingServiceHosts() {
        // Returns the host names of every entry in the primary host's landscape, lowest precedence
        // first. The array is empty when neither location server answers or the primary host is
        // not listed.
        MapEntry[] mapEntries = getDomainHierarchy();

        // order entries by ascending precedence value
        for (int i = 0; i < mapEntries.length - 1; i++) {
            // Only out-of-order neighbours are swapped, and the scan restarts after each swap, so
            // entries of equal precedence keep the server's order. Example: precedences 3,1,2
            // become 1,3,2; the scan restarts, they become 1,2,3, and a pass with no swap ends the
            // loop.
            if (mapEntries[i].precedence > mapEntries[i + 1].precedence) {
                MapEntry tmp = mapEntries[i];
                mapEntries[i] = mapEntries[i + 1];
                mapEntries[i + 1] = tmp;
                // Set to -1 because the loop increment brings it back to 0.
                i = -1; // need to re-iterate from the first pair
            }
        }

        String[] nsHosts = new String[mapEntries.length];
        for (int i = 0; i < mapEntries.length; i++) {
            nsHosts[i] = mapEntries[i].hostName;
        }
        return nsHosts;
    }

    private MapEntry[] getDomainHierarchy() {
        ArrayList entries = new ArrayList();

        CsCLocServMapInt map = null;
        try {
            // The main location server is tried first. Any Throwable, including a missing class,
            // falls back to the backup server; if the backup also fails, map stays null.
            map = (CsCLocServMapInt) helper.getObjectImplementation(
                    Class.forName("com.rendato.spectrum.core.idl.CsCLocServMapInt"), mainLocationServer,
                    mainLocationServer, false);

        } catch (Throwable t) {
            try {
                map = (CsCLocServMapInt) helper.getObjectImplementation(
                        Class.forName("com.rendato.spectrum.core.idl.CsCLocServMapInt"), backupLocationServer,
                        backupLocationServer, false);
            } catch (Throwable e) {
            }
        }

        // A CsCSpectrumException from the map query is dropped and leaves the result empty.
        try {
            // A null map gives an empty list, so the caller gets an empty result rather than an
            // error.
            MapEntry[] mapEntries = map != null ? map.getMapEntryList(LANDSCAPE_SERVICE_TYPE) : new MapEntry[0];
            // 0 marks "no match", so a matching entry whose own handle is 0 also yields an empty
            // result.
            int landscapeHandle = 0;
            for (int i = 0; i < mapEntries.length; i++) {
                // Only the first dot-separated label is compared, so "alpha.beta" matches a
                // primary host name of "alpha".
                StringTokenizer tokenizer = new StringTokenizer(mapEntries[i].hostName, ".");
                if (tokenizer.nextToken().equals(primaryHostName)) {
                    landscapeHandle = mapEntries[i].lscpeHandle;
                    break;
                }
            }
            
            if (landscapeHandle != 0) {
                // Every entry sharing the handle is kept, including the primary host's own entry.
                for (int i = 0; i < mapEntries.length; i++) {
                    if (mapEntries[i].lscpeHandle == landscapeHandle) {
                        entries.add(mapEntries[i]);
                    }
                }
            }
        } catch (CsCSpectrumException e) {
        }

        return (MapEntry[])entries.toArray(new MapEntry[entries.size()]);
    }
}
