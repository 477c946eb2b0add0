/*
 * Stand-in for the location server of the outside product that this library runs in. It serves
 * the map entries it is given on its command line through the CsCLocServMapInt IDL interface,
 * bound in the naming service of its ORB settings under the given name. It makes up no entries:
 * a service type other than the one given raises CsCSpectrumException.
 */
package com.rendato.spectrum.core;

import com.rendato.spectrum.core.idl.CsCException.CsCSpectrumException;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPOA;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * A location server that answers with the map entries it was given.
 * <p>
 * Usage: <code>LocationServer name serviceType host:precedence:landscapeHandle...</code>, with
 * the ORB settings (e.g. <code>ORBInitRef.NameService</code>, <code>OAIAddr</code>) as system
 * properties.
 */
public class LocationServer extends CsCLocServMapIntPOA
{
    private int serviceType;
    private MapEntry[] entries;

    /**
     * Creates a location server for one service type.
     * @param serviceType the service type whose entries these are.
     * @param entries the map entries to serve.
     */
    public LocationServer(int serviceType, MapEntry[] entries)
    {
        this.serviceType = serviceType;
        this.entries = entries;
    }

    /**
     * Returns the entries given for the service type.
     * @param serviceType the service type asked for.
     * @return the entries.
     * @throws CsCSpectrumException if no entries were given for that service type.
     */
    public MapEntry[] getMapEntryList(int serviceType) throws CsCSpectrumException
    {
        if (serviceType != this.serviceType)
            throw new CsCSpectrumException("no map entries for service type " + serviceType);
        return entries;
    }

    /**
     * Serves the entries of the command line until the process is ended.
     * @param args the name to bind, the service type, and the entries.
     */
    public static void main(String[] args) throws Exception
    {
        MapEntry[] entries = new MapEntry[args.length - 2];
        for (int i = 0; i < entries.length; i++)
        {
            String[] parts = args[i + 2].split(":");
            entries[i] = new MapEntry(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        ORB orb = ORB.init(new String[0], null);
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        org.omg.CORBA.Object ref = poa.servant_to_reference(new LocationServer(Integer.parseInt(args[1]), entries));
        NamingContextHelper.narrow(orb.resolve_initial_references("NameService")).rebind(
            new NameComponent[] { new NameComponent(args[0], "") }, ref);
        System.out.println("LOCATION SERVER UP " + args[0]);
        orb.run();
    }
}
