package com.rendato.visibroker;

import com.rendato.util.corba.CORBAHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import org.jacorb.security.sas.GssUpContext;
import org.omg.CORBA.Any;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.Messaging.NO_RECONNECT;
import org.omg.Messaging.REBIND_POLICY_TYPE;
import org.omg.Messaging.RELATIVE_REQ_TIMEOUT_POLICY_TYPE;
import org.omg.Messaging.RELATIVE_RT_TIMEOUT_POLICY_TYPE;
import org.omg.Messaging.RebindModeHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ThreadPolicyValue;
import org.omg.TimeBase.TimeTHelper;

/**
 * The CORBAHelper of a CORBA client, over the standard org.omg API as JacORB serves it.
 * <p>
 * Objects are looked up by name in a CosNaming naming service: the ORB's own
 * <code>NameService</code> (e.g. the setting
 * <code>ORBInitRef.NameService=corbaloc::127.0.0.1:PORT/NameService</code>) when no host is
 * given, otherwise <code>corbaloc::host:port/NameService</code> with the port from the setting
 * <code>CORBAHelper.ORB_AGENT_PORT</code> (the corbaloc default port when it is not set).
 * Settings are read from the properties given to <code>init</code>, then from the system
 * properties. A client may activate objects too: the object adapter is brought up on first use.
 */
public class VBrokerCORBAClientHelper extends CORBAHelper {

    /**
     * The JacORB setting for the time allowed to open a connection, in milliseconds.
     */
    private static final String CONNECT_TIMEOUT = "jacorb.connection.client.connect_timeout";

    /**
     * The properties given to init, or null.
     */
    protected Properties settings = null;

    /**
     * The POA that objects are activated on with ids that it assigns.
     */
    protected POA poa = null;

    /**
     * The POA that objects are activated on with the ids given by the caller.
     */
    protected POA idPOA = null;

    /**
     * The names that servants were bound under in the naming service, keyed by servant.
     */
    private Map boundNames = new IdentityHashMap();

    /**
     * The host precedence list given to the last list lookup, or null.
     */
    private String[] hostNameList = null;

    /**
     * Creates a client helper; init creates its ORB.
     */
    public VBrokerCORBAClientHelper() {
    } // constructor().

    /**
     * Keeps the properties for the helper's own settings and initializes the ORB.
     * @param args the command-line arguments for the ORB.
     * @param props the ORB-specific property values.
     * @return whether the ORB was initialized.
     */
    public boolean init(String[] args, Properties props) {
        if (props != null)
            settings = props;
        return super.init(args, props);
    } // init(String[] args, Properties props).

    /**
     * Returns a setting from the init properties, or else from the system properties.
     * @param name the setting name.
     * @return the value, or null if it is not set.
     */
    protected String getSetting(String name) {
        String value = (settings != null ? settings.getProperty(name) : null);
        return (value != null ? value : System.getProperty(name));
    } // getSetting(String name).

    /**
     * Brings up the object adapter: the root POA, activated, and a POA for objects with ids
     * given by the caller. With <code>OA_THREAD_POLICY</code> set to
     * <code>SINGLE_THREADED_OA</code>, requests are dispatched one at a time through a
     * single-threaded child POA.
     * @param p the properties; the init and system properties are used for what it lacks.
     * @return whether the operation was successful.
     */
    protected synchronized boolean initObjectAdapter(Properties p) {
        if (poa != null)
            return true;
        try {
            String policy = (p != null && p.getProperty(OA_THREAD_POLICY) != null
                ? p.getProperty(OA_THREAD_POLICY) : getSetting(OA_THREAD_POLICY));
            ThreadPolicyValue thread = (SINGLE_THREADED_OA.equals(policy)
                ? ThreadPolicyValue.SINGLE_THREAD_MODEL : ThreadPolicyValue.ORB_CTRL_MODEL);
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            root.the_POAManager().activate();
            idPOA = root.create_POA("CORBAHelperIds", root.the_POAManager(), new Policy[] {
                root.create_thread_policy(thread),
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
            if (thread == ThreadPolicyValue.SINGLE_THREAD_MODEL)
                poa = root.create_POA("CORBAHelper", root.the_POAManager(), new Policy[] {
                    root.create_thread_policy(thread),
                    root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION) });
            else
                poa = root;
            if (debugOn()) log("object adapter up, thread policy " + thread.value());
            return true;
        } catch (Exception e) {
            System.err.println("Could not initialize the object adapter: " + e);
            idPOA = null;
            return false;
        } // catch
    } // initObjectAdapter(Properties p).

    /**
     * Returns the POA that the servant is active on, bringing up the object adapter if needed.
     * @param servant the servant.
     * @return the id POA if the servant is active there, otherwise the main POA.
     */
    private POA getPOA(Servant servant) {
        if (poa == null && !initObjectAdapter(null))
            throw new org.omg.CORBA.INITIALIZE("no object adapter");
        try {
            if (servant != null) {
                idPOA.servant_to_id(servant);
                return idPOA;
            } // if
        } catch (Exception e) {} // not active there.
        return poa;
    } // getPOA(Servant servant).

    /**
     * Shuts down the ORB; a later init creates a new one.
     * @param waitForCompletion whether to wait for the shutdown to finish.
     */
    public void shutDownORB(boolean waitForCompletion) {
        if (orb != null) {
            orb.shutdown(waitForCompletion);
            orb = null;
            poa = null;
            idPOA = null;
        } // if
    } // shutDownORB(boolean waitForCompletion).

    /**
     * Activates the servant with an id that the POA assigns.
     * @param servant the object to activate.
     */
    public void activateObject(Servant servant) {
        try {
            getPOA(null).activate_object(servant);
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new org.omg.CORBA.BAD_PARAM(e.toString());
        } // catch
    } // activateObject(Servant servant).

    /**
     * Activates the servant with the given object id.
     * @param oid the object id.
     * @param servant the object to activate.
     */
    public void activateObject(byte[] oid, Servant servant) {
        try {
            getPOA(null);
            idPOA.activate_object_with_id(oid, servant);
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new org.omg.CORBA.BAD_PARAM(e.toString());
        } // catch
    } // activateObject(byte[] oid, Servant servant).

    /**
     * Activates the servant and binds its reference under the name in the ORB's own naming
     * service, replacing an earlier binding.
     * @param name the name to bind.
     * @param servant the object to activate.
     */
    public void activateObject(String name, Servant servant) {
        try {
            org.omg.CORBA.Object ref = servant_to_reference(servant);
            getNamingContext(null).rebind(toName(name), ref);
            synchronized (boundNames) {
                boundNames.put(servant, name);
            } // synchronized
            if (debugOn()) log("activated " + name);
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new org.omg.CORBA.BAD_PARAM(name + ": " + e);
        } // catch
    } // activateObject(String name, Servant servant).

    /**
     * Deactivates the servant and removes the name it was bound under, if any.
     * @param servant the object to deactivate.
     */
    public void deactivateObject(Servant servant) {
        String name;
        synchronized (boundNames) {
            name = (String)boundNames.remove(servant);
        } // synchronized
        try {
            if (name != null)
                getNamingContext(null).unbind(toName(name));
        } catch (Exception e) {
            if (debugOn()) log("unbind " + name + ": " + e);
        } // catch
        try {
            POA p = getPOA(servant);
            p.deactivate_object(p.servant_to_id(servant));
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new org.omg.CORBA.BAD_PARAM(e.toString());
        } // catch
    } // deactivateObject(Servant servant).

    /**
     * Returns the reference of the servant; a servant not yet active is activated.
     * @param servant the servant.
     * @return the object reference.
     */
    public org.omg.CORBA.Object servant_to_reference(Servant servant) {
        try {
            return getPOA(servant).servant_to_reference(servant);
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new org.omg.CORBA.BAD_PARAM(e.toString());
        } // catch
    } // servant_to_reference(Servant servant).

    /**
     * Looks the name up in the naming service of the host, checks that the object exists and
     * narrows it to the IDL class.
     * @param IDLClass the IDL interface; its Helper class narrows the reference.
     * @param objectName the name the object is bound under.
     * @param hostName the host of the naming service, or null for the ORB's own.
     * @param enableReconnect whether the ORB may reconnect after the connection is lost.
     * @return the narrowed object.
     * @throws Throwable a CORBA system exception if the name can't be resolved.
     */
    public org.omg.CORBA.Object getObjectImplementation(Class IDLClass, String objectName, String hostName, boolean enableReconnect)
    throws Throwable {
        org.omg.CORBA.Object ref;
        try {
            ref = getNamingContext(hostName).resolve(toName(objectName));
            // Like a bind, the lookup reaches the object, so that a binding left behind by a server
            // that is gone fails here rather than on the first call.
            if (ref._non_existent())
                throw new OBJECT_NOT_EXIST(objectName);
            if (!enableReconnect) {
                Any mode = orb.create_any();
                RebindModeHelper.insert(mode, NO_RECONNECT.value);
                ref = ref._set_policy_override(new Policy[] {
                    orb.create_policy(REBIND_POLICY_TYPE.value, mode) }, SetOverrideType.ADD_OVERRIDE);
            } // if
            Method narrow = Class.forName(IDLClass.getName() + "Helper", true, IDLClass.getClassLoader())
                .getMethod("narrow", new Class[] { org.omg.CORBA.Object.class });
            ref = (org.omg.CORBA.Object)narrow.invoke(null, new Object[] { ref });
        } catch (Throwable e) {
            if (e instanceof InvocationTargetException)
                e = ((InvocationTargetException)e).getTargetException();
            if (debugOn()) log("lookup of " + objectName + " on " + hostName + ": " + e);
            // A naming service or object that can't be reached throws its system exception, and
            // a name that is not bound is an object that does not exist, so that callers retry.
            if (e instanceof SystemException || e instanceof ClassNotFoundException
                || e instanceof NoSuchMethodException)
                throw e;
            throw new OBJECT_NOT_EXIST(objectName + ": " + e);
        } // catch
        return ref;
    } // getObjectImplementation(Class IDLClass, String objectName, String hostName, boolean enableReconnect).

    /**
     * Looks the name up on the hosts in their order of precedence; the first found is returned.
     * @param IDLClass the IDL interface.
     * @param objectName the name the object is bound under.
     * @param hostNameList the hosts, first the preferred one; null or empty for the ORB's own
     * naming service.
     * @param enableReconnect whether the ORB may reconnect after the connection is lost.
     * @return the narrowed object.
     * @throws Throwable the failure of the last host tried.
     */
    public org.omg.CORBA.Object getObjectImplementation(Class IDLClass, String objectName, String[] hostNameList, boolean enableReconnect)
    throws Throwable {
        this.hostNameList = hostNameList;
        return lookup(IDLClass, objectName, enableReconnect, false);
    } // getObjectImplementation(Class IDLClass, String objectName, String[] hostNameList, boolean enableReconnect).

    /**
     * Looks the name up on the hosts of the last list lookup, the least preferred one first.
     * @param IDLClass the IDL interface.
     * @param objectName the name the object is bound under.
     * @param enableReconnect whether the ORB may reconnect after the connection is lost.
     * @return the narrowed object.
     * @throws Throwable the failure of the last host tried.
     */
    public org.omg.CORBA.Object getObjectImplementationReverseOrderPrecedence(Class IDLClass, String objectName, boolean enableReconnect)
    throws Throwable {
        return lookup(IDLClass, objectName, enableReconnect, true);
    } // getObjectImplementationReverseOrderPrecedence(Class IDLClass, String objectName, boolean enableReconnect).

    /**
     * Tries the hosts of the current list in order or in reverse order.
     */
    private org.omg.CORBA.Object lookup(Class IDLClass, String objectName, boolean enableReconnect, boolean reverse)
    throws Throwable {
        String[] hosts = hostNameList;
        if (hosts == null || hosts.length == 0)
            return getObjectImplementation(IDLClass, objectName, (String)null, enableReconnect);
        Throwable failure = null;
        for (int i = 0; i < hosts.length; i++) {
            try {
                return getObjectImplementation(IDLClass, objectName,
                    hosts[reverse ? hosts.length - 1 - i : i], enableReconnect);
            } catch (Throwable e) {
                failure = e;
            } // catch
        } // for
        throw failure;
    } // lookup(...).

    /**
     * Returns the naming context of the host's naming service, or the ORB's own.
     */
    private NamingContext getNamingContext(String hostName) throws Exception {
        if (orb == null)
            throw new org.omg.CORBA.INITIALIZE("no ORB");
        org.omg.CORBA.Object ref;
        if (hostName == null || hostName.length() == 0)
            ref = orb.resolve_initial_references("NameService");
        else {
            String port = getSetting(ORB_AGENT_PORT);
            ref = orb.string_to_object("corbaloc::" + hostName
                + (port != null && port.length() > 0 ? ":" + port : "") + "/NameService");
        } // else
        return NamingContextHelper.narrow(ref);
    } // getNamingContext(String hostName).

    /**
     * Makes a one-component name, so that the object name is taken as it is.
     */
    private static NameComponent[] toName(String name) {
        return new NameComponent[] { new NameComponent(name, "") };
    } // toName(String name).

    /**
     * Makes a JacORB timeout policy of the given type.
     */
    private Policy timeoutPolicy(int type, int millis) throws Exception {
        Any value = orb.create_any();
        // TimeBase::TimeT counts units of 100 nanoseconds.
        TimeTHelper.insert(value, millis * 10000L);
        return orb.create_policy(type, value);
    } // timeoutPolicy(int type, int millis).

    /**
     * Sets the GSSUP user name and password that JacORB's security service sends with requests.
     * @param username the user name.
     * @param password the password.
     */
    public void setLocalSecurityInfo(String username, String password) {
        GssUpContext.setUsernamePassword(username, password);
    } // setLocalSecurityInfo(String username, String password).

    /**
     * Removes the GSSUP user name and password.
     */
    public void unsetLocalSecurityInfo() {
        GssUpContext.setUsernamePassword("", "");
    } // unsetLocalSecurityInfo().

    /**
     * The ORB's policy manager, where JacORB looks for the overrides that an object does not set.
     */
    private PolicyManager orbPolicyManager() throws Exception {
        return PolicyManagerHelper.narrow(orb.resolve_initial_references("ORBPolicyManager"));
    } // orbPolicyManager().

    /**
     * Overrides the round-trip timeout of the requests made from now on, until
     * unsetLocalRequestTimeout. JacORB offers no per-thread PolicyCurrent, so the override is set
     * on the ORB's policy manager and holds for the requests of every thread meanwhile.
     * @param i the timeout in milliseconds.
     */
    public void setLocalRequestTimeout(int i) {
        try {
            orbPolicyManager().set_policy_overrides(
                new Policy[] { timeoutPolicy(RELATIVE_RT_TIMEOUT_POLICY_TYPE.value, i) }, SetOverrideType.ADD_OVERRIDE);
        } catch (Exception e) {
            if (debugOn()) log("setLocalRequestTimeout: " + e);
        } // catch
    } // setLocalRequestTimeout(int i).

    /**
     * Removes the round-trip timeout override from the ORB's policy manager; its other
     * overrides stay.
     */
    public void unsetLocalRequestTimeout() {
        try {
            PolicyManager manager = orbPolicyManager();
            Policy[] overrides = manager.get_policy_overrides(new int[0]);
            ArrayList kept = new ArrayList();
            for (int j = 0; j < overrides.length; j++) {
                if (overrides[j].policy_type() != RELATIVE_RT_TIMEOUT_POLICY_TYPE.value) kept.add(overrides[j]);
            }
            manager.set_policy_overrides((Policy[]) kept.toArray(new Policy[0]), SetOverrideType.SET_OVERRIDE);
        } catch (Exception e) {
            if (debugOn()) log("unsetLocalRequestTimeout: " + e);
        } // catch
    } // unsetLocalRequestTimeout().

    /**
     * Sets the ORB's timeout for delivering a request.
     * @param timeout the timeout in milliseconds.
     */
    public void setRequestSendTimeout(int timeout) {
        try {
            orbPolicyManager().set_policy_overrides(
                new Policy[] { timeoutPolicy(RELATIVE_REQ_TIMEOUT_POLICY_TYPE.value, timeout) }, SetOverrideType.ADD_OVERRIDE);
        } catch (Exception e) {
            if (debugOn()) log("setRequestSendTimeout: " + e);
        } // catch
    } // setRequestSendTimeout(int timeout).

    /**
     * Sets the ORB's timeout for opening a connection; connections opened later use it.
     * @param timeout the timeout in seconds.
     */
    public void setConnectionTimeout(int timeout) {
        if (orb instanceof org.jacorb.orb.ORB)
            ((org.jacorb.orb.ORB)orb).getConfiguration().setAttribute(CONNECT_TIMEOUT, timeout * 1000);
    } // setConnectionTimeout(int timeout).

} // class VBrokerCORBAClientHelper
