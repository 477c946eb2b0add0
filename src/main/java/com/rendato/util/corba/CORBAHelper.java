package com.rendato.util.corba;

import com.rendato.util.log.DebugLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.ResourceBundle;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.Servant;

/**
 * The CORBAHelper class provides methods to make initialization of
 * CORBA servers and clients easier.  It also provides implementation 
 * specific static constants which make it easier for higher level code to 
 * not be reliant on a particular ORB implementation.  CORBAHelper is an
 * abstract class.  Concrete subclasses provide implementations for specific
 * ORBs.
 * 
 */
public abstract class CORBAHelper {
 
    /**
     * The property which specifies the timeout value that terminates
     * inactive connections.
     */    
    public static final String ORB_CONNECTION_MAX_IDLE = "vbroker.se.iiop_tp.scm.iiop_tp.manager.connectionMaxIdle"; 
    
    /**
     * The property which controls debugging of the ORB agent.
     */    
    public static final String ORB_DEBUG = "vbroker.agent.debug"; 
    
    /**
     * The property which indicates the maximum number of idle
     * seconds that should elapse before a thread in the thread pool is destroyed.
     */    
    public static final String OA_THREAD_MAX_IDLE = "vbroker.se.iiop_tp.scm.iiop_tp.dispatcher.threadMaxIdle";     
    
    /**
     * The property which indicates how long the ORB maintains an idle
     * connection.
     */    
    public static final String OA_CONNECTION_MAX_IDLE = "vbroker.ce.iiop.ccm.connectionMaxIdle";
    
    /**
     * The property to specify the port of the configuration agent that the ORB
     * contacts for configuration information.
     */    
    public static final String ORB_AGENT_PORT = "vbroker.agent.port";
    
    /**
     * The property to specify the user name for authenticating to the ORB.
     */
    public static final String LOGIN_USERNAME = "user.name";
    
    /**
     * The property to specify the application name when authenticating
     * to the ORB.
     */
    public static final String LOGIN_APPNAME = "CORBAHelper.AppName";
    
    /**
     * The property to specify the application subName when authenticating
     * to the ORB.
     */
    public static final String LOGIN_SUBAPPNAME = "CORBAHelper.SubAppName";
    
    /**
     * The property to specify the application version when authenticating
     * to the ORB.
     */
    public static final String LOGIN_APPVERSION = "CORBAHelper.AppVersion";
    
    /**
     * The property to specify the ORB connection type when authenticating
     * to the ORB.
     */
    public static final String LOGIN_CONNECTIONTYPE = "CORBAHelper.ConnectionType";
    
    /**
     * The property to specify the password for authenticating to the ORB.
     */
    public static final String LOGIN_PASSWORD = "CORBAHelper.password";
    
    /**
     * The property to specify the address of the configuration agent that
     * the ORB contacts for configuration information.
     */    
    public static final String ORB_AGENT_ADDR = "vbroker.agent.addr";

    /**
     * The ORB property value for the single-threaded Object Adapter.
     * The object adapter dispatches one request at a time on one thread.
     */
    public static final String SINGLE_THREADED_OA = "TSession";
    
    /**
     * The ORB property value for the multi-threaded Object Adapter.
     * The object adapter dispatches multiple requests at a time on
     * multiple threads.
     */
    public static final String MULTI_THREADED_OA = "TPool";
    
    /**
     * The property to specify the threading policy that the
     * object adapter uses in our application.
     * One of the static constants CORBAHelper.SINGLE_THREADED_OA or
     * CORBAHelper.MULTI_THREADED_OA is specified as the value of this
     * property to indicate the threading policy to be used.
     * @see #initObjectAdapter(Properties)
     */
    public static final String OA_THREAD_POLICY = "OAThreadPolicy";    
    
    /**
     * The property to specify the name of a concrete class that implements
     * CORBAHelper to use when running an application as a CORBA client.
     */
    public static final String IMPL_CLASS_PROP = "CORBAHelper.implClass";
    
    
    /**
     * The property to specify the name of a concrete class that implements
     * CORBAHelper to use when running an application as a CORBA server.
     */
    public static final String SERVER_IMPL_CLASS_PROP = "CORBAHelper.serverImplClass";
    
    
    /** 
     * Resource bundle used to get the name of the subclass of
     * CORBAHelper to instantiate.
     */
    private static final String PROPERTIES = "CORBAHelper";
     
    /**
     * The name of the implementation CORBAHelper class to use when running
     * as a CORBA client.
     */
    private static final String defaultClientHelperClassName = "com.rendato.visibroker.VBrokerCORBAClientHelper";
    
    /**
     * The name of the implementation CORBAHelper class to use when running
     * as a CORBA server.
     */
    private static final String defaultServerHelperClassName = "com.rendato.visibroker.VBrokerCORBAServerHelper";
    
    /**
     * Cached helpers for getHelperImpl() and getServerHelperImpl(). Each stays null until its
     * first successful creation.
     */
    private static volatile CORBAHelper clientHelperImpl = null;
    private static volatile CORBAHelper serverHelperImpl = null;   
    
    /**
     * The orb instance that ORB-related methods will operate on.
     * It must be set during the initialization process.  A subclass may choose
     * to create and set this itself.
     */
    protected ORB orb = null;   
    
    /**
     * One name is shared by the module registration, debugOn(), log() and the failure message in
     * newInstance.
     */
    private static final String DEBUG_MODULE_NAME = "CORBAHelper";
    
    static {
        // Runs once when the class is loaded, before any helper exists. debugOn() and log() use
        // the same module name.
        DebugLog.addModule(DEBUG_MODULE_NAME, "CORBAHelper", "CORBA Helper", false);
    }
    
    /**
     * Creates a new instance of CORBAHelper.
     * The default constructor is a no-op.
     */
    public CORBAHelper() {    
    } // constructor().
    
    
    // ---------- Initialization ----------------------------------------    
    
    /**
     * Instantiates a new instance of a concrete subclass of CORBAHelper.
     * <BR>
     * Example: For example, if the name of the class to instantiate was
     * "com.rendato.visibroker.VBrokerCORBAClientHelper", then an instance 
     * would be returned which can be cast to CORBAHelper and used without 
     * regard to the underlying implementation.  The specific subclass 
     * implementation that is used can be configured through a property.
     * @param implClassProp the name of the system property that indicates the name of the class to use;
     * if it is not set, the class name is looked up in the CORBAHelper
     * resource bundle.
     * @param defaultImplClassName the name of the default class to use.
     * @return the newly created instance, a concrete subclass of CORBAHelper,
     * or null if it could not be instantiated.
     */
    private static CORBAHelper newInstance(String implClassProp, String defaultImplClassName) {
        // The class name is resolved in this order: the named system property, then the
        // CORBAHelper resource bundle, then the default name. An empty string counts as unset at
        // each step.
        String className = null;
        try {
            // look first for a system property that indicates the name
            // of the class to instantiate.
            className = System.getProperty(implClassProp);
        
            // if no System property exists, then look for a specific resource
            // bundle that indicates the class name.
            if (className == null || className.length() == 0) {
                // This is reached only when the system property is absent or empty. A missing
                // bundle or a missing key is ignored, and the default name is used next.
                try {
                    ResourceBundle b = ResourceBundle.getBundle(PROPERTIES);
                    className = b.getString(implClassProp);
                }
                catch (Throwable e) {} // ignore.
            } // if
    
            // if no class name is found, then given up and try to
            // instantiate the default class.
            if (className == null || className.length() == 0)
                className = defaultImplClassName;
        
            // now instantiate an instance of the concrete class.
            Class implClass = Class.forName(className);
            // The class needs a public no-argument constructor and must extend CORBAHelper. A
            // missing class, a failing constructor or a ClassCastException all end in the handler
            // below.
            return (CORBAHelper)implClass.newInstance();
        } catch (Throwable e) {
            System.err.println(DEBUG_MODULE_NAME + ": Failed to instantiate implementation class " 
                + className);
            e.printStackTrace();    
            // Failure is reported on stderr and returned as null rather than thrown, so every
            // caller must cope with a null helper.
            return null;        
        } // catch
    } // newInstance(String implClassProp, String defaultImplClassName).
   
    
    
    /**
     * This factory method should be used when running as a
     * CORBA client.
     * @return an instance of a concrete subclass that implements CORBAHelper.
     */
    public static CORBAHelper getHelperImpl() {
        // The helper is created lazily and shared by all callers. The second null test under the
        // class lock keeps two threads from both creating one. If creation failed the field stays
        // null, so the next call tries again.
        if (clientHelperImpl == null) {         
            synchronized (CORBAHelper.class) {
                if (clientHelperImpl == null)                
                    clientHelperImpl = newInstance(IMPL_CLASS_PROP,
                                                defaultClientHelperClassName);
            } // synchronized
        } // if
        return clientHelperImpl;
    } // getHelperImpl().
    
    /**
     * This factory method should be used when running as a
     * CORBA server.
     * @return an instance of a concrete subclass that implements CORBAHelper.
     */
    public static CORBAHelper getServerHelperImpl() {
        // Same scheme as getHelperImpl(), with its own cached field, so the server helper and
        // client helper are separate objects.
        if (serverHelperImpl == null) {         
            synchronized (CORBAHelper.class) {
                if (serverHelperImpl == null)                
                    serverHelperImpl = newInstance(SERVER_IMPL_CLASS_PROP,
                                                   defaultServerHelperClassName);
            } // synchronized            
        } // if
        return serverHelperImpl;
    } // getServerHelperImpl().
    

    /**
     * Creates a new instance of a CORBA helper object.
     * @return an instance of a concrete subclass that implements CORBAHelper.
     */
    public static CORBAHelper getNewInstance() {
        // This helper is not cached. Each call builds a separate helper with its own orb field,
        // resolved through the client property and the client default.
        return newInstance(IMPL_CLASS_PROP, defaultClientHelperClassName);  
    } // getNewInstance().
   
    
    /**
     * Initializes the ORB object using the specified command-line
     * arguments and ORB-specific property values, unless an ORB
     * has already been set.
     * @param args an array of command-line arguments
     * @param props the ORB-specific property values
     * @return <code>true</code> if no errors were encountered 
     * and the ORB was successfully initialized; otherwise <code>false</code>
     * @see #getORB
     */ 
    public boolean init(String [] args, Properties props) {
        boolean result = true;
        // An ORB already set by an earlier init or by init(ORB) is kept, the arguments are
        // ignored, and the call returns true.
        if (orb == null) {            
            orb = ORB.init(args, props);
            if (orb == null) {
                System.err.println("Could not initialize the ORB");
                result = false;
            } // if
        } // if
        return result;
    } // init(String [] args, Properties props).

    
    /**
      * Initializes the ORB object using a pre-assigned ORB. 
      * <p>
      * CORBAHelper can be used in Web browsers
      * and other situations where a pre-assgined ORB is necessary.
      * @param orb an existing orb.
      * @return always <code>true</code>.
      * @see #getORB
      */ 
    public boolean init(org.omg.CORBA.ORB orb) {
        // Any current ORB is replaced without a check. Passing null clears it, so a later
        // init(String[], Properties) creates a new one.
        this.orb = orb;
        return true;
    } // init(org.omg.CORBA.ORB orb).
    
    
    /**
     * Initialize the object adapter for use in our application with
     * optional specified properties.
     * Usually, this needs to only be called by a CORBA server, not a 
     * CORBA client.
     * <p>
     * Use the property <code>CORBAHelper.OA_THREAD_POLICY</code> to
     * configure whether or not the implementation of this method uses
     * the multi-threaded or single-threaded object adapter.
     * @param p any specific properties.
     * @return whether the operation was successful.
     */
    protected abstract boolean initObjectAdapter(Properties p);

    /**
     * Shuts down the ORB.
     * 
     * @param waitForCompletion if true, then this method waits
     * for shutdown processing to finish.
     */
     public abstract void shutDownORB(boolean waitForCompletion);

    
    /** 
     * Activates an object implementation servant so that request
     * invocations can be delivered to the servant.
     * The servant is registered with the POA using an ID that the POA
     * assigns for the servant.
     * @param servant the object to activate.
     */
    public abstract void activateObject(Servant servant);


    /** 
     * Activates an object implementation servant so that request
     * invocations can be delivered to the servant.
     * The servant is registered with the POA
     * with the given <code>oid</code>.
     * @param oid the POA ID for the object.
     * @param servant the object to activate. 
     */
    public abstract void activateObject(byte[] oid, Servant servant);

    
    /** 
     * Activates an object implementation servant so that request
     * invocations can be delivered to the servant.
     * The servant is registered with the naming servce with the
     * given name.
     * @param name the name to register the naming service under.
     * @param servant the object to activate.
     */
    public abstract void activateObject(String name, Servant servant);


    /** 
     * De-activates an object implementation so that request
     * invocations will not be delivered to the object implementation.
     * @param servant the object to deactivate.
     */   
    public abstract void deactivateObject(Servant servant);
        
    
    /**
     * Returns an object reference for the servant.
     * @param servant the servant to reference.
     * @return the object reference.
    */
    public abstract org.omg.CORBA.Object servant_to_reference(Servant servant);
        
    
    /** 
     * Gets the object implementation with the correct interface and the input name
     * on the given host.  Set <code>enableReconnect</code> to true to
     * enable a reconnect after the connection is lost.
     * @param IDLClass the IDL Class of the object. 
     * @param objectName the object name.
     * @param hostName the host name.
     * @param enableReconnect indicates whether or not reconnection 
     * is allowed (<code>true</code>) or not (<code>false</code>).
     * @return the object implementation.
     * @throws Throwable the reason the object cannot be found.
     * @see #getObjectImplementation(Class, java.lang.String)
     */
    public abstract org.omg.CORBA.Object getObjectImplementation(Class IDLClass, String objectName, String hostName, boolean enableReconnect) 
    throws Throwable;

    /** 
     * Gets the object implementation from any server belonging to the given hostList.
     * The input hostNameList is a "precedence list".  This means that the 1st element in the
     * list has the highest priority, and the last element in the list has the lowest priority.
     *
     * @param IDLClass the IDL class of the object.
     * @param objectName the name the object is registered under.
     * @param hostNameList the list of hosts to check for the object.
     * @param enableReconnect indicates whether reconnect is enabled or not.
     * @return the object implementation.
     * @throws Throwable the reason why the object cannot be found.
     */
    public abstract org.omg.CORBA.Object getObjectImplementation(Class IDLClass, String objectName, String [] hostNameList, boolean enableReconnect) 
    throws Throwable;

    /** 
     * Gets the object implementation, searching the hosts in reverse order
     * of precedence.  This should be used instead of the in-order lookup
     * when there is an indication that the current server went down.
     *
     * @param IDLClass the IDL class of the object.
     * @param objectName the name the object is registered under.
     * @param enableReconnect indicates whether reconnect is enabled or not.
     * @return the object implementation.
     * @throws Throwable the reason why the object cannot be found.
     */
    public abstract org.omg.CORBA.Object getObjectImplementationReverseOrderPrecedence(Class IDLClass, String objectName, boolean enableReconnect) 
    throws Throwable;


    /** 
     * Gets the object implementation with the correct interface and the input name,
     * with no host name and with reconnection enabled.
     * @param IDLClass the IDL Class of the object.
     * @param objectName the object name.
     * @return the object implementation.
     * @throws Throwable the reason the object cannot be found.
     * @see #getObjectImplementation(Class, java.lang.String, java.lang.String, boolean)
     */
    public org.omg.CORBA.Object getObjectImplementation(Class IDLClass, String objectName) 
        throws Throwable {
        // The cast selects the single-host overload. A bare null would match both the String and
        // the String[] versions and would not compile.
        return getObjectImplementation(IDLClass, objectName, (String)null, true);
    }

    /** 
     * Gets the object implementation with the correct interface and the input name,
     * with no host name.  Set <code>enableReconnect</code> to true to
     * enable a reconnect after the connection is lost.
     * @param IDLClass the IDL Class of the object.
     * @param objectName the object name.
     * @param enableReconnect indicates whether or not reconnection 
     * is allowed (<code>true</code>) or not (<code>false</code>).
     * @return the object implementation.
     * @throws Throwable the reason the object cannot be found.
     * @see #getObjectImplementation(Class, java.lang.String, java.lang.String, boolean)
     */
    public org.omg.CORBA.Object getObjectImplementation(Class IDLClass, String objectName, boolean enableReconnect) 
        throws Throwable {
        // The cast picks the String overload over the String[] one, as above.
        return getObjectImplementation(IDLClass, objectName, (String)null, enableReconnect);
    }
    
    /**
     * Returns the orb instance that this CORBAHelper instance
     * operates on.
     * @return the orb or null if none has been set.
     */
    public ORB getORB() {
        return orb;
    } // getORB().
    
    
    /**
     * Converts String that contains either an integer value or an enumeration field
     * name to the IDL Enum class. If a field name cannot be found, or the enum
     * class has no usable from_int method, then an IllegalArgumentException is thrown.
     * @param enumClass the IDL Enum class.
     * @param string the integer value or the field name.
     * @return an instance of the Enum class.
     * @throws IllegalArgumentException invalid argument or Enum field name
     * @throws org.omg.CORBA.BAD_PARAM the enum parameter was invalid.
     */
    public static Object makeIDLEnumObject(Class enumClass, String string)
    throws IllegalArgumentException, BAD_PARAM {
        Object enumValue = null;
        // This check runs before any reflection, so null or empty input never reaches getMethod.
        if (string == null || string.length() == 0 || enumClass == null)
            throw new IllegalArgumentException("Argument is null or empty");
            
        // from_int(int) is looked up before the string is examined, so a class without it is
        // rejected even for a name lookup. Only the first character decides the path: "3" goes
        // straight to from_int(3), while "-1" or " 3" fall through to the name search and end with
        // "No enumeration found".
        try {
            // use reflection to see if there is a static method called from_int
	        Method fromIntMethod = enumClass.getMethod("from_int", new Class[] {int.class} );
            
            // Try to make a Integer object from the given string.
            if (Character.isDigit(string.charAt(0)))
                enumValue = fromIntMethod.invoke(null, new Object[] { new Integer(string) } );
            else {
	            int index = 0;
	            // Try to find a constant by this name. First take the List of all the
	            // fields in the enumClass, and search through them.
	            Field [] fields = enumClass.getFields();
	            for (int i = 0; i < fields.length; i++) {
	                int mod = fields[i].getModifiers();
	                // Only public static fields whose type is the enum class itself are counted,
	                // so int constants and other members are skipped. The value passed to from_int
	                // is the field's position among the counted fields in the array getFields
	                // returns. If those come back as RED, GREEN, BLUE, then "GREEN" gives
	                // from_int(1).
	                if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && fields[i].getType() == enumClass ) {
		                // Matching is exact and case-sensitive, and the first match ends the
		                // search.
		                if (fields[i].getName().equals(string) ) {
		                    // Found a field with the same name; its position gives the value.
	                        enumValue = fromIntMethod.invoke(null, new Object[] { new Integer(index) } );
		                    break;
	                    }
		                // The index advances only for counted fields, so it stays aligned with the
		                // enum values.
		                index++;
	                } // if
	            } // for
            } // else
	    } catch (NoSuchMethodException e) {
	        // The name says from_int was not found, but the message is the same whether the input
	        // was a number or a name.
	        throw new IllegalArgumentException("Invalid enumeration class " +
	            enumClass.getName() + " - from_int method not found");
        }
        	    
        catch (Throwable e) {
	        // Every other failure inside the try ends up here as an IllegalArgumentException
	        // carrying the cause's text. That includes the NumberFormatException from a digit-led
	        // string such as "3x" and an exception from from_int itself wrapped by reflection.
	        throw new IllegalArgumentException("Error invoking from_int method on class " +
	            enumClass.getName() + ": " + e);
        } // catch
        
        // enumValue is still null when the string named no counted field.
        if (enumValue == null)
	        throw new IllegalArgumentException("No enumeration found");
    
        return enumValue;
    } // makeIDLEnumObject(Class enumClass, String string).
    
    
    /**
     * Appends the given vnmName and serviceName together to form a unique
     * CORBAHelper service name.
     * @param vnmName the name of the vnm object under which this service
     * is registered.
     * @param serviceName the name of the service.
     * @return the combined object name.
     * @see #getObjectImplementation(Class, java.lang.String, java.lang.String, boolean)
     */
    public static String constructObjectName(String vnmName, String serviceName) {
        // For example, "vnm1" and "alarms" give "vnm1/alarms". A null part is written as "null" by
        // string concatenation.
        return vnmName + "/" + serviceName;
    } // constructObjectName(String vnmName, String serviceName).
    
    
    
    // Public Constant Accessors -------------------------------------/
    
    // These accessors set ORB properties in a vendor neutral way; subclasses
    // implement them for their specific ORB.
    
    /**
     * Sets the security information for outgoing requests from
     * the client-side of a binding.
     * @param username the user name.
     * @param password the password.
     */
    public abstract void setLocalSecurityInfo(String username, String password);
    
    
    /**
     * Removes security information for outgoing requests from the client-side
     * of a binding.
     */
    public abstract void unsetLocalSecurityInfo();
    
    
    /**
     * Locally overrides a ORB configurable property: the request timeout.
     * The request timeout is the maximum amount of time of inactivity during
     * an invocation to let pass before causing a TIMEOUT system exception.
     * Calling this causees only outgoing requests from the client-side
     * of a binding to be affected.
     * @param i the value of request timeout. 
     */
    public abstract void setLocalRequestTimeout(int i);
    
    
    /**
     * Unsets the locally overriden request timeout; i.e., the request
     * timeout is no longer overridden for outgoing requests from the client-side
     * of a binding.
     */
    public abstract void unsetLocalRequestTimeout();
    
    
    /**
     * Sets the ORB timeout for sending the request.
     * This is a relevant property only for the client-side.
     * @param timeout the length of the send timeout.
     */
    public abstract void setRequestSendTimeout(int timeout);
    
    /**
     * Sets the ORB timeout for a connect to occur.
     * This is a relevant property only for the client-side.
     * @param timeout the length of the connection timeout.
     */
    public abstract void setConnectionTimeout(int timeout);
    
    // -----------------------------------------------------------------/

    
    /**
     * Determines whether debugging is currently turned on.
     * This implementation checks <code>DebugLog.DEBUG_MIN</code>,
     * <code>DebugLog.DEBUG_MOD</code>, <code>DebugLog.DEBUG_MAX</code> and
     * <code>DebugLog.debugOn()</code>.
     * @return true if debugging is turned on.
     */
    protected boolean debugOn() {
        // Both a global debug level and this module's own switch must be on.
        return (DebugLog.DEBUG_MIN || DebugLog.DEBUG_MOD || DebugLog.DEBUG_MAX)
            && DebugLog.debugOn(DEBUG_MODULE_NAME);
    } // debugOn().
    

    /**
     * Write the given string to the application debug log.
     * @param text the text to display.
     */
    protected void log(String text) {
        DebugLog.log(DEBUG_MODULE_NAME, text);
    } // log(String text).
    
} // class CORBAHelper
