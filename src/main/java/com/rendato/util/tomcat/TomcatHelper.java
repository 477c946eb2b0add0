/*
 * Looks up facts about the running server and caches them in static fields: the local host's
 * canonical name, the HTTP and HTTPS connector ports read from Catalina Connector MBeans on the
 * platform MBean server, and total physical memory from the OperatingSystem MBean. The port
 * getters call readConnectorData on first use and then read the cached ports, where -1 means no
 * matching connector. The web application path is only stored and handed back for callers. Lookup
 * failures are logged through ErrorLog and never thrown to the caller.
 */
package com.rendato.util.tomcat;

import com.rendato.util.log.ErrorLog;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TomcatHelper
{
    /**
     * Cached canonical host name; null until a non-loopback local address has been resolved.
     */
    private static String   serverName          = null;
    private static int      serverPort          = -1;
    private static String   webAppPath          = null;
    /**
     * Set only when a connector query finishes without exception, so after a failed query the next
     * port getter queries again.
     */
    private static boolean  retrievedConnectorData = false;
    /**
     * Zero doubles as "not read yet", so a lookup that fails or yields 0 is repeated on every
     * call.
     */
    private static long     physicalMemSize     = 0;
    
    private static int      serverSSLPort       = -1;
    
    /**
     * Attribute names asked of each connector; the index constants below must follow this order,
     * because the returned list is read by position.
     */
    private static String[] CONNECTOR_PROPERTIES = new String[] {"port", "protocol", "scheme" };

    private static final int PORT_INDEX = 0;
    private static final int PROTOCOL_INDEX = 1;
    private static final int SCHEME_INDEX = 2;
    
    public static String getServerName()
    {
        // A loopback address and a lookup failure both leave the name null, so null is returned
        // and the lookup is tried again on the next call.
        if (TomcatHelper.serverName == null)
        {
            try
            {
                InetAddress addr = InetAddress.getLocalHost();
                if (!addr.isLoopbackAddress())
                {
                    TomcatHelper.serverName = addr.getCanonicalHostName();
                }
            }
            catch (UnknownHostException e)
            {
                ErrorLog.logException("Error retrieving web server host name. ", e, false);
            }
        }
        return serverName;
    }

    public static String getWebApplicationPath()
    {
        return webAppPath;
    }
    
    public static void setWebApplicationPath(String path)
    {
        webAppPath = path;
    }
    
    public static int getSSLPort()
    {
        if (!TomcatHelper.retrievedConnectorData)
        {
            TomcatHelper.readConnectorData();
        }
        return TomcatHelper.serverSSLPort;
    }
    
    public static int getNonSSLPort()
    {
        if (!TomcatHelper.retrievedConnectorData)
        {
            TomcatHelper.readConnectorData();
        }
        return TomcatHelper.serverPort;
    }
    
    public static int getPreferredServerPort()
    {
        if (!TomcatHelper.retrievedConnectorData)
        {
            TomcatHelper.readConnectorData();
        }
        // HTTPS is preferred: with connectors on 8080 (HTTP/1.1) and 8443 (https) this returns
        // 8443, with only 8080 it returns 8080, and with neither it returns -1.
        return (TomcatHelper.serverSSLPort != -1 ? TomcatHelper.serverSSLPort : TomcatHelper.serverPort);
    }
    
    public static boolean sslIsEnabled()
    {
        if (!TomcatHelper.retrievedConnectorData)
        {
            TomcatHelper.readConnectorData();
        }

        return (TomcatHelper.serverSSLPort != -1);
    }
    
    /**
     * Fills both port fields from the connector MBeans; the repeated guard makes a direct second
     * call a no-op once a query has succeeded.
     */
    private static void readConnectorData()
    {
        if (!TomcatHelper.retrievedConnectorData)
        {
            MBeanServer server =  ManagementFactory.getPlatformMBeanServer();
        
            ObjectName query = null;
        
            try
            {
               // This will get all the connectors
               query = new ObjectName("Catalina:type=Connector,port=*" );
   
               Set<ObjectName> names =
                     server.queryNames( query, null );
   
                Iterator<ObjectName> namesIter = names.iterator();
                // Stops as soon as both ports are known, otherwise walks every connector.
                while (namesIter.hasNext() && 
                       (TomcatHelper.serverSSLPort == -1 || TomcatHelper.serverPort == -1))
                {
                    ObjectName name = namesIter.next();
                    AttributeList attrList = server.getAttributes( name,
                                                                TomcatHelper.CONNECTOR_PROPERTIES );
    
                    Integer port = (Integer) ((Attribute)attrList.get(TomcatHelper.PORT_INDEX)).getValue();
                    String protocol = (String) ((Attribute)attrList.get(TomcatHelper.PROTOCOL_INDEX)).getValue();
                    String scheme = (String) ((Attribute)attrList.get(TomcatHelper.SCHEME_INDEX)).getValue();
                    
                    // Only the first connector with scheme https becomes the SSL port; any other
                    // connector with protocol HTTP/1.1 fills the plain port while it is still
                    // empty, so the first such one wins.
                    if (TomcatHelper.serverSSLPort == -1 && scheme != null && scheme.equals("https"))
                    {
                        TomcatHelper.serverSSLPort = port.intValue();
                    }
                    else if (protocol.equalsIgnoreCase("HTTP/1.1") && TomcatHelper.serverPort == -1)
                    {
                        TomcatHelper.serverPort = port.intValue();
                    }
                }
                // Skipped on exception, leaving the flag false while keeping any port found before
                // the failure.
                TomcatHelper.retrievedConnectorData = true;
            }
            catch( Exception e )
            {
                ErrorLog.logException( "Error occurred while retrieving HTTP "
                        + " port from Tomcat JMX repository",
                                       e,
                                       false );
            }
            // Runs after success and failure alike, so a logged exception can be followed by this
            // message too.
            if (TomcatHelper.serverPort == -1 && TomcatHelper.serverSSLPort == -1)
            {
                // we didn't find any usable port
                ErrorLog.log( "Unable to find valid HTTP/1.1 port in Tomcat's JMX repository" );
            }
        }
    }

    /**
     * Returns the cached size, or 0 when the OperatingSystem MBean or its TotalPhysicalMemorySize
     * attribute could not be read.
     */
    public static long getTotalPhysMemSize()
    {
        if (TomcatHelper.physicalMemSize == 0)
        {
            MBeanServer server =  ManagementFactory.getPlatformMBeanServer();
        
            ObjectName query = null;
        
            try
            {
               // this will get the operating system info
               query = new ObjectName("java.lang:type=OperatingSystem" );
   
               Set<ObjectName> names =
                     server.queryNames( query, null );
   
                Iterator<ObjectName> namesIter = names.iterator();
                // The query name has no wildcard, so at most one MBean matches; the loop ends once
                // a nonzero size is stored.
                while (namesIter.hasNext() && 
                       (TomcatHelper.physicalMemSize == 0))
                {
                    ObjectName name = namesIter.next();
                    AttributeList attrList = server.getAttributes( name,
                                                                   new String[] { "TotalPhysicalMemorySize" } );
    
                    Long totalSize = (Long) ((Attribute)attrList.get(0)).getValue();
                    
                    TomcatHelper.physicalMemSize = (totalSize != null ? totalSize.longValue() : 0); 
                }
            }
            catch( Exception e )
            {
                ErrorLog.logException( "Error occurred while retrieving physical " +
                                       " memory max from Tomcat JMX repository",
                                       e,
                                       false );
            }
        }
        
        return TomcatHelper.physicalMemSize;
    }
    
    /**
     * Returns the text after "WebModule=//localhost/" up to the next comma, or to the end if there
     * is none, and null when the marker is absent. Example: "a=b,WebModule=//localhost/shop,c=d"
     * leaves "shop,c=d" after the marker, the comma is at 4, giving "shop".
     */
    private static String extractPath( String objectName )
    {
        String retval = null;
        
        String WEB_MOD = "WebModule=//localhost/";
        int indexWebMod = objectName.indexOf( WEB_MOD );
        if ( indexWebMod != -1 )
        {
            String start = objectName.substring( indexWebMod + WEB_MOD.length() );
            int indexEnd = start.indexOf(",");
            if ( indexEnd != -1 )
            {
                retval = start.substring( 0, indexEnd );
            }
            else
            {
                retval = start;
            }
        }
        return retval;
    }
}
