package com.rendato.util.distributed;

import com.rendato.util.net.IPAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The <tt>RemoteServer</tt> class is used to represent a remote server.
 * The definitions for which the server is configured to handle are
 * contained within this object.  Data related to the server is stored in
 * a <tt>RemoteServer</tt> object.  This keeps track of the actual server
 * IP address, the server name, and the remote object.  Each server can
 * be configured to handle <i>n</i> number of IP address and definitions
 * for which are associated with that server.
 *
 * @see CriteriaDefinition
 * @see DistributedServerManager
 */
public class RemoteServer
{
    // Server name
    private String name = null;
    private String objectName = null;
    private IPAddress ip = null;

    private boolean local = false;

    // ArrayList of CriteriaDefinitions
    private ArrayList defs = new ArrayList();
    private HashMap objectTable = new HashMap();

    private long timeStamp = 0;

    // master server
    private String masterName = null;

    private boolean connected = true;

    /**
     * Server name must be non-null, since it is compared here. Starts connected, stamped with the
     * creation time and with an empty (not null) master name. It counts as local only when the
     * name equals DistributedServerManager.localName exactly.
     */
    RemoteServer( String name, IPAddress ip)
    {
        this.name = name;
        this.ip = ip;

        timeStamp = System.currentTimeMillis();

        objectName = name;

        local = name.equals( DistributedServerManager.localName);

        masterName = "";
    }


    /**
     * Retrieves whether this server is connected to the network.
     *
     * @return <code>true</code> if its connected to the network, otherwise
     * <code>false</code>
     */
    public boolean isConnected() { return(connected); }
    
    void setConnected( boolean connFlag) { connected =  connFlag; }


    /**
     * Retrieves the timestamp for this server.
     *
     * @return the timestamp for this server
     */
    public long getTimeStamp() 
    { 
        return(timeStamp); 
    }
    
    synchronized void setTimeStamp( long ts) { timeStamp = ts; }


    void setObjectName( String name) { objectName = name; }

    /**
     * Retrieves the master server name.
     *
     * @return the master server name
     */
    public String getMasterName() { return(masterName); }

    void setMasterName( String master) { masterName = master; }

    /**
     * Retrieves the definitions this server uses to handle incoming requests.
     *
     * @return the definitions this server uses to handle incoming requests
     */
    public synchronized CriteriaDefinition[] getDefinitions()
    {
        // Returns a fresh array taken under the lock, so callers can iterate or change it without
        // touching the stored list.
        CriteriaDefinition[] defArray = new CriteriaDefinition[defs.size()];

        for ( int i=0; i<defs.size(); i++)
            defArray[i] = (CriteriaDefinition) defs.get( i);

        return( defArray);
    }

    /**
     * Duplicates by equals() are rejected and reported as false, so defs never holds two equal
     * definitions.
     */
    synchronized boolean addDefinition( CriteriaDefinition def)
    {
        if ( !defs.contains( def))
        {
            defs.add( def);

            return( true);
        }

        return( false);
    }

    /**
     * Returns the stored instance equal to def, which may be a different object than the argument;
     * null when none is held.
     */
    synchronized Object getDefinition( CriteriaDefinition def)
    {
    	int index = defs.indexOf( def);
		
		return index >= 0 ? defs.get(index) : null;
    }
	
    synchronized boolean removeDefinition( CriteriaDefinition def)
    {
        return( defs.remove( def));
    }


    /**
     * Entries are keyed by class name; the removed object is closed. Nothing happens if the class
     * has no entry.
     */
    synchronized void removeObject( Class objClass)
    {
		RemoteObject remoteObj = (RemoteObject) objectTable.remove(objClass.getName());
 		if (remoteObj != null) {
			remoteObj.close();
		}
    }


    /**
     * Lazily creates one RemoteObject per class name and reuses it afterwards. Classes with the
     * same name share one entry.
     */
    private synchronized RemoteObject getRemoteObj( Class objClass)
    {
        RemoteObject remoteObj = null;

        if ( objectTable == null)
            objectTable = new HashMap();

        remoteObj = (RemoteObject) objectTable.get( objClass.getName());

        if ( remoteObj == null)
        {
        	remoteObj  = new RemoteObject();

            objectTable.put( objClass.getName(), remoteObj);
        }

        return( remoteObj);
    }


    /**
     * Determines whether this server is the local server or
     * a remote server.
     *
     * @return <code>true</code> if it is the local server,
     * <code>false</code> if it is a remote server.
     */
    public boolean isLocal()
    {
        return( local);
    }


    /**
     * Returns the <code>IPAddress</code> of the server.
     *
     * @return the <code>IPAddress</code> of the server
     */
    public IPAddress getServerIP()
    {
        return(ip);
    }


    /**
     * Returns the server name.
     *
     * @return the server name
     */
    public String getServerName()
    {
        return(name);
    }


    /**
     * Searches all the <tt>CriteriaDefinitions</tt> in the set of
     * definitions for the matching<tt>IPAddress</tt> in the match property.
     *
     * @param ip <tt>IPAddress</tt> to be searched for in the definition match
     * property
     * @return 0 if the match is exact and -1 if there is no match
     */
    public synchronized int definesIP( IPAddress ip)
    {
    	// Starts at -1 (no match). A 0 from any definition ends the search at once. Otherwise the
    	// largest value wins, so results -1, 2, 1 give 2.
    	int result = -1;

    	for ( int i=0; i<defs.size(); i++)
    	{
    		CriteriaDefinition def = (CriteriaDefinition) defs.get( i);
    		int defResult = def.definesIPAddress( ip);

    		if ( defResult == 0)
    		{
    			result = 0;
    			break;
    		}

    		if ( defResult > result)
    			result = defResult;

    	}

    	return( result);
    }


    /**
     * Invokes a method to be executed locally on this server or a distributed method to be
     * executed on a remote server.
     *
     * @param objClass the class for this method
     * @param methodName the name of the method
     * @param params an array of the parameter object values
     * @param paramTypes an array of the parameter types
     * @return the object retrieved from the server
     * @exception RemoteMethodException thrown if the remote method fails
     */
    public Object invokeRemoteMethod( Class objClass, String methodName, Object[] params,
            Class[] paramTypes) throws RemoteMethodException
    {
        Object retObj = null;
        // getRemoteObj holds the lock only while the object is looked up or created; the call
        // itself runs without this server's lock.
        RemoteObject remoteObj = getRemoteObj( objClass);

        try
        {
            retObj = remoteObj.invokeMethod( objClass, objectName, ip, methodName, params, paramTypes);

            // Any successful call marks the server reachable again.
            connected = true;
        }
        catch ( RemoteMethodException e)
        {
            // An exception with no target exception is treated as the server being unreachable.
            // One that wraps a target exception leaves the flag as it was.
            if ( e.getTargetException() == null)
                connected = false;

            throw( e);
        }

        return( retObj);
    }


    /*
        Same as above but without explicit parameter types
     */
    public Object invokeRemoteMethod( Class objClass, String methodName, Object[] params) throws RemoteMethodException
    {
        // Null parameter types are passed on to RemoteObject as they are.
        return( invokeRemoteMethod( objClass, methodName, params, null));
    }


    /** 
	 * Determines if this RemoteServer is equal to the one in the argument.
	 *
     * @param obj The RemoteServer object to compare.
     * @return <code>true</code> if they are equal based on the server name else <code>false</code>/
	 */
    public boolean equals( Object obj)
    {
		// Equality is by name only, and only between objects of exactly the same class, so IP and
		// definitions play no part.
		boolean result = obj != null && this.getClass().equals( obj.getClass());

		if ( result)
		{
			RemoteServer server = (RemoteServer) obj;

			result = name.equals( server.name);
		}

		return( result);
    }


    /**
     * Hashes the server name, the one field equals compares.
     *
     * @return the hash code of the server name
     */
    public int hashCode()
    {
		return( name.hashCode());
    }
	

    /**
	 * Determines if this RemoteServer is equal to the one in the argument.
     *
     * @param other <code>RemoteServer</code> object to be compared
     * @return <code>true</code> if the server name, server IP, and criteria defintions are equal,
     * <code>false</code> if not equal
     */
	public boolean compare( RemoteServer other)
	{
		// Equal sizes plus containment mean the same set of definitions, because addDefinition
		// keeps duplicates out. Order is ignored.
		boolean result = ip.equals( other.ip) && name.equals( other.name) &&
		                 defs.size() == other.defs.size();

		if ( result)
		{
			for ( int i=0; i<defs.size(); i++)
			{
				if ( !other.defs.contains( defs.get( i)))
				{
					result  = false;
					break;
				}
			}
		}

		return( result);
	}

    /** 
	 * Returns an array of all the <code>CORBA.Object</code> held by the
     * <tt>RemoteServer</tt> object.
     *
     * @return array of <code>CORBA.Object</code>
	 */
    public synchronized org.omg.CORBA.Object[] getRemoteObjects()
    {
		// One slot per class entry; the array is filled in the map's iteration order.
		org.omg.CORBA.Object[] objs = new org.omg.CORBA.Object[objectTable.size()];
        Collection elemValues = objectTable.values();
        Iterator elems = (elemValues != null) ? elemValues.iterator() : null;

        for ( int i=0; (elems != null) && elems.hasNext(); i++)
            objs[i] = ((RemoteObject)elems.next()).getObj();

        return( objs);
    }

    
    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object
     */
	public String toString()
    {
		StringBuffer buf = new StringBuffer();
		
		// Produces e.g. "Remote Server - name(ip), IPs (def1; def2)".
		buf.append( (local ? "Local" : "Remote") + " Server");
		buf.append( " - ");
		buf.append( name);
		buf.append( '(');
		buf.append( ip.toString());
		buf.append( ')');
		buf.append( ", IPs (");

		for ( int i=0; i<defs.size(); i++)
        {
			if ( i != 0)
				buf.append( "; ");
			
			buf.append( defs.get( i).toString());
		}
		
		buf.append( ')');

		return( buf.toString());
    }
}
