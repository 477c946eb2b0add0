package com.rendato.util.distributed;

import com.rendato.util.net.IPAddress;
import com.rendato.util.net.IPSubnet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A {@link CriteriaDefinition CriteriaDefinition} for IP subnets that may be used for
 * registering components with a {@link DistributedServerManager DistributedServerManager}.
 * 
 */
public class IPSubnetCriteriaDef implements CriteriaDefXmlParser,
		CriteriaDefinition
{
	/**
	 * Shared parser built by the private constructor. Its subnet is null, so it claims no address
	 * and equals nothing.
	 */
	private static final IPSubnetCriteriaDef parser = new IPSubnetCriteriaDef();

	public static final String XML_SUBNET_TAG = "subnet",
			XML_IP_ATTR = "ip", XML_MASK_ATTR = "mask";

	private IPSubnet subnet = null;

	/**
	 * Parser instance creator
	 */
	private IPSubnetCriteriaDef()
	{
	}

	/**
	 * Creates an IP subnet criteria for registering a component.
	 * 
	 * @param subnet
	 *        the subnet that defines the registration criteria.
	 */
	public IPSubnetCriteriaDef( IPSubnet subnet )
	{
		this.subnet = subnet;
	}

	/**
	 * Registers this parser with a <code>XmlDistributedServerManager</code>.
	 * 
	 * @param manager
	 *        the <code>XmlDistributedServerManager</code> that is using this
	 *        criteria.
	 */
	public static void registerMe( XmlDistributedServerManager manager )
	{
		manager.registerParser( IPSubnetCriteriaDef.XML_SUBNET_TAG, parser );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefXmlParser#fromXml(org.w3c.dom.Element, java.lang.String)
	 */
	public CriteriaDefinition fromXml( Element element, String msgGroup )
	{
		CriteriaDefinition def = null;
		// Both the ip and mask attributes must parse; if either is null, null is returned. Unlike
		// the range parser, exceptions from the IPSubnet constructor are not caught here.
		IPAddress ip = XmlDistributedServerManager.parseIP( element,
				IPSubnetCriteriaDef.XML_IP_ATTR, msgGroup ), mask = XmlDistributedServerManager
				.parseIP( element, IPSubnetCriteriaDef.XML_MASK_ATTR, msgGroup );

		if ( ip != null && mask != null )
			def = new IPSubnetCriteriaDef( new IPSubnet( ip, mask ) );
		return def;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefXmlParser#toXml(org.w3c.dom.Document, com.rendato.util.distributed.CriteriaDefinition)
	 */
	public Element toXml( Document doc, CriteriaDefinition critDef )
	{
		// Null is returned for another criteria type or for a definition without a subnet.
		Element elem = null;
		if ( critDef instanceof IPSubnetCriteriaDef )
		{
			IPSubnet s = ( ( IPSubnetCriteriaDef ) critDef ).subnet;
			if ( s != null )
			{
				elem = doc.createElement( IPSubnetCriteriaDef.XML_SUBNET_TAG );
				elem.setAttribute( IPSubnetCriteriaDef.XML_IP_ATTR, s
						.getSubnetAddress().toString() );
				elem.setAttribute( IPSubnetCriteriaDef.XML_MASK_ATTR, s
						.getSubnetMask().toString() );
			}
		}
		return elem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefXmlParser#equalsXml(com.rendato.util.distributed.CriteriaDefinition, org.w3c.dom.Element)
	 */
	public boolean equalsXml( CriteriaDefinition critDef, Element element )
	{
		boolean result = false;
		if ( critDef instanceof IPSubnetCriteriaDef )
		{
			IPSubnet s = ( ( IPSubnetCriteriaDef ) critDef ).subnet;
			if ( s != null )
			{
				String ip = element
						.getAttribute( IPSubnetCriteriaDef.XML_IP_ATTR ),
						mask = element
								.getAttribute( IPSubnetCriteriaDef.XML_MASK_ATTR );
				// This is a text comparison against toString output, so an attribute written in
				// another form of the same address or mask does not match.
				if ( s.getSubnetAddress().toString().equals( ip )
						&& s.getSubnetMask().toString().equals( mask ) )
					result = true;
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefXmlParser#getCriteriaDefinitionClass()
	 */
	public Class getCriteriaDefinitionClass()
	{
		return IPSubnetCriteriaDef.class;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefinition#definesIPAddress(com.rendato.util.net.IPAddress)
	 */
	public int definesIPAddress( IPAddress ipAddr )
	{
		// The result is the mask prefix length. A 24-bit mask scores 24 and outranks a 16-bit
		// mask, or a range scoring 0, that also claims the address.
		int result = -1;

		// check to see if the address is in the subnet
		if ( subnet != null )
			try
			{
				if ( subnet.isInSubnet( ipAddr ) )
					result = subnet.getSubnetMask().getMaskPrefixLength();
			}
			catch ( Throwable t )
			{
				// Any Throwable from the subnet test or the mask is treated as not claiming the
				// address.
				result = -1;
			}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return ( subnet != null ? "IP Subnet: " + subnet.toString() : getClass()
				.getName() );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj )
	{
		// A definition with a null subnet is never equal to anything, itself included.
		if ( subnet != null && obj instanceof IPSubnetCriteriaDef )
		{
			IPSubnetCriteriaDef other = ( IPSubnetCriteriaDef ) obj;
			return other.subnet != null && subnet.equals( other.subnet );
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return ( subnet != null ? subnet.hashCode() : 0 );
	}
}
