package com.rendato.util.distributed;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.distributed.idl.DistributedServer;
import com.rendato.util.distributed.idl.DistributedServerPOA;
import com.rendato.util.log.DebugLog;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.log.EventLog;
import com.rendato.util.log.LogOutput;
import com.rendato.util.log.XmlOutput;
import com.rendato.util.net.IPAddress;
import com.rendato.util.resource.ResourceManager;
import com.rendato.util.xml.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * The DistributedServerManager class handles distributed server connections and distribution of data
 * and definitions between separate applications. This class enables servers to _distribute_ their
 * UtilApplication definitions, and any _distributed_ data to their peers. DistributedServerManager
 * communicates to its peers through IDL invocation on the
 * com.rendato.util.distributed.idl.DistributedServer interface, which it implements through
 * DistributedServerPOA. Subclasses handle changes from remote servers accordingly.
 * DistributedServerManager handles all of the connections, invocations, and distribution of unhandled data.
 * Subclasses handle any data specific to the subclass, such as Proxy definitions, application
 * records, etc.
 **/
public abstract class DistributedServerManager extends DistributedServerPOA {
//////////////////////////////////////////////////////////////////////////////
// STATIC PUBLIC MEMBERS
//////////////////////////////////////////////////////////////////////////////

    public static final String DEBUG_MODULE = "distserverman";
    public static final String DEBUG_MODULE_DESC = "Distributed Server Manager";
    public static final String DEBUG_SHORT_NAME = "DIST";

//////////////////////////////////////////////////////////////////////////////
// STATIC PRIVATE MEMBERS AND CONSTANTS
//////////////////////////////////////////////////////////////////////////////

    private static final String ADDSLAVE = "addSlave";
    private static final String REMOVESLAVE = "removeSlave";
    private static final String DATAUPDATETOMASTER = "dataUpdateToMaster";
    private static final String DATAUPDATEFROMMASTER = "dataUpdateFromMaster";
    private static final String GETDATAFROMMASTER = "getDataFromMaster";
    private static final String GETMASTERSERVERNAME = "getMasterServerName";
    private static final String REMOVEREMOTESERVERS = "removeRemoteServers";
    private static final String DIST_DEF_NAME = "DistDefData";
    private static final String SAME_MASTER_TAG = DistributedServerManager.class.getName() + ".sameMaster";
    private static final String THIS_MASTER_TAG = DistributedServerManager.class.getName() + ".thisMaster";
    private static final String IS_SLAVE_TAG = DistributedServerManager.class.getName() + ".isSlave";
    private static final String IS_IND_SLAVE_TAG = DistributedServerManager.class.getName() + ".isIndSlave";
    private static final String NO_DIST_DATA_TAG = "noData";
    private static final String BAD_DIST_DATA_TAG = "badData";
    private static final String BAD_DOC_TAG = "badDoc";
    private static final String LISTENER_EX_TAG = "listenerEx";

    static final String MASTER_CONTACTED = "masterContacted";
    static final String MASTER_LOST = "masterLost";
    static final String MASTER_SET = "masterSet";
    static final String SLAVE_LOST = "slaveLost";
    static final String SLAVE_CONTACTED = "slaveContacted";

    static final String EMPTY = "";

    /**
    Classes that distributed data may be read as: the JDK's values, strings, arrays and collections
    of java.lang and java.util (definitions and documents travel as strings); any other class in
    the stream is refused before it is created.
    */
    private static final ObjectInputFilter DIST_DATA_FILTER =
        ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*");

    static CORBAHelper corbaHelper = null;
    static String localName = null;
    static String appName = null;

    static {
        ResourceManager.addResourceBundle("com.rendato.util.distributed.properties.distributed");
    }

//////////////////////////////////////////////////////////////////////////////
// INSTANCE PRIVATE MEMBERS
//////////////////////////////////////////////////////////////////////////////

    private int[] localIP = null;
                                            // cached copy of local server's IP
    private RemoteServer localServer = null;
                                            // cached copy of local server definition
    private ArrayList remoteServers = new ArrayList();
                                            // vector of RemoteServer objects
    private RemoteServer masterServer = null;
                                            // master remote server
    private ArrayList slaveServers = new ArrayList();
                                            // list of local slave servers     
    private InvokeServerThread serverThread = null;
                                            // thread for method invocations
                                            // to handle failures
    private Object masterSync = new Object();
                                            // synchronization lock for
                                            // masterServer
    private Object threadSync = new Object();
                                            // synchronization lock for
                                            // serverThread
    private HashMap listenerMap = new HashMap();
                                            // map of object names keying on
                                            // DistributedListenerReg objects
    private boolean initializing = true;    // flag set in first call to setMasterServer

//////////////////////////////////////////////////////////////////////////////
// STATIC PRIVATE METHODS
//////////////////////////////////////////////////////////////////////////////

    /**
    Creates a valid name for the given object type and application name.
    @param applName a non-null application name
    @param name a non-null server name
    @return a string for the object name; it is of the form "appName@serverName"
    */
    private static String makeObjectName(String applName, String name) {
        return applName + "@" + name;
    }

    /**
    Creates a valid name for the current application.
    @param name a non-null server name
    @return a string for the object name; it is of the form "appName@serverName"
    */
    static String makeObjectName(String name) {
        return makeObjectName(appName, name);
    }

    /**
    Determines if high level debugging is on for the DistributedServerManager class.
    @return true when debugging is on
    */
    static final boolean minDebugOn() {
        return DebugLog.DEBUG_MIN && DebugLog.debugOn(DEBUG_MODULE);
    }

    /**
    Determines if medium level debugging is on for the DistributedServerManager class.
    @return true when debugging is on
    */
    static final boolean modDebugOn() {
        return DebugLog.DEBUG_MOD && DebugLog.debugOn(DEBUG_MODULE);
    }

    /**
    Determines if low level debugging is on for the DistributedServerManager class.
    @return true when debugging is on
    */
    static final boolean maxDebugOn() {
        return DebugLog.DEBUG_MAX && DebugLog.debugOn(DEBUG_MODULE);
    }

    /**
    Prints debugging information.
    @param text a string to print out (assumed to be formatted using HTML)
    */
    static final void debug(String text) {
        DebugLog.log(DEBUG_MODULE, text);
    }

//////////////////////////////////////////////////////////////////////////////
// PROTECTED ABSTRACT METHODS
//////////////////////////////////////////////////////////////////////////////

    /**
    Registers this class as Distributed Server implementation; redeposits
    any object references to objects created with this server as an implementation
    of a distributed server; this must be called before putting things on the local
    server. It should only be called as part of initialization.
    */
    public abstract void initialize();

    /**
    Called when a server definition is removed. The definition is already removed.
    It should return a value if definitions changed from this definition removal.
    It is called only on local server definition changes.
    @param server the server with the definition change (local server)
    @param defObj the definition to be removed
    @return a possible definition to be redistributed as a result of this removal
    */
    protected abstract Object serverDefinitionRemoved(RemoteServer server, CriteriaDefinition defObj);

    /**
    Called when a server definition is added. The definition is already added.
    It should return a value if definitions changed from this definition addition.
    It is called only on local server definition changes or a added slave server's
    definitions.
    @param server the server with the definition change (local or remote server)
    @param defObj the definition to be added
    @return a possible definition to be redistributed as a result of this addition
    */
    protected abstract Object serverDefinitionAdded(RemoteServer server, CriteriaDefinition defObj);

    /**
    Called when the definition handling for a change is over.
    */
    protected abstract void endChange();

    /**
    Called when the master server changes. The server's timeStamp is not changed.
    It is not called on local changes (it is handled by localServerChanged()). All
    local proxies/applications should be reset to a non-client state if the
    given server object is local.
    @param server the new master server, or null if the master was removed
    */
    protected abstract void masterServerChanged(RemoteServer server);

    /**
    Called when the local server definition changes. It is called only on local server
    definition changes.
    @param server the local server
    */
    protected abstract void localServerChanged(RemoteServer server);

    /**
    Returns an object representing all of the current state for all of the locally
    defined servers. This includes local and remote servers deposited in subclass data
    (application data is a type of server definition).
    @return an object representing the state
    */
    protected abstract Object getServerDefinitions();

    /**
    Returns an object representing all of the current state for the given
    servers that are deposited in subclass data. For example, if the local server is
    given, the local server's definition should be returned; if a remote server is
    given, the remote server's definition is returned.
    @param servers the servers whose definitions are wanted
    @return an object representing the state
    */
    protected abstract Object getServerDefinitions(RemoteServer[] servers);

    /**
    Called once when a slave server is added.
    @param server the server that was added
    */
    protected abstract void slaveServerAdded(RemoteServer server);

    /**
    Called once when a slave server is removed. The definitions for the server are to be
    removed from subclass data (they are not removed afterwards).
    @param server the server that was removed
    */
    protected abstract void slaveServerRemoved(RemoteServer server);

    /**
    Replaces all current local server definitions with the ones passed in.
    @param definitions the replacement definitions
    */
    protected abstract void updateDefinitions(Object definitions);

    /**
    Called once when the definitions for a remote server are to be removed. The server
    is the one passed in. All its definitions should be removed from subclass data
    before this call is done.
    @param server the server to be removed
    */
    protected abstract void remoteServerRemoved(RemoteServer server);

//////////////////////////////////////////////////////////////////////////////
// PUBLIC METHODS THAT CAN BE CALLED BY SUBCLASSES
//////////////////////////////////////////////////////////////////////////////

// CONSTRUCTORS 

    /**
    Constructs a new Distributed Manager object. The manager must only be created
    once per process.
    @param helper a non-null CORBAHelper
    @param name a non-null name for the local server
    @param ip a non-null IPAddres of the local server
    @param app a non-null application name the prefixes remote servers in this process
    */
    public DistributedServerManager(CORBAHelper helper, String name, IPAddress ip, String app) {
        this.localIP = ip.getAddressIntArray();
        localName = name;
        corbaHelper = helper;
        appName = app;
        localServer = new RemoteServer(localName, ip);
        addDistributedDataListener(DIST_DEF_NAME, new DistributedDefListener(this));
    }

// LOCAL DEFINITION MANAGEMENT
    
    /**
    Removes the server definition for the local server. This removes the given
    definition, and distributes the changes to all slaves and the master (if it exists).
    @param defObj the server definition to be removed
    */
    public void removeServerDefinition(CriteriaDefinition defObj) {
        Object newDefs = null;
        synchronized (localServer) {
            if (localServer.removeDefinition(defObj)) {
                localServer.setTimeStamp(System.currentTimeMillis());
                newDefs = serverDefinitionRemoved(localServer, defObj);
                endChange();
            }
        }
        if (newDefs != null) {
            distributeDefinitionUpdate(newDefs);
        }
    }

    /**
    Adds the server definition for the local server. This adds the given
    definition, and distributes the changes to all slaves and the master (if it exists).
    @param defObj the server definition to be added
    */
    public void addServerDefinition(CriteriaDefinition defObj) {
        Object newDefs = null;
        synchronized (localServer) {
            if (localServer.addDefinition(defObj)) {
                localServer.setTimeStamp(System.currentTimeMillis());
                newDefs = serverDefinitionAdded(localServer, defObj);
                endChange();
            }
        }
        if (newDefs != null) {
            distributeDefinitionUpdate(newDefs);
        }
    }

    /**
    Adds a new document listener for the specified document name. If a listener was
    previously added, it is not replaced and stays in place; you must first remove a
    listener with the same name to add a new one.
    @param name a non-null string representing a document name
    @param listener a non-null document listener
    */
    public void addDistributedDocumentListener(String name, DistributedDocumentListener listener) {
        if (listener != null && name != null) {
            synchronized (listenerMap) {
                DistributedListenerReg reg = new DistributedListenerReg(listener, DistributedListenerReg.DOC_LISTENER);
                if (listenerMap.get(name) == null) {
                    listenerMap.put(name, reg);
                }
            }
        }
    }

    /**
    Removes a document or data listener for the specified document name.
    @param name the name of a document or data record.
    */
    public void removeDistributedListener(String name) {
        if (name != null) {
            synchronized (listenerMap) {
                listenerMap.remove(name);
            }
        }
    }

    /**
    Adds a new data listener for the specified document name. If a listener was
    previously added, it is not replaced and stays in place; you must first remove a
    listener with the same name to add a new one.
    @param name a non-null string representing a data record name
    @param listener a non-null data listener
    */
    public void addDistributedDataListener(String name, DistributedDataListener listener) {
        if (listener != null && name != null) {
            synchronized (listenerMap) {
                DistributedListenerReg reg = new DistributedListenerReg(listener, DistributedListenerReg.DATA_LISTENER);
                if (listenerMap.get(name) == null) {
                    listenerMap.put(name, reg);
                }
            }
        }
    }
    
    /**
    Gets the distributed data from the master for the specified object.
    @param name the object name
    @return the data; if null, the master does not have any data for this name,
            or the name is null
    */
    private Object getDistDataFromMaster(String name) {
        Object obj = null;
        RemoteServer master = getMasterServer();
        if (master != null && name != null) {
            try {
                byte[] data = (byte[])master.invokeRemoteMethod(DistributedServer.class,
                    GETDATAFROMMASTER, new Object[] { name });
                obj = deSerializeData(name, data);
                if (obj != null && minDebugOn()) {
                    debug("got distributed data from master <b>" + master.getServerName() + 
                        "</b>");
                }
            } catch (RemoteMethodException e) {
                if (e.getTargetException() == null) {
                    ErrorLog.log(DistributedServerManager.class, NO_DIST_DATA_TAG, new Object[] { name, 
                        master.getServerName() });
                }
            }
        }
        return obj;
    }

    /**
    Gets the distributed document for the specified name. It does a remote method
    invocation on the master, and uses the result of that method invocation. Listeners
    are notified when the document changes.    
    @param name the name of a document.
    @return the document; null if there is an error or there is no document with
            the given name available
    */
    public Document getDistributedDocument(String name) {
        if (minDebugOn()) debug("getDistributedDocument starting for <tt>" + name + "</tt>");
        Document doc = null;
        Object obj = getDistDataFromMaster(name);
        if (obj != null) {
            doc = XmlHelper.createDocumentFromString((String)obj);
            if (doc != null && minDebugOn()) {
                debug("got XML document from master <pre>" + 
                    formatXML(XmlHelper.prettyPrintNodeAsString(doc)) + "</pre>");
            }
        }
        if (minDebugOn()) debug("getDistributedDocument ending for <tt>" + name + "</tt>");
        return doc;
    }

    /**
    Calls dataUpdateToMaster() on master if it exists, and then distributes data to all
    slaves by calling dataUpdateFromMaster() on each.
    @param name a non-null data name
    @param obj a non-null data object
    @param master the remote server that is the master
    @return always true
    */
    private boolean distributeData(String name, Object obj, RemoteServer master) {
        byte[] data = serializeData(obj);
        if (master != null) {
            if (minDebugOn()) {
                debug("sending data to master <b>" + master.getServerName() + "</b>");
            }
            invokeRemoteMethod(master, DATAUPDATETOMASTER,
                new Object[] {localName, localIP, name, data, checkForCycle(null)}, MASTER_LOST);
        }
        distributeToSlaves(null, null, DATAUPDATEFROMMASTER,
            new Object[] {localName, localIP, name, data, checkForCycle(null)});
        return true;
    }

    /**
    Calls dataUpdateToMaster() on master if it exists, and then distributes data to all
    slaves by calling dataUpdateFromMaster() on each.
    @param name a non-null document name
    @param doc a non-null document object
    @return true if the document was handled; false if the name or document is null
    */
    public boolean distributeDocument(String name, Document doc) {
        if (minDebugOn()) debug("distributeDocument starting for <tt>" + name + "</tt>");
        if (name != null && doc != null) {
            boolean result = true;
            RemoteServer master = getMasterServer();
            if (slaveServers.size() > 0 || master != null) {
                String xmlString = XmlHelper.writeNodeAsString(doc, true);
                if (minDebugOn()) {
                    debug("distributing XML document<pre>" + 
                        formatXML(XmlHelper.prettyPrintNodeAsString(doc)) + "</pre>");
                }
                result = distributeData(name, xmlString, master);
            }
            if (minDebugOn()) debug("distributeDocument ending for <tt>" + name + "</tt>");
            return result;
        }
        return false;
    }

    /**
    Gets the distributed data from the master for the specified object.
    It does a remote method invocation on the master, and uses the result of that method
    invocation. Listeners are notified when the data changes.
    @param name the name of an object
    @return the data; null if there is an error or there is no data with
            the given name available
    */
    public Object getDistributedData(String name) {
        if (minDebugOn()) debug("getDistributedData starting for <tt>" + name + "</tt>");
        Object obj = getDistDataFromMaster(name);
        if (obj != null && minDebugOn()) {
            debug("got distributed data object of type <tt>" + obj.getClass().getName() + "</tt>");
        }
        if (minDebugOn()) debug("getDistributedData ending for <tt>" + name + "</tt>");
        return obj;
    }

    /**
    Calls dataUpdateToMaster() on master if it exists, and then distributes data to all
    slaves by calling dataUpdateFromMaster() on each.
    @param name a non-null data name
    @param obj a non-null data object; its peers read it only if it is made of java.lang and
        java.util classes (see DIST_DATA_FILTER)
    @return true if the data was handled; false if the name or data is null
    @exception NotSerializableException if the object is not serializable
    */
    public boolean distributeData(String name, Object obj) throws NotSerializableException {
        if (minDebugOn()) debug("distributeData starting for <tt>" + name + "</tt>");
        if (name != null && obj != null) {
            if (!(obj instanceof Serializable)) {
                throw new NotSerializableException();
            }
            boolean result = true;
            RemoteServer master = getMasterServer();
            if (slaveServers.size() > 0 || master != null) {
                result = distributeData(name, obj, master);
            }
            if (minDebugOn()) debug("distributeData ending for <tt>" + name + "</tt>");
            return result;
        }
        return false;
    }

    void clearThread(InvokeServerThread thread) {
        synchronized (threadSync) {
            if (thread == serverThread) {
                serverThread = null;
            }
        }
    }

    /**
    Updates a remote server, setting its status as passed in.
    @param key the remote server that is identified by equals
    @param connected the new status
    */
    private void updateRemoteServerStatus(RemoteServer key, boolean connected) {
        synchronized (remoteServers) {
            int index = remoteServers.indexOf(key);
            if (index >= 0) {
                RemoteServer server = (RemoteServer)remoteServers.get(index);
                server.setConnected(connected);
            }
        }
    }

    /**
    Invokes a remote method call through the given server's peer object. If the server
    already has calls pending in the InvokeServerThread, or the call fails, the call is
    queued on that thread (which is started if needed) for a retry.
    @param server a non-null server
    @param methodName a non-null method name
    @param params an array of parameter objects
    @param tag a tag for an EventLog entry on failure
    @return the object returned by the remote method, or null if the call was queued or failed
    */
    private Object invokeRemoteMethod(RemoteServer server, String methodName, 
            Object[] params, String tag)   {
        Object returnObj = null;
        boolean added = false;
        synchronized (threadSync) {
            if (serverThread != null && serverThread.isRunning() && serverThread.containsServer(server)) {
                added = true;
                server.setConnected(false);
                updateRemoteServerStatus(server, false);
                if (minDebugOn()) {
                    debug("invokeRemoteMethod: adding method <code>" + methodName + 
                        "</code> for server <b>" + server.getServerName() + "</b> to InvokeServerThread");
                }
                serverThread.addMethod(server, methodName, params);
            }
        }
        if (!added) {
            try {
                returnObj = server.invokeRemoteMethod(DistributedServer.class, methodName, params);
            } catch (RemoteMethodException e) {
                if (e.getTargetException() == null) {
                    server.setConnected(false);
                    updateRemoteServerStatus(server, false);
                    EventLog.log(DistributedServerManager.class, tag, new Object[] { 
                        server.getServerName() });
                    synchronized (threadSync) {
                        if (minDebugOn()) {
                            debug("invokeRemoteMethod: method <code>" + methodName + 
                                "</code> for server <b>" + server.getServerName() + "</b> failed");
                        }
                        if (serverThread == null) {
                            if (minDebugOn()) debug("invokeRemoteMethod: starting InvokeServerThread");
                            serverThread = new InvokeServerThread(this);
                            serverThread.start();
                        }
                        serverThread.addMethod(server, methodName, params);
                    }
                }
            }
        }
        return returnObj;
    }

    /**
    Sets the master server. It removes this server's definitions along with all of its
    slaves from the old master server, and adds this server's definitions along with all of the
    slaves to the new master. Throws IllegalArgumentException for invalid input.
    @param name the master server's name
    @param ip the master server's IP address
    @exception IllegalArgumentException if there is a parameter error or if the master server
        is the same as the current master
    */
    public void setMasterServer(String name, IPAddress ip) throws IllegalArgumentException {
        if (name == null || ip == null || name.length() <= 0) {
            throw new IllegalArgumentException("Invalid parameter");
        }
        RemoteServer newMaster = new RemoteServer(name, ip);
        setMasterServer(newMaster);
        masterServerChanged(getMasterServer());
        endChange();
    }

    /**
    Removes the master server reference and distributes the data back to all of the slaves.
    */
    public void removeMasterServer() {
        try {
            setMasterServer(null);
            masterServerChanged(null);
            endChange();
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
    Replaces the master server with the given one (or removes it if null). The local server
    is detached from the old master, and its definitions and those of its slaves are sent
    to the new master; without a new master, the local definitions are distributed to
    the slaves.
    @param newMaster the master that should be added as the new master server, or null
    @exception IllegalArgumentException if the master server is the same as the current
        master, is the local server, or is one of its slaves
    */
    protected void setMasterServer(RemoteServer newMaster) throws IllegalArgumentException {
        synchronized (masterSync) {
            if (newMaster != null) {
                newMaster.setObjectName(makeObjectName(newMaster.getServerName()));
            }
            RemoteServer oldMaster = masterServer;
            if (oldMaster != null && newMaster != null && oldMaster.equals(newMaster)) {
                throw new IllegalArgumentException(SAME_MASTER_TAG);
            }
            if (newMaster != null && newMaster.getServerName().equals(localName)) {
                throw new IllegalArgumentException(THIS_MASTER_TAG);
            }
            if (newMaster != null && slaveServers.contains(newMaster)) {
                throw new IllegalArgumentException(IS_SLAVE_TAG);
            }
            ArrayList slaves = getAllRemoteSlaves();
            if (newMaster != null && slaves.contains(newMaster)) {
                throw new IllegalArgumentException(IS_IND_SLAVE_TAG);
            }
            RemoteServer local = getLocalServer();
            if (newMaster != null) {
                local.setMasterName(newMaster.getServerName());
            } else {
                local.setMasterName(EMPTY);
            }
            local.setTimeStamp(System.currentTimeMillis());
            localServerChanged(local);
            masterServer = newMaster;
            if (oldMaster != null) {
                if (minDebugOn()) {
                    debug("setMasterServer: removing me from old master <b>" +
                        oldMaster.getServerName() + "</b>");
                }
                String[] remServerNames = null;
                String[] remFromMaster = null;
                    // determine if we are making a simple change, changing masters from a master
                    // that is not talking to us. If the new master does not exist, then we need
                    // to remove all remote servers that have no "parent". If the new master exists
                    // then we ensure that that remote server disappears from our list and we don't
                    // need to remove any remote servers.
                if ((newMaster != null && getRemoteServerByName(newMaster.getServerName()) != null) ||
                        slaves.contains(oldMaster)) {
                        // don't remove slaves or master
                    remServerNames = new String[0];
                    remFromMaster = new String[0];
                } else {
                        // must remove slaves
                    RemoteServer[] servers = getRemoteServers();
                    ArrayList nonSlaves = new ArrayList(servers.length);
                    for (int i = 0; i < servers.length; i++) {
                        if (!slaves.contains(servers[i])) {
                            nonSlaves.add(servers[i]);
                        }
                    }
                    remServerNames = new String[nonSlaves.size()];
                    for (int i = 0; i < nonSlaves.size(); i++) {
                        RemoteServer s = (RemoteServer)nonSlaves.get(i);
                        remServerNames[i] = s.getServerName();
                    }
                    remFromMaster = new String[slaves.size()];
                    for (int i = 0; i < slaves.size(); i++) {
                        RemoteServer s = (RemoteServer)slaves.get(i);
                        remFromMaster[i] = s.getServerName();
                    }
                }
                invokeRemoteMethod(oldMaster, REMOVESLAVE,
                    new Object[] {localName, localIP, remFromMaster }, MASTER_LOST);
                removeRemoteServers(null, null, remServerNames, null);
            }
            EventLog.log(DistributedServerManager.class, MASTER_SET, new Object[] {
                newMaster != null ? newMaster.getServerName() : "none" });
            if (masterServer != null) {
                RemoteServer[] slaveArray = toRemoteServerArray(slaves);
                Object defs = getServerDefinitions(slaveArray);
                if (minDebugOn()) {
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < slaveArray.length; i++) {
                        buf.append(slaveArray[i].getServerName() + ",");
                    }
                    debug("setMasterServer: adding me to master <b>" + masterServer.getServerName() +
                        "</b> with defs " + "for <b>" + buf.toString() + "</b>");
                }
                byte[] definitions = (byte [])invokeRemoteMethod(masterServer, ADDSLAVE,
                    new Object[] {localName, localIP, serializeData(defs)}, MASTER_LOST);
                if (definitions != null) {
                    serverContacted(null, masterServer, ADDSLAVE, definitions);
                }
                    // log the contact only when no retry thread exists
                if (serverThread == null) {
                    EventLog.log(DistributedServerManager.class, MASTER_CONTACTED, new Object[] {
                        masterServer.getServerName() });
                }
            } else {
                RemoteServer[] servers = {getLocalServer()};
                Object defs = getServerDefinitions(servers);
                distributeToSlaves(null, null, DATAUPDATEFROMMASTER, new Object[] {
                    localName, localIP, DIST_DEF_NAME, serializeData(defs),
                    checkForCycle(null)});
            }
        }
        if (initializing) {
            initializing = false;
            verifySlaves();
        }
    }

    /**
    Removes the given slave if its reported master is not the local server.
    @param slave the slave server
    @param masterName the master name reported by the slave; ignored if null
    */
    private void verifySlave(RemoteServer slave, String masterName) {
        if (masterName != null) {
            if (minDebugOn()) {
                debug("verify slave <b>" + slave.getServerName() + "</b>: master name is <code>" +
                    masterName + "</code>");
            }
            if (!masterName.equals(localName)) {
                removeSlave(slave.getServerName(), slave.getServerIP().getAddressIntArray(),
                    new String[0]);
            }
        }
    }

    /**
    Asks each slave for its master name and removes the slaves that no longer have the
    local server as their master.
    */
    private void verifySlaves() {
        RemoteServer[] slaves = getSlaveServers();
        for (int i =0; i < slaves.length; i++) {
            String masterName = (String)invokeRemoteMethod(slaves[i], GETMASTERSERVERNAME, null, SLAVE_LOST);
            verifySlave(slaves[i], masterName);
        }
    }

    /**
    Recurses through a list of servers to find all servers that have the given master,
    directly or indirectly.
    @param servers the servers to search
    @param masterName the name of the master to look for
    @param slaveList the list the found slaves are added to
    */
    private void recurseServersForSlaves(RemoteServer[] servers, String masterName, ArrayList slaveList) {
        for (int i = 0 ; i < servers.length; i++) {
            if (servers[i].getMasterName().equals(masterName)) {
                slaveList.add(servers[i]);
                recurseServersForSlaves(servers, servers[i].getServerName(), slaveList);
            }
        }
    }

    /**
    Converts a list of servers a server array.
    @param list a non-null list of RemoteServer objects signifying slaves to the local server
    @return an array of RemoteServer objects
    */
    private RemoteServer[] toRemoteServerArray(ArrayList list) {
        RemoteServer[] servers = new RemoteServer[list.size()];
        for (int i = 0; i < list.size(); i++) {
            servers[i] = (RemoteServer)list.get(i);        
        }
        return servers;
    }

    /**
    Gets a list of RemoteServer objects signifying the local server and all managed servers
    that have this server as their master, directly or indirectly
    @return a non-null list of RemoteServer objects signifying slaves to the local server
    */
    private ArrayList getAllRemoteSlaves() {
        RemoteServer[] servers = getRemoteServers();
        ArrayList slaveList = new ArrayList(servers.length + 1);
        slaveList.add(getLocalServer());
        recurseServersForSlaves(servers, localName, slaveList);
        return slaveList;
    }

    /**
    Packs a Java object into a serialized stream of bytes.
    @param data a Java object that implements java.io.Serializable, or null
    @return a non-null array of bytes; the array will have a length of zero if the object
        can't be packed
    */
    private byte[] serializeData(Object data) {
        byte[] packedData = null;
        if (data != null) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                ObjectOutputStream stream = new ObjectOutputStream(byteStream);
                stream.writeObject(data);
                packedData = byteStream.toByteArray();
            } catch (Throwable e) {
                packedData = null;
            }
        }
        if (packedData == null) {
            packedData = new byte[0];
        }
        return packedData;
    }

    /**
    Unpacks a serialized stream of bytes into a Java object.
    @param name the object name used for the message (if an error occurs)
    @param data a non-null array of bytes representing a serialized Java object
    @return the unpacked object, or null if the data is empty, holds a class that
        DIST_DATA_FILTER refuses, or can't be unpacked
    */
    private Object deSerializeData(String name, byte[] data) {
        if (data.length != 0) {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                ObjectInputStream stream = new ObjectInputStream(byteStream);
                stream.setObjectInputFilter(DIST_DATA_FILTER);
                return stream.readObject();
            } catch (Throwable e) {
                ErrorLog.log(DistributedServerManager.class, BAD_DIST_DATA_TAG, new Object[] {
                    name, e });
                return null;
            }
        } else {
            ErrorLog.log(DistributedServerManager.class, BAD_DIST_DATA_TAG, new Object[] {
                name, "length of data is 0" });
            return null;
        }
    }

    /**
    Distributes a definition update to the master and slaves under the name DIST_DEF_NAME.
    @param defUpdate an object representing definition update(s)
    @return true if the update was distributed
    */
    private boolean distributeDefinitionUpdate(Object defUpdate) {
        if (minDebugOn()) debug("distributeDefinitionUpdate starting");
        if (defUpdate == null) {
            return false;
        }
        boolean result = false;
        try {
            result = distributeData(DIST_DEF_NAME, defUpdate);
        } catch (Throwable e) { 
            // ignored; result stays false
        }
        if (minDebugOn()) debug("distributeDefinitionUpdate ending");
        return result;
    }

    /**
    This method is called when a server is contacted successfully from a remote method
    invocation. It marks the server as connected, logs the contact, and for addSlave
    updates the definitions from the returned data; for getMasterServerName it verifies
    the slave.
    @param thread the thread that retried the call, or null
    @param server a remote server who had a method call succeed, that is a slave or master
    @param methodName the name of the method just called
    @param returnObj an object returned from the remote method invocation
    */
    void serverContacted(InvokeServerThread thread, RemoteServer server, String methodName, Object returnObj) {
        server.setConnected(true);
        updateRemoteServerStatus(server, true);
        if (methodName.equals(ADDSLAVE)) {
            EventLog.log(DistributedServerManager.class, MASTER_CONTACTED, new Object[] { 
                server.getServerName() });
            dataUpdateFromMaster(server.getServerName(), server.getServerIP().getAddressIntArray(),
                DIST_DEF_NAME, (byte[])returnObj, null);
        } else if (methodName.equals(DATAUPDATETOMASTER)) {
            EventLog.log(DistributedServerManager.class, MASTER_CONTACTED, new Object[] { 
                server.getServerName() });
        } else if (methodName.equals(DATAUPDATEFROMMASTER)) {
            EventLog.log(DistributedServerManager.class, SLAVE_CONTACTED, new Object[] { 
                server.getServerName() });
        } else if (methodName.equals(GETMASTERSERVERNAME)) {
            verifySlave(server, (String)returnObj);
        }
    }

    /**
    Searches for and returns the RemoteServer for the specified IP address.
    @param ipAddr the IP address to search for
    @return the matching remote server, or null if no match was found
    */
    private RemoteServer findServer(int[] ipAddr) {
        RemoteServer server = null;
        if (ipAddr != null) {
            synchronized (remoteServers) {
                try {
                    IPAddress ip = new IPAddress(ipAddr);
                    if (localServer == null || !ip.equals(localServer.getServerIP())) {
                        for (int i = 0; i < remoteServers.size(); i++) {
                            RemoteServer s = (RemoteServer)remoteServers.get(i);
                            if (ip.equals(s.getServerIP())) {
                                server = s;
                                break;
                            }
                        }
                    } else {
                        server = localServer;
                    }
                } catch (Throwable e) {
                    // if there is any exception, the server is null, so ignore it
                }
            }
        }
        return server;
    }

    /**
    Searches for and returns the RemoteServer for the specified server name.
    @param name the server name to search for
    @return the matching remote server, or null if no match was found
    */
    private RemoteServer findServer(String name) {
        RemoteServer server = null;
        if (name != null) {
            synchronized (remoteServers) {
                if (localServer == null || !name.equals(localServer.getServerName())) {
                    for (int i = 0; i < remoteServers.size(); i++) {
                        RemoteServer s = (RemoteServer)remoteServers.get(i);
                        if (name.equals(s.getServerName())) {
                            server = s;
                            break;
                        }
                    }
                } else {
                    server = localServer;
                }
            }
        }
        return server;
    }

    /**
    Searches and returns the server for the specied IP address. A server with an exact
    match is returned at once; otherwise the server with the best match reported by
    definesIP() is returned. This method is used when getting the best matching server
    for distributed data, where different data for different subnets is contained on
    servers that may have other data.
    @param ipAddr a non-null IP address
    @return the matching server, or null if none are found
    */
    private RemoteServer findServerForIP(int[] ipAddr) {
        RemoteServer server = null;
        if (ipAddr != null) {
            synchronized (remoteServers) {
                try {
                    IPAddress ip = new IPAddress(ipAddr);
                    int result = (localServer == null ? -1 : localServer.definesIP(ip));
                    if (result != 0) {
                        if (result > 0) {
                            server = localServer;
                        }
                        for (int i = 0; i < remoteServers.size(); i++) {
                            RemoteServer s = (RemoteServer)remoteServers.get(i);
                            int match = s.definesIP(ip);
                            if (match == 0) {
                                server = s;
                                break;
                            } else if (match > result) {
                                server = s;
                                result = match;
                            }
                        }
                    } else {
                        server = localServer;
                    }
                } catch (Throwable e) {
                    // if there is any exception, the server is null, so ignore it
                }    
            }
        }
        return server;
    }

    /**
    Searches and returns the server which has the given definition. If
    multiple servers have it, then the first found is returned.
    @param def a non-null criteria document
    @return the matching server, or null if none are found
    */
    private RemoteServer findServerForDefinition(CriteriaDefinition def) {
        RemoteServer server = null;
        if (def != null) {
            synchronized (remoteServers) {
                try {
                    if (localServer == null || localServer.getDefinition(def) == null) {
                        for (int i = 0; i < remoteServers.size(); i++) {
                            RemoteServer s = (RemoteServer)remoteServers.get(i);
                            if (s.getDefinition(def) != null) {
                                server = s;
                                break;
                            }
                        }
                    } else {
                        server = localServer;
                    }
                } catch (Throwable e) {
                    // if there is any exception, the server is null, so ignore it
                }    
            }
        }
        return server;
    }

//////////////////////////////////////////////////////////////////////////////
// PUBLIC ACCESSOR METHODS
//////////////////////////////////////////////////////////////////////////////

// REMOTE DEFINITION MANAGEMENT

    /**
    Returns all remote servers at the time of this call.
    @return an array of RemoteServer object representing the managed servers
    */
    public RemoteServer[] getRemoteServers() {
        RemoteServer[] servers = null;
        synchronized (remoteServers) {
            servers = new RemoteServer [remoteServers.size()];
            for (int i = 0; i < remoteServers.size(); i++) {
                servers[i] = (RemoteServer)remoteServers.get(i);
            }
        }
        return servers;
    }

    /**
    Removes all remote object names for the given class from each exist remote server.
    @param objClass the peer class of the remote object names
    */
    public void removeRemoteObjects(Class objClass) {
        synchronized (remoteServers) {
            for (int i = 0; i < remoteServers.size(); i++) {
                ((RemoteServer)remoteServers.get(i)).removeObject(objClass);
            }
        }
    }

    /**
    Returns the local server representation.
    @return the local server object, or null if it was removed
    */
    public RemoteServer getLocalServer() {
        RemoteServer local = null;
        synchronized (remoteServers) {
            local = localServer;
        }
        return local;
    }

    /**
    Returns the direct slave servers in an array at the time of this call.
    @return an array of RemoteServer object representing this server's slaves
    */
    public RemoteServer[] getSlaveServers() {
        RemoteServer[] servers = null;
        synchronized (slaveServers) {
            servers = new RemoteServer[slaveServers.size()];
            for (int i = 0; i < slaveServers.size(); i++) {
                servers[i] = (RemoteServer)slaveServers.get(i);
            }
        }
        return servers;
    }

    /**
    Returns the master for this server
    @return the master, or null if it does not exist
    */
    public RemoteServer getMasterServer() {
        RemoteServer master = null;
        synchronized (masterSync) {
            master = masterServer;
        }
        return master;
    }

    /**
    Determines whether the given IP address is for the local server, or for no known
    server. In either case, this method will return true, indicating that the object
    is local to the server.
    @param ipAddr an IP address
    @return true if the IP address is for the local server, or no server is found
    */
    public boolean isLocalServer(int[] ipAddr) {
        RemoteServer server = findServer(ipAddr);
        return (server == null || server.isLocal());
    }

    /**
    Determines whether the best matching server for the given IP address (see
    findServerForIP()) is the local server, or no server matches. This is different
    from isLocalServer() which only checks the exact server address.
    @param ipAddr an IP address
    @return true if the IP address is for the local server, or no server is found
    */
    public boolean isLocal(int[] ipAddr) {
        RemoteServer server = findServerForIP(ipAddr);
        return (server == null || server.isLocal());
    }

    /**
    Determines whether the given criteria matches a definition owned by this server, or
    by no server.
    @param def a non-null criteria document
    @return true if the criteria definition is owned by a local definition, or no server is found
    */
    public boolean isLocalCriteria(CriteriaDefinition def) {
        RemoteServer server = findServerForDefinition(def);
        return (server == null || server.isLocal());
    }

    /**
    Searches and returns the remote server for the specied IP address. If the remote server
    is the local peer then null is returned. If no remote server was found, then null is
    also returned.
    @param ipAddr a non-null IP address
    @return the matching remote server object, or null
    */
    public RemoteServer getRemoteServerByIP(int[] ipAddr) {
        RemoteServer server = findServer(ipAddr);
        return (server != null && !server.isLocal() ? server : null);
    }

    /**
    Searches and returns the remote server for the specied server name. If the remote
    server is the local peer then null is returned. If no remote server was found, then
    null is also returned.
    @param name a non-null server name
    @return the matching remote server object, or null
    */
    public RemoteServer getRemoteServerByName(String name) {
        RemoteServer server = findServer(name);
        return (server != null && !server.isLocal() ? server : null);
    }

    /**
    Searches and returns the best matching remote server for the specified IP address
    (see findServerForIP()).
    @param ipAddr a non-null IP address
    @return the matching remote server, or null if none are found; if the matching
        server is the local peer, then null is also returned
    */
    public RemoteServer getRemoteServerForIP(int[] ipAddr) {
        RemoteServer server = findServerForIP(ipAddr);
        return (server != null && !server.isLocal() ? server : null);
    }

    /**
    Searches and returns the best matching server for the specified IP address
    (see findServerForIP()), which may be the local server.
    @param ipAddr a non-null IP address
    @return the matching server, or null if none are found
    */
    public RemoteServer getAnyServerForIP(int[] ipAddr) {
        return findServerForIP(ipAddr);
    }

    /**
    Searches and returns the remote server which has the given definition. If
    the remote server is the local peer then null is returned. If multiple
    servers have it, then the first found is returned.
    @param def a non-null criteria document
    @return the matching remote server, or null if none are found; if the matching
        server is the local peer, then null is also returned
    */
    public RemoteServer getRemoteServerForCriteria(CriteriaDefinition def) {
        RemoteServer server = findServerForDefinition(def);
        return (server != null && !server.isLocal() ? server : null);
    }

    /**
    Replaces the stored server with the given one. If the server is not in the
    servers list, it is added. Returns true if the server was added or its time stamp
    is not older than the existing server's.
    @param server a non-null remote server
    @return true if the server was added or its definitions are newer
    */
    protected boolean updateServer(RemoteServer server) {
        boolean result = false;
        synchronized (remoteServers) {
            int index = remoteServers.indexOf(server);
            RemoteServer old = (index >= 0 ? (RemoteServer)remoteServers.get(index) : null);
            if (old == null || server.getTimeStamp() >= old.getTimeStamp()) {
                removeServer(server);
                addServer(server);
                result = true;
            }
        }
        return result;
    }

    /**
    Adds the server to the internal list, or makes it the local server if it is local.
    Servers already known are not added again.
    @param server a remote server object
    */
    protected void addServer(RemoteServer server) {
        synchronized (remoteServers) {
            if (server != null && !remoteServers.contains(server) &&
                    !(localServer != null && localServer.equals(server))) {
                if (server.isLocal()) {
                    localServer = server;
                } else {
                    remoteServers.add(server);
                }
            }
        }
    }

    /**
    Removes the RemoteServer object from the internal list; if it is not in the list but
    equals the local server, the local server is cleared.
    @param server a remote server object
    */
    protected void removeServer(RemoteServer server) {
        synchronized (remoteServers) {
            if (server != null &&
                    !remoteServers.remove(server) && localServer != null &&
                    localServer.equals(server)) {
                localServer = null;
            }
        }
    }

// SLAVE MANAGEMENT

    /**
    Adds the given server to the slaves list and sets its object name.
    Returns false if the server is already added.
    @param server a RemoteServer object representing the slave server
    @return true if the server was added
    */
    protected boolean addSlaveServer(RemoteServer server) {
        boolean result = false;
        synchronized (slaveServers) {
            if (server != null && !slaveServers.contains(server)) {
                server.setObjectName(makeObjectName(server.getServerName()));
                slaveServers.add(server);
                result = true;
            }
        }
        return result;
    }

// DISTRIBUTED METHOD INVOCATIONS

    /**
    Distributes the method invocation passed in to all slaves
    through the same method on the DistributedServer remote interface. If the server
    name is null then the method is sent to all slaves; otherwise it is sent to all slaves
    except the one with that name.
    @param serverName the name of a slave to skip, or null
    @param serverIP the IP address of that slave
    @param method a non-null string that is a method name of DistributedServer
    @param params an array of objects to pass as the parameters
    */
    private void distributeToSlaves(String serverName, int[] serverIP, String method, Object[] params) {
        RemoteServer[] slaves = getSlaveServers();
        for (int i = 0; i < slaves.length; i++) {
            if (serverName == null || !slaves[i].getServerName().equals(serverName)) {
                if (minDebugOn()) {
                    debug("invoking method <tt>" + method + "</tt>" +
                        " on slave <b>" + slaves[i].getServerName() + "</b>");
                }
                invokeRemoteMethod(slaves[i], method, params, SLAVE_LOST);
            }
        }
    }

    /*
    Determines whether the given server name/IP pair is the master server. This is determined
    by checking if the master server's name and IP are the same as the given name element.
    If serverName or serverIP are null, the method returns false.
    @param serverName the name of the server in the master/slave relation
    @param serverIP the IP of the server in the master/slave relation
    @return true if this server is the master server
    */
    private boolean isMaster(String serverName, int[] serverIP) {
        if (serverName != null && serverIP != null) {
            boolean result = false;
            synchronized (masterSync) {
                try {
                    RemoteServer server = new RemoteServer(serverName, new IPAddress(serverIP));
                    if (masterServer != null && server.equals(masterServer)) {
                        result = true;
                    }
                } catch (Throwable e) {
                        // belt and suspenders
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
    Notifies the listeners for the given name that the data has updated on the master.
    @param name the name of the data that has changed
    @param data the serialized data to pass to the listener (if it exists) for the name
    */
    private void dataUpdated(String name, byte[] data) {
        Object obj = deSerializeData(name, data);
        if (obj == null) {
            return;
        }
        DistributedListenerReg reg = null;
        synchronized (listenerMap) {
            reg = (DistributedListenerReg)listenerMap.get(name);
        }
        if (reg != null) {
            try {
                if (reg.type == DistributedListenerReg.DOC_LISTENER) {
                    Document doc = XmlHelper.createDocumentFromString((String)obj);
                    if (doc != null) {
                        if (minDebugOn()) {
                            debug("dataUpdated: notifying listener <tt>" + 
                                reg.listener.getClass().getName() + "</tt> " +
                                "of XML document<pre>" + 
                                formatXML(XmlHelper.prettyPrintNodeAsString(doc)) + "</pre>");
                        }
                        ((DistributedDocumentListener)reg.listener).documentUpdated(name, doc);
                    } else {
                        ErrorLog.log(DistributedServerManager.class, BAD_DOC_TAG, new Object[] {
                            name });
                    }
                } else if (reg.type == DistributedListenerReg.DATA_LISTENER) {
                    if (minDebugOn()) {
                        debug("dataUpdated: notifying listener <tt>" + 
                            reg.listener.getClass().getName() + "</tt> " +
                            "of data");
                    }
                    ((DistributedDataListener)reg.listener).dataUpdated(name, obj);
                }
            } catch (Throwable e) {
                ErrorLog.logException(DistributedServerManager.class, LISTENER_EX_TAG, new Object[] {
                    reg.listener.getClass().getName(), name }, e, true);
            }
        }
    }

    /**
    Doubles every greater-than (>) and less-than (<) character in the message if the
    debug log output is the XML log file, so the markup is not taken as XML elements.
    @param message the non-null message to format
    @return the formatted message, or the original if the log is not an XML log file.
    */
    String formatXML(String message) {
        LogOutput out = DebugLog.getLogOutput();
        if (out instanceof XmlOutput) {
            StringBuffer buf = null;
            int lastIndex = 0;
            int nextIndex = 0;
            for (int i = 0; i < message.length(); i = nextIndex, i++) {
                nextIndex = i;
                char c = message.charAt(i);
                if (c == '<' || c == '>') {
                    if (buf == null) {
                        buf = new StringBuffer();
                    }
                    if (lastIndex <= i - 1) {
                        buf.append(message.substring(lastIndex, i));
                    }
                    buf.append(c);
                    buf.append(c);
                    lastIndex = nextIndex + 1;
                }
            }
            if (buf != null && lastIndex < message.length()) {
                buf.append(message.substring(lastIndex));
            }
            return (buf != null ? buf.toString() : message);
        } else {
            return message;
        }
    }

    /*
    Adds this server's name to the servers array if this server's name does not exist
    in it. Otherwise, it throws IllegalArgumentException. If the servers array is
    null, then a new one is constructed holding only the local name.
    @param servers an array of names of servers already traversed, or null
    @return an one entry larger array with the local name added, or a new one if the
        array is null
    @exception IllegalArgumentException if the local name exists in the servers array
    */
    private String[] checkForCycle(String[] servers) throws IllegalArgumentException {
        for (int i = 0; servers != null && i < servers.length; i++) {
            if (servers[i].equals(localName)) {
                if (minDebugOn()) debug("<b>Master/slave cycle detected</b>");
                throw new IllegalArgumentException();
            }
        }
        String[] newArray = null;
        if (servers == null) {
            newArray = new String[1];
            newArray[0] = localName;
        } else {
            newArray = new String[servers.length + 1];
            System.arraycopy(servers, 0, newArray, 0, servers.length);
            newArray[servers.length] = localName;
        }
        return newArray;
    }

//////////////////////////////////////////////////////////////////////////////
// REMOTE METHOD INVOCATION METHODS
//////////////////////////////////////////////////////////////////////////////

    /**
    Gets the master server name from this server.
    @return the name of the master server, or an empty string if there is no master
    */
    public String getMasterServerName() {
        return (masterServer != null ? masterServer.getServerName() : EMPTY);
    }

    /**
    Adds a new slave server with the given definitions. This new slave server becomes
    a peer of this server so that it notifies this server of its definition changes.
    @param serverName the name of the new slave server
    @param serverIP the IP address of the new slave server
    @param definitions the serialized definitions of the new slave server
    @return the serialized definitions of this server; a zero-length array if they
            can't be serialized
    */
    public byte[] addSlave(String serverName, int[] serverIP, byte[] definitions) {
        try {
            RemoteServer server = new RemoteServer(serverName, new IPAddress(serverIP));
            if (minDebugOn()) {
                debug("IDL addSlave <b>" + serverName + "</b>");
            }
            if (addSlaveServer(server)) {
                slaveServerAdded(server);
            }
            dataUpdateToMaster(serverName, serverIP, DIST_DEF_NAME, definitions, null);
        } catch (Throwable e) {
                // ignored
        }
        return serializeData(getServerDefinitions());
    }

    /**
    Removes a slave server from this server. The server is removed
    from slave servers, and the subclass is notified. If it was a slave, the given
    remote servers are then removed as well.
    @param serverName the unique name of the server to be stopped from distribution/master
    @param serverIP the unique IP address of the server to be stopped
    @param remServerNames the names of the remote servers to remove along with the slave
    */
    public void removeSlave(String serverName, int[] serverIP, String[] remServerNames) {
        boolean removed = false;
        try {
            synchronized (slaveServers) {
                RemoteServer server = new RemoteServer(serverName, new IPAddress(serverIP));
                if (minDebugOn()) {
                    debug("IDL removeSlave <b>" + serverName + "</b>");
                }
                if (slaveServers.remove(server)) {
                    removed = true;
                    slaveServerRemoved(server);
                }
            }
        } catch (Throwable e) {
            // ignored; nothing is removed
        }
        if (removed) {
            removeRemoteServers(null, null, remServerNames, null);
        }
    }

    /**
    Removes the definitions of the named servers from itself, and passes the update to all
    of its slaves except the caller. The update is also passed to the master unless the
    caller is the master.
    @param serverName the name of the calling server, or null
    @param serverIP the IP address of the calling server, or null
    @param remServerNames names of the servers to remove
    @param servers an array of servers through which we have traversed to ensure no
        endless loops exist; null if there are none. If the local server name is
        already in it, the call is ignored.
    */
    public void removeRemoteServers(String serverName, int[] serverIP, String[] remServerNames,
            String[] servers) {
        if (minDebugOn()) debug("IDL removeRemoteServer starting from server <b>" + serverName + "</b>");
        try {
            servers = checkForCycle(servers);
        } catch (Throwable e) {
            return;
        }
        if (remServerNames != null && remServerNames.length > 0) {
            for (int i = 0; i < remServerNames.length; i++) {
                if (minDebugOn()) {
                    debug("removeRemoteServer removing defs for server <b>" + remServerNames[i] + "</b>");
                }
                RemoteServer removedServer = getRemoteServerByName(remServerNames[i]);
                if (removedServer != null) {
                    removeServer(removedServer);
                    remoteServerRemoved(removedServer);
                }
            }
            endChange();
            distributeToSlaves(serverName, serverIP, REMOVEREMOTESERVERS,
                new Object[] { localName, localIP, remServerNames, servers });
            RemoteServer master = getMasterServer();
            if (!isMaster(serverName, serverIP) && master != null) {
                if (minDebugOn()) {
                    debug("removeRemoteServer invoking master <b>" + master.getServerName() + "</b>");
                }
                invokeRemoteMethod(master, REMOVEREMOTESERVERS,
                    new Object[] { localName, localIP, remServerNames, servers }, MASTER_LOST);
            }
        }
        if (minDebugOn()) debug("IDL removeRemoteServer ending from server <b>" + serverName + "</b>");
    }

    /**
    Updates this server's data with new data from a slave server. Notification of the
    data update occurs. Again, we must distribute this update to all other slaves (except the
    slave from which it came) and to the master by performing a remote method invocation
    on each one.
    @param serverName the name of the slave server
    @param serverIP the IP address of the slave server
    @param name the name of the data to update
    @param data the serialized data for the update
    @param servers an array of servers through which we have traversed to ensure no
                   endless loops exist
    */
    public void dataUpdateToMaster(String serverName, int[] serverIP, String name, byte[] data,
            String[] servers) {
        if (minDebugOn()) {
            debug("IDL dataUpdateToMaster starting for <tt>" + name + "</tt>" + 
                " from slave <b>" + serverName + "</b>");
        }
        try {
            servers = checkForCycle(servers);
        } catch (Throwable e) {
            return;
        }
        dataUpdated(name, data);
        distributeToSlaves(serverName, serverIP, DATAUPDATEFROMMASTER,
            new Object[] { localName, localIP, name, data, servers });
        RemoteServer master = getMasterServer();
        if (!isMaster(serverName, serverIP) && master != null) {
            if (minDebugOn()) debug("dataUpdateToMaster sending data to master <b>" + master.getServerName() + "</b>");
            invokeRemoteMethod(master, DATAUPDATETOMASTER,
                new Object[] { localName, localIP, name, data, servers }, MASTER_LOST);
        }
        if (minDebugOn()) {
            debug("IDL dataUpdateToMaster ending for <tt>" + name + "</tt>" + 
                " from slave <b>" + serverName + "</b>");
        }
    }

    /**
    Updates this server's data with new data from a master server. Notification of the
    data update occurs, and the update is distributed to all slaves by performing a
    remote method invocation on each one. Updates from a server that is not the master
    are ignored.
    @param serverName the name of the master server
    @param serverIP the IP address of the master server
    @param name the name of the data to update
    @param data the data for the update serialized
    @param servers an array of servers through which we have traversed to ensure no
                   endless loops exist
    */
    public void dataUpdateFromMaster(String serverName, int[] serverIP, String name, byte[] data,
            String[] servers) {
        if (minDebugOn()) {
            debug("dataUpdateFromMaster starting for <tt>" + name + "</tt>" + 
                " from master <b>" + serverName + "</b>");
        }
        try {
            servers = checkForCycle(servers);
        } catch (Throwable e) {
            return;
        }
        if (!isMaster(serverName, serverIP)) {
            if (minDebugOn()) {
                debug("dataUpdateFromMaster: <b>" + serverName + "</b> is not my master");
            }
        } else {
            dataUpdated(name, data);
            distributeToSlaves(null, null, DATAUPDATEFROMMASTER,
                new Object[] { localName, localIP, name, data, servers });
        }
        if (minDebugOn()) {
            debug("dataUpdateFromMaster ending for <tt>" + name + "</tt>" + 
                " from master <b>" + serverName + "</b>");
        }
    }

    /**
    Gets a data object remotely from this server. This data must have a listener associated
    with this current server.
    @param name the name of the data to get
    @return a non-null byte[] array to be unpacked by the caller; the array will be
        zero-length if the object can't be returned
    */
    public byte[] getDataFromMaster(String name) {
        if (minDebugOn()) {
            debug("IDL getDataFromMaster starting for <tt>" + name + "</tt>");
        }
        byte[] data = null;
        DistributedListenerReg reg = null;
        synchronized (listenerMap) {
            reg = (DistributedListenerReg)listenerMap.get(name);
        }
        if (reg != null) {
            try {
                if (minDebugOn()) {
                    debug("getDataFromMaster invoking listener <code>" + 
                        reg.listener.getClass().getName() + "</code>");
                }
                if (reg.type == DistributedListenerReg.DOC_LISTENER) {
                    Document doc = ((DistributedDocumentListener)reg.listener).getDocument(name);
                    if (doc != null) {
                        String xml = XmlHelper.writeNodeAsString(doc, true);
                        if (minDebugOn()) {
                            debug("returning XML document<pre>" +
                                formatXML(XmlHelper.prettyPrintNodeAsString(doc)) + "</pre>");
                        }    
                        data = serializeData(xml);
                    }
                } else if (reg.type == DistributedListenerReg.DATA_LISTENER) {
                    data = serializeData(((DistributedDataListener)reg.listener).getData(name));
                }
            } catch (Throwable e) {
                ErrorLog.logException(DistributedServerManager.class, LISTENER_EX_TAG, new Object[] {
                    reg.listener.getClass().getName(), name }, e, true);
            }
        }
        if (data == null) {
            data = new byte[0];
        }
        if (minDebugOn()) debug("IDL getDataFromMaster ending for <tt>" + name + "</tt>");
        return data;
    }

}
