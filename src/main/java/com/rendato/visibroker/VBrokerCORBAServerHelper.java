package com.rendato.visibroker;

import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * The CORBAHelper of a CORBA server, over the standard org.omg API as JacORB serves it: as the
 * client helper, and init also brings up the object adapter so that servants can be activated.
 * The ORB listens on the address and port of JacORB's settings <code>OAIAddr</code> and
 * <code>OAPort</code>.
 */
public class VBrokerCORBAServerHelper extends VBrokerCORBAClientHelper {

    /**
     * Creates a server helper; init creates its ORB and object adapter.
     */
    public VBrokerCORBAServerHelper() {
    } // constructor().

    /**
     * Initializes the ORB and brings up the object adapter.
     * @param args the command-line arguments for the ORB.
     * @param props the ORB-specific property values, also those of the object adapter.
     * @return whether both were successful.
     */
    public boolean init(String[] args, Properties props) {
        return super.init(args, props) && initObjectAdapter(props);
    } // init(String[] args, Properties props).

    /**
     * Uses the given ORB and brings up its object adapter; null clears the ORB.
     * @param orb an existing orb, or null.
     * @return whether the object adapter was brought up.
     */
    public boolean init(ORB orb) {
        super.init(orb);
        poa = null;
        idPOA = null;
        return orb == null || initObjectAdapter(settings);
    } // init(ORB orb).

} // class VBrokerCORBAServerHelper
