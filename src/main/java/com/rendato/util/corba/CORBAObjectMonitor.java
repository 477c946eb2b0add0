package com.rendato.util.corba;

import com.rendato.util.IdentitySet;
import com.rendato.util.log.DebugLog;
import com.rendato.util.thread.ThreadPool;
import com.rendato.util.thread.ThreadTask;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;

/**
 * This class monitors whether or not CORBA object connections have been lost.
 * After creation, calling startPolling() will periodically test the connection 
 * to an object and notify interested listeners of a lost connection when it is
 * detected. Calling stopPolling() will stop this polling.
 * <p>
 * Clients of objects can add listeners to CORBAObjectMonitor 
 * using the addListener method.
 * <p>
 * <em>NOTE:</em>
 * The caller should always check for a SystemException when making calls to 
 * CORBA objects. If such an exception indicates a lost connection, the caller
 * should call connectionLost() here.  This allows the monitor to reconnect
 * on the next poll and notify interested parties when it is restored.
 */
public class CORBAObjectMonitor {
    // -- instance variables ---------------------------------------------------    
    
    private static final String CONNECTIONLOST = "connectionLost";
    /**
     * These are event names. connect compares methodToNotify with CONNECTIONESTABLISHED by
     * reference, which holds only because these constants are the values assigned.
     */
    private static final String CONNECTIONERROR = "connectionError";
    private static final String CONNECTIONESTABLISHED = "connectionEstablished";
    private static final String SUCCESSFULLYPOLLED = "successfullyPolled";
    
    private static final String DEBUG_MODULE_NAME = "CORBAObjectMonitor";
    
    /**
     * The maximum number of timeouts that can occur consecutively until
     * the connection is simply assumed to have been lost. 
     */
    private static final int MAX_TIMEOUT_COUNT = 3;
    
    /**
     * Task which polls the monitored object for each polling interval.
     */
    private class PollTask extends TimerTask implements ThreadTask {
        /**
         * The same task runs as a TimerTask when a timer schedules it, and through performTask()
         * when a thread pool does. Both paths do one poll.
         */
        public void run() {
            poll();
        }
        public void performTask() {
            poll();
        }
        
        public String getName() {
            return "PollTask for " + debugPrefix;
        }
    } // class PollTask.

    /**
     * Stores CORBAObjectMonitorListener objects which are notified of
     * connection events.
     */
    private Set listenerList = new IdentitySet();
    
    /**
     * Name of the object.
     */
    private String objName = null;
    
    /**
     * Used for identifying the object.
     */
    private Class idlInterfaceClass = null;
    
    
    /**
     * If true, indicates that connectionLost() event has been fired.
     */
    private boolean notifiedConnectionLost = false;
    
    /**
     * If true, indicates that a connectionError() event with a TIMEOUT
     * has been fired.
     */
    private boolean notifiedTimeout = false;
    
    /**
     * Time interval, in milliseconds, between polls.
     */
    private int pollingInterval;
    
    /**
     * The time in milliseconds after start up before polling is first performed.
     * Default is the value for pollingInterval.
     */
    private int initialDelay;
    
    /**
     * The request timeout to set so that polling won't hang forever.
     * Not set if not positive.
     */
    private int pollTimeout = -1;
    
    /**
     * The timer to use for regulating PollTasks.  It may be shared with
     * other users.
     */
    private Timer timer = null;
    
    /**
     * If true, indicates that the timer is an internally created timer, which
     * means that this monitor needs to cancel() it when it is stopped.
     */
    private boolean internalTimer = false;
    
    /**
     * Set by startPolling() and null'ed by stopPolling().
     */
    private PollTask pollTask = null;
    
    /**
     * The thread pool to use for regulating PollTasks.  If set, it is used
     * instead of a timer.
     */
    private ThreadPool threadPool = null;
    
    /**
     * The CORBAHelper to use for getting the objects.
     */
    protected CORBAHelper helper;
    
    /**
     * Whether or not the reconnection is enabled.
     */
    private boolean enableReconnect = true;
    
    /**
     * The object used to synchronize access to startPolling() and stopPolling().
     */
    private Object pollLock = new Object();
    
    /**
     * The boolean holder so that a TIMEOUT exception doesn't have to be thrown 
     * if the caller really just wants to know if such an event occurred.
     */
    private BooleanHolder pollTimedOut = new BooleanHolder();
    
    /**
     * Counts consecutive timed-out polls; a successful poll clears it. When this reaches
     * MAX_TIMEOUT_COUNT, we will assume the object is down for good and try to reconnect.
     */
    private int timeoutCount = 0;
    
    private String debugPrefix;
    
    /**
     * The CORBA object for which connections are monitored, or null if connect() 
     * hasn't been called yet or the connection is lost.
     */
    private org.omg.CORBA.Object object = null;
    
    static {
        DebugLog.addModule(DEBUG_MODULE_NAME, "CORBAOBJMON", "CORBA Object Monitor", false); 
    } // static.
    
    /**
     * Creates a new CORBAObjectMonitor object with the specified timer for managing
     * tasks.  If the timer is null, an internal timer is created when polling starts.
     *
     * @param helper the CORBAHelper that should be used to connect; if null,
     * the default client helper is used.
     * @param objectName Name of the object whose connection is monitored.
     * @param idlInterfaceClass The interface used to narrow the server CORBA object into.
     * @param pollingInterval Time interval, in ms, between polls.
     * @param timer The timer to use for scheduling PollTasks.
     */
    public CORBAObjectMonitor(CORBAHelper helper, String objectName, Class idlInterfaceClass,
            int pollingInterval, Timer timer) {
        this.timer = timer;        
        this.idlInterfaceClass = idlInterfaceClass;
        this.objName = objectName;
        this.pollingInterval = pollingInterval;
        // The first poll comes one interval after startPolling() unless setInitialDelay() is
        // called before it.
        this.initialDelay = pollingInterval;
        this.helper = helper;
        // The shared client helper gets init(null, null), which creates an ORB only if that helper
        // has none yet.
        if (this.helper == null) {
            this.helper = CORBAHelper.getHelperImpl();
            this.helper.init(null, null);
        } // if
        // idlInterfaceClass must be non-null here, or building the prefix fails.
        setDebugPrefix();
    } // CORBAObjectMonitor(helper, objectName, idlInterfaceClass, pollingInterval, timer).
    
    /**
     * Creates a new CORBAObjectMonitor object which uses the specified thread pool
     * for managing tasks.
     *
     * @param helper the CORBAHelper that should be used to connect; if null,
     * the default client helper is used.
     * @param objectName Name of the object whose connection is monitored.
     * @param idlInterfaceClass The interface used to narrow the server CORBA object into.
     * @param pollingInterval Time interval, in ms, between polls.
     * @param threadPool The thread pool to use for regulating PollTasks.
     */
    public CORBAObjectMonitor(CORBAHelper helper, String objectName, Class idlInterfaceClass,
            int pollingInterval, ThreadPool threadPool) {
        this.threadPool = threadPool;        
        this.idlInterfaceClass = idlInterfaceClass;
        this.objName = objectName;
        this.pollingInterval = pollingInterval;
        this.initialDelay = pollingInterval;
        this.helper = helper;
        if (this.helper == null) {
            this.helper = CORBAHelper.getHelperImpl();
            this.helper.init(null, null);
        } // if
        setDebugPrefix();
    } // CORBAObjectMonitor(helper, objectName, idlInterfaceClass, pollingInterval, threadPool).
    
    /**
     * Creates a new CORBAObjectMonitor object with the specified timer for managing
     * tasks, using the default client helper.
     *
     * @param objectName Name of the object whose connection is monitored.
     * @param idlInterfaceClass The interface used to narrow the server CORBA object into.
     * @param pollingInterval Time interval, in ms, between polls.
     * @param timer The timer to use for scheduling PollTasks.
     */
    public CORBAObjectMonitor(String objectName, Class idlInterfaceClass,
            int pollingInterval, Timer timer) {
        this(null, objectName, idlInterfaceClass, pollingInterval, timer);            
    } // CORBAObjectMonitor(objectName, idlInterfaceClass, pollingInterval, timer).
    
    /**
     * Creates a new CORBAObjectMonitor object with an internal timer for managing
     * tasks, using the default client helper.
     *
     * @param objectName Name of the object whose connection is monitored.
     * @param idlInterfaceClass The interface used to narrow the server CORBA object into.
     * @param pollingInterval Time interval, in ms, between polls.
     */
    public CORBAObjectMonitor(String objectName, Class idlInterfaceClass,
            int pollingInterval) {
        this(objectName, idlInterfaceClass, pollingInterval, (Timer)null);
    } // CORBAObjectMonitor(objectName, idlInterfaceClass, pollingInterval).
    
    /**
     * Creates a new CORBAObjectMonitor object with an existing CORBA
     * object reference which is used as part of checking connections.
     *
     * @param obj the CORBA object to monitor.
     * @param idlInterfaceClass The interface used to narrow the server CORBA object into.
     * @param pollingInterval Time interval, in ms, between polls.
     */
    public CORBAObjectMonitor(org.omg.CORBA.Object obj, Class idlInterfaceClass,
            int pollingInterval) {
        this(null, idlInterfaceClass, pollingInterval, (Timer)null);            
        // The object is set after the chained constructor, so the monitor starts out connected.
        // objName stays null, so a later reconnect looks up a null name.
        this.object = obj;
    } // CORBAObjectMonitor(obj, idlInterfaceClass, pollingInterval).

    
    /**
     * Returns the CORBAHelper in use by this monitor.
     * @return the CORBAHelper.
     */
    public CORBAHelper getCORBAHelper() {
        return helper;
    } // getCORBAHelper().
    
    /**
     * Indicate whether or not reconnection should be enabled.
     */
    public void setEnableReconnect(boolean b) {
        enableReconnect = b;
    } // setEnableReconnect(boolean b).
    
    /**
     * Get the time interval in ms between polls.
     *
     * @return the polling interval.
     */
    public int getPollingInterval() {
        return pollingInterval;
    } // getPollingInterval().
    
    /**
     * Change the time interval in ms between polls.
     * Stops and then restarts polling.
     *
     * @param interval in ms, between polls.
     */
    public void setPollingInterval(int interval) {
        pollingInterval = interval;
        // Polling restarts unconditionally, so this also starts a monitor that was stopped.
        stopPolling();
        startPolling();
    } // setPollingInterval(int interval).
    
    /**
     * Sets the local request timeout used when checking
     * the connection via _non_existent().
     * @param timeout the timeout; not used if not positive.
     */
    public void setPollTimeout(int timeout) {
        pollTimeout = timeout;
    } // setPollTimeout().
    
    /**
     * Return the polling timeout that gets used for requests done via the poller.
     * @return the timeout.
     */
    public int getPollTimeout() {
        return pollTimeout;
    } // getPollTimeout().
    
    /**
     * Sets the time to wait after start up before polling is started.
     * Should be set before startPolling() is called.
     * Default is the value for the polling interval.
     */
    public void setInitialDelay(int i) {
        this.initialDelay = i;
    } // setInitialDelay(int i).
    
    /**
     * Call this method to start polling for lost connections.  Stop 
     * polling by calling stopPolling().  This method has no effect if polling
     * is already running.
     */
    public void startPolling() {
        synchronized (pollLock) {
            // A cancelled TimerTask cannot be scheduled again, so each start makes a new PollTask
            // and stopPolling() discards it.
            if (pollTask == null) { // don't double schedule.
                pollTask = new PollTask();
                if (threadPool == null) {
                    if (timer == null) {
                        // we're responsible for cancelling this on stop.
                        internalTimer = true;
                        // The daemon thread keeps an internal timer from holding the JVM open.
                        timer = new Timer(true);
                    } // if
                    timer.schedule(pollTask, initialDelay, pollingInterval);
                } else {
                    threadPool.schedule(pollTask, initialDelay, pollingInterval);
                } // else 
            } // if
        } // synchronized.
    } // startPolling().
    
    /**
     * Call to stop polling for lost connections.  This method has no effect 
     * for the CORBAObjectMonitor if polling is not running.
     */
    public void stopPolling() {
        synchronized (pollLock) {
            if (pollTask != null) {
                if (threadPool == null) {
                    pollTask.cancel();
                    // Only a timer this monitor created is cancelled. A shared timer keeps running
                    // and loses only this task. A cancelled Timer rejects new tasks, so the field
                    // is nulled and startPolling() creates a fresh one.
                    if (internalTimer) {
                        timer.cancel();
                        timer = null;                    
                    } // if
                } else {
                    threadPool.cancel(pollTask);
                } // else
                pollTask = null;
            } // if
        } // synchronized().
    } // stopPolling().

    /**
     * Adds a CORBAObjectMonitorListener to this CORBAObjectMonitor object.  Listeners
     * allow themselves to be notified of events of interest from this monitor.
     *
     * @param l the object to add as a listener.
     */
    public void addListener(CORBAObjectMonitorListener l) {
        synchronized (listenerList) {
            listenerList.add(l);
        } // synchronized.            
    } // addListener(CORBAObjectMonitorListener l).

    /**
     * Removes the targetted listener from being notified about connection
     * events from this CORBAObjectMonitor.
     *
     * @param l the listener to be removed.
     */
    public void removeListener(CORBAObjectMonitorListener l) {
        synchronized (listenerList) {
            listenerList.remove(l);
        } // synchronized.            
    } // removeListener(CORBAObjectMonitorListener l).
    
    
    /**
     * Determines whether or not the input exception indicates that a connection
     * is lost.
     * @param e the exception to check.
     * @return whether the input value is an exception which indicates
     * a lost connection.
     */
    public static boolean isConnectionLostEx(Throwable e) {
        // TIMEOUT counts as lost here, although the poller allows three timed-out polls before
        // reconnecting.
        return (e instanceof NO_IMPLEMENT) ||
                (e instanceof COMM_FAILURE) ||
                (e instanceof OBJECT_NOT_EXIST) ||
                (e instanceof TIMEOUT);
    } // isConnectionLostEx(Throwable e).
    
    /**
     * Clears the object to indicate to this monitor that
     * the object connection has been lost, so that
     * the polling monitor will attempt to get a new connection
     * and notify its listeners accordingly.
     */
    public void connectionLost() {
        // No listener is notified here. The next poll finds no object and reconnects, and that
        // outcome is reported.
        object = null;
    } // connectionLost().
    
    /**
     * Invokes _non_existent on the already
     * bound object to check whether its current connection is alive.
     * If the connection is lost, the object is cleared and listeners
     * are notified once.
     *
     * @return true if connection lost, false otherwise. 
     */  
    public boolean isConnectionLost() {
	    boolean result = false;
	    boolean notify = false;
	    
	    synchronized (this) {
	        result = !checkConnection();
	    
		    // if a connection has been lost and we haven't
		    // yet notified listeners about this, then do so.
		    if (result) {
	            // Clearing the object makes the next poll or connect perform a new lookup.
	            object = null;
		        // Listeners hear of a loss only once. The flag is reset when connect establishes a
		        // new connection.
		        if (!notifiedConnectionLost) {
		            notifiedConnectionLost = true;
		            notify = true;
		        } // if.
		    } // if
	    } // synchronized.
	    
	    // The notification runs after the lock is released, and its return value is ignored here.
	    if (notify) {
	        // notify outside of the synchronized block.
	        notifyListeners(CONNECTIONLOST, null);
	    } // if
	    
	    return result;
    } // isConnectionLost().
    
    
    /**
     * Determines whether the current connection is alive, using the
     * poll timeout for the request.
     * 
     * @return true when the current connection is alive, false otherwise.
     */   
    public boolean checkConnection() {
        return checkConnection(pollTimeout, null);            
    } // checkConnection().
    
    /**
     * Determines whether the current connection is alive, using the
     * specified timeout for the request.
     * @param timeout the timeout in milliseconds.
     * @return true when the current connection is alive, false otherwise.
     * @see #checkConnection()
     */   
    public boolean checkConnection(int timeout) {
        return checkConnection(timeout, null);            
    } // checkConnection(int timeout).
    
    /**
     * Determines whether the current connection is alive, using the
     * specified timeout for the request.
     * @param timeout the timeout in milliseconds.
     * @param timedOut a holder that will be filled with a value of <code>true</code>
     * if a TIMEOUT occurred when polling the server.
     * @return true when the current connection is alive, false otherwise.
     * @see #checkConnection()
     */   
    private boolean checkConnection(int timeout, BooleanHolder timedOut) {
        if (debugOn()) log("In checkConnection: timeout: " + timeout);
        
        boolean result = false;
        
        // The holder is reset first so one reused across polls never keeps an earlier timeout.
        if (timedOut != null) timedOut.value = false;
        
        // The field is read once into a local, so a concurrent connectionLost() that clears it
        // cannot cause a null dereference during the check.
        org.omg.CORBA.Object obj = object;
        if (obj != null) {
            boolean timed = false;
            
        	// A non-positive timeout leaves the helper's request timeout untouched.
        	if (timeout > 0) {
        	    timed = true;
        	    helper.setLocalRequestTimeout(timeout);
        	} // if
        	try {
                // A true result from _non_existent and any exception both count as not alive.
                if (!obj._non_existent())
        	        result = true;
			} catch (SystemException ex) {
			    if (debugOn()) log("_non_existent threw ex: " + ex);
			    if ((ex instanceof TIMEOUT) && (timedOut != null))
			        timedOut.value = true;
            } catch (Throwable t) {
                t.printStackTrace();
			} // catch

        	// Both handlers absorb every exception from _non_existent, so an override set above is
        	// always removed again.
        	if (timed) {
        	    helper.unsetLocalRequestTimeout();        	        
        	} // if
        } // if
        
        if (debugOn()) log("Out checkConnection: " + result);
        
        return result;
    } // checkConnection().

    /**
     * Gets the CORBA object
     * @return the object if a connection is established or null if not.
     */
    public org.omg.CORBA.Object getObject() {
        return object;
    } // getObject().

    /**
     * Gets the name of the CORBA object bound to the naming service.
     * @return the name.
     */
    public String getObjectName() {
        return objName;
    } // getObjectName(). 
    
    /**
     * Sets the name that is used to look up this object.
     * @param name the name.
     */
    public void setObjectName(String name) {
        this.objName = name;
    } // setObjectName(String).
    
	/** 
	 * Determines whether or not a connection is fetched
	 * already (regardless if it is currently valid or not if
	 * this has not yet been checked for by isConnectionLost()).
	 * @return whether or not a connection is already fetched.
	 * @see #isConnectionLost()
	 */
	public boolean isConnected() {
        // A non-null object does not mean the link is alive. Only checkConnection() or
        // isConnectionLost() tests it.
        return object != null;
	} // isConnected().
	
	
    /**
     * Gets the CORBA object, connecting first if there is no object and
     * <code>tryToConnect</code> is set.
     * If a new connection is made, listeners are notified.
     * @param tryToConnect whether to attempt to make a new connection if there
     * is no object.
     * @return the object if a connection is established or null if not.
     * @see #checkConnection()
     */
    public org.omg.CORBA.Object connect(boolean tryToConnect) {
        return connect(tryToConnect, false);
    } // connect(boolean tryToConnect).

    /**
     * Gets the CORBA object, connecting first if there is no object and
     * <code>tryToConnect</code> is set.
     * If a new connection is made, listeners are notified.
     * @param tryToConnect whether to attempt to make a new connection if there
     * is no object.
     * @param checkConnection whether to verify the new connection is alive
     * before keeping it.
     * @return the object if a connection is established or null if not.
     * @see #checkConnection()
     */
    protected org.omg.CORBA.Object connect(boolean tryToConnect, boolean checkConnection) {
        return connect(tryToConnect, checkConnection, false);
    } // connect(boolean tryToConnect, boolean checkConnection).
    
    /**
     * Gets the CORBA object, connecting first if there is no object and
     * <code>tryToConnect</code> is set.
     * If a new connection is made, listeners are notified.
     * @param tryToConnect whether to attempt to make a new connection if there
     * is no object.
     * @param checkConnection whether to verify the new connection is alive
     * before keeping it.
     * @param currentHostTimedOut whether the current host is timing out so that 
     * a reverse precedence order is used to try to connect to some other host.
     * @return the object if a connection is established or null if not.
     * @see #checkConnection()
     */
    protected org.omg.CORBA.Object connect(
        boolean tryToConnect, boolean checkConnection, 
        boolean currentHostTimedOut) {
        
	    String methodToNotify = null;
	    Throwable ex = null;
	    
	    // save old state so it can be restored if the listeners
	    // reject the notification.
	    boolean oldNotifiedConnectionLost = notifiedConnectionLost; 
		    
	    // Avoid a race condition here where two different polling threads
	    // might all come in here.  Everyone needs to be able to see that 
	    // object was set by the first person to get in, so that everybody
	    // else doesn't try to re-create the connection.
	    synchronized (this) {
    	    // Another thread may have connected while this one waited for the lock. It then finds
    	    // object set and returns it without a second lookup.
    	    if (object == null && tryToConnect) {
    	        if (debugOn())
    	            log("Connecting...");

        		try { 
        		    // Reverse precedence order is used only after repeated timeouts on the current
        		    // host, and only this path applies a connection timeout first.
        		    if (currentHostTimedOut) {
    	                helper.setConnectionTimeout(60);
        		        object = helper.getObjectImplementationReverseOrderPrecedence(
        		                idlInterfaceClass, objName, enableReconnect);
        		    } else {
            			object = helper.getObjectImplementation(
            		            idlInterfaceClass, objName, getNamingServiceHosts(),
            		            enableReconnect);
        		    } // else
        			// The new reference is verified with _non_existent, using the poll timeout,
        			// before it is kept. A failed check is turned into OBJECT_NOT_EXIST so it is
        			// reported as a lost connection rather than as an error.
        			if (checkConnection && !checkConnection()) {
        			    object = null;
        			    throw new OBJECT_NOT_EXIST();
        			} // if
        			if (debugOn())
        			    log("Connection established");
        			// The timeout counter is cleared here, when a new connection is made, and by a
        			// successful poll.
        			timeoutCount = 0;
        			methodToNotify = CONNECTIONESTABLISHED;
        			notifiedConnectionLost = false;
    		} catch (Throwable e) {
    		    // if an exception occured while connecting,
    		    // notify all handlers of this event.
        	    if (debugOn())
        	        log("Connection failed: " + e);
    		    // Only the first failure after a working connection is reported. Failures on later
    		    // polls stay silent until a connection is established and the flag is cleared.
    		    if (!notifiedConnectionLost) { // only notify if change in state.
        		    notifiedConnectionLost = true;
        		    // CORBA system exceptions are reported as a lost connection. Any other
        		    // throwable is reported as a connection error that carries the exception.
        		    if (e instanceof SystemException)
        	            methodToNotify = CONNECTIONLOST;
        	        else {
        	            methodToNotify = CONNECTIONERROR;
        	            ex = e;
        	        } // else
    		    } // if
		    } // catch
    		
    	    } // if
	    } // synchronized
	    
	    // if a connection was made or lost, notify all listeners of the result
	    // only while not synchronized so that people can do CORBA calls from
	    // their handlers.
	    if (methodToNotify != null) {
	        // When notification fails, the flag is put back to its value from before the call. A
	        // lost event with no listeners is then reported again on the next failure. A
	        // connection that a listener rejects is dropped, so the next poll reconnects. The ==
	        // test holds because methodToNotify is only ever assigned these constants.
	        if (!notifyListeners(methodToNotify, ex)) {
	            notifiedConnectionLost = oldNotifiedConnectionLost;
	            if (methodToNotify == CONNECTIONESTABLISHED)
	                object = null;
	        } // if	            
	    } // if
	    
    	return object;	    
    } // connect().
    
    /**
     * Notifies all listeners of the given event.
     * @param method the event name.
     * @param ex the exception for a connection error event, or null.
     * @return false if there are no listeners for a connection lost event
     * or a listener rejected an established connection, true otherwise.
     */
    private boolean notifyListeners(String method, Throwable ex) {
	    boolean result = true;
	    
        // take a snapshot of the listeners so they can be notified
        // outside of the synchronized block.
        Object[] listeners = null;
        synchronized (listenerList) {
            // The snapshot is taken under the lock, so listeners can add or remove listeners
            // during callbacks without disturbing this loop.
            listeners = listenerList.toArray();    
        } // synchronized.
        
        // Returning false tells connect that nobody heard of the loss.
        if (listeners.length == 0 && 
                method.equals(CORBAObjectMonitor.CONNECTIONLOST)) {
            return false;
        } // if
        
        for (int i = 0; i < listeners.length; i++ ) {
            CORBAObjectMonitorListener l = (CORBAObjectMonitorListener)listeners[i];
    		// Listener exceptions are dropped so one failing listener does not stop the rest.
    		try {
    		    if (method.equals(CORBAObjectMonitor.CONNECTIONLOST)) 
    			    l.connectionLost(objName, idlInterfaceClass);
    			else if (method.equals(CORBAObjectMonitor.CONNECTIONESTABLISHED)) {
    			    result = l.connectionEstablished(
    			            object, objName, idlInterfaceClass);
    			    // A rejection stops the loop, so later listeners never see this connection.
    			    if (!result)
    			        return result; // don't want to continue.
    			} else if (method.equals(CORBAObjectMonitor.CONNECTIONERROR))
    			    l.connectionError(objName, idlInterfaceClass, ex);
    			else if (method.equals(CORBAObjectMonitor.SUCCESSFULLYPOLLED))
    			    l.successfullyPolled(
    			            object, objName, idlInterfaceClass);
    		} catch (Throwable t) {
        		// ignore exceptions thrown by listeners
    		} // catch
        } // for.        
        
        return result;
    } // notifyListeners(method).

    
    // -- private methods ---------------------------------------------------------------

    // ---- Poll related methods ----------------------------------------------------------

    /**
     * The method that is called each polling interval.  Checks the
     * connection and reconnects and notifies listeners when it
     * goes down.
     */
    private void poll() {
        // A false result covers both a dead connection and having no object at all. Only a TIMEOUT
        // from _non_existent sets the holder, so a missing object or any other failure takes the
        // plain reconnect branch.
        if (!checkConnection(pollTimeout, pollTimedOut)) {
            if (pollTimedOut.value) {
                // report the first timeout as a connection error.
                if (!notifiedTimeout) {
                    notifiedTimeout = true;
                    notifyListeners(CORBAObjectMonitor.CONNECTIONERROR, 
                        new TIMEOUT());
                } // if
                timeoutCount++;
                // This counts consecutive timed-out polls. With MAX_TIMEOUT_COUNT at 3, the third
                // one in a row drops the object and reconnects in reverse order. The first timeout
                // in a run also sends one connection-error event.
                if (timeoutCount >= MAX_TIMEOUT_COUNT) {
                    // too many consecutive timeouts; assume the current host
                    // is gone and reconnect in reverse precedence order.
                    notifiedTimeout = false;
                    synchronized (this) {              
                        object = null;
        	            connect(true, true, true);
        		    } // synchronized.            
                } // if
            } else {
                // Any non-timeout outcome ends a run of timeouts, so the next timeout is reported
                // again.
                notifiedTimeout = false;
                synchronized (this) {              
                    // The object is cleared before connect so the lookup is actually attempted,
                    // because connect does nothing while an object is present.
                    object = null;
    	            connect(true, true);
    		    } // synchronized.            
            } // else
        } else {
            notifiedTimeout = false;
            timeoutCount = 0;
            notifyListeners(CORBAObjectMonitor.SUCCESSFULLYPOLLED, null);
        } // else
    } // poll().
    
    
    /**
     * Determines whether debugging is currently turned on.
     * @return true if debugging is turned on.
     */
    private boolean debugOn() {
        return (DebugLog.DEBUG_MIN || DebugLog.DEBUG_MOD || DebugLog.DEBUG_MAX) &&
               DebugLog.debugOn(DEBUG_MODULE_NAME);
    } // debugOn().
    
    /**
     * Write the given string to the application debug log.
     * @param s the text to display.
     */
    private void log(String s) {
        DebugLog.log(DEBUG_MODULE_NAME, debugPrefix + s);
    } // log(String s).    

    /**
     * Sets the prefix used for debug purposes.
     */
    private void setDebugPrefix() {
        // For example, class a.b.AlarmMgr with object name "vnm1/alarms" gives "AlarmMgr on
        // vnm1/alarms: ". A class without a package keeps its full name.
        debugPrefix = idlInterfaceClass.getName();
        int index = debugPrefix.lastIndexOf('.');
        if (index >= 0)
            debugPrefix = debugPrefix.substring(index + 1);
        debugPrefix += " on " + objName + ": ";
    } // setDebugPrefix().
    
    /**
     * Get the list of hosts that the naming service normally runs on.
     * @return the host names, or null if none are known.
     */
    protected String[] getNamingServiceHosts() {
        // Returning null passes no host list to the lookup in connect. The method is protected so
        // it can be overridden.
        return null;
    } // getNamingServiceHosts().

} // class CORBAObjectMonitor.
