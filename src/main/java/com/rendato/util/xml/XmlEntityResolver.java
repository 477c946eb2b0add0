package com.rendato.util.xml;

import com.rendato.util.log.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XmlEntityResolver maps the public id and system id of various xml entities to
 * the local jar file location (loadable by the system class loader classes).
 * The mapping of the xml entities to local xml file is useful when the xml file is not
 * publicly accessible and we wish to include this file as part of the jar.
 */
public class XmlEntityResolver implements EntityResolver {

    public static String DEBUG_MODULE_NAME = "XmlEntityResolver";

    static {
        DebugLog.addModule(DEBUG_MODULE_NAME, "XmlEntityResolver", "Debug logging for the xml entity resolver "
                                                                   + "which is used to resolve dtd(s) and xsd(s) locally",
                           false);
    }

    public final static boolean debugOn() {
        return DebugLog.DEBUG_MIN && DebugLog.debugOn(DEBUG_MODULE_NAME);
    }

    // SINGLETON ENFORCEMENT
    private static XmlEntityResolver singleton = null;

    private static Map publicIdMap = new Hashtable();
    public static Map systemIdMap = new HashMap();

    public static void addPublicIdMapping(String publicId, String localJarLocation) {
        if (debugOn()) {
            DebugLog.log(DEBUG_MODULE_NAME, "adding mapping of \"" + publicId + "\" to local file = " + localJarLocation);
        }
        publicIdMap.put(publicId, localJarLocation);
    }

    /**
     * @param sysIdSuffix the mapping will be applied to all systemIds ending with the sysIdSuffix
     */
    public static void addSystemIdSuffixMapping(String sysIdSuffix, String localJarLocation) {
        if (debugOn()) {
            DebugLog.log(DEBUG_MODULE_NAME, "adding system id suffix mapping of \""
                                            + sysIdSuffix + "\" to local file = " + localJarLocation);
        }
        // Under the lock that resolveEntity holds while it walks the map.
        synchronized (systemIdMap) {
            systemIdMap.put(sysIdSuffix, localJarLocation);
        }
    }

    public static XmlEntityResolver getInstance() {
        if (singleton == null) {
            singleton = new XmlEntityResolver();
        }
        return singleton;
    }

    private XmlEntityResolver() {}

    /* (non-Javadoc)
     * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        InputSource isrc = null;
        String localJarLocation = null;
        if (publicId != null){
            localJarLocation = (String)publicIdMap.get(publicId);
        }
        if (localJarLocation == null && systemId != null) {
            synchronized (systemIdMap) {
                for (Iterator systemIdIter = systemIdMap.entrySet().iterator(); systemIdIter.hasNext();) {
                    Map.Entry entry = (Map.Entry) systemIdIter.next();
                    String sysIdSuffix = (String) entry.getKey();
                    if (systemId.endsWith(sysIdSuffix)) {
                        localJarLocation = (String) entry.getValue();
                        break;
                    }
                }
            }
        }
        if (localJarLocation != null) {
            if (debugOn()) {
                DebugLog.log(DEBUG_MODULE_NAME, "retrieving entity for public id: \"" + publicId
                                                + "\" and system id: \"" + systemId
                                                + "\" from local file: " + localJarLocation);
            }
            InputStream input = getClass().getClassLoader().getSystemResourceAsStream(localJarLocation);
            if (input != null) {
                isrc = new InputSource(input);
            } else if (debugOn()) {
                DebugLog.log(DEBUG_MODULE_NAME, "ERROR: Unable to retrieve the file: " + localJarLocation
                                                + " from the class loader: " + getClass().getClassLoader());
            }
        } else {
            // allow system to retrieve it...
            DebugLog.log(DEBUG_MODULE_NAME, "Unknown entity with public id: " + publicId + " and system id: " + systemId
                                            + " letting the system retrieve the file via its system id");
        }

        return isrc;
    }

}
