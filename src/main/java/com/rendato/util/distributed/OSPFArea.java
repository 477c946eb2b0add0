package com.rendato.util.distributed;

import com.rendato.util.net.IPAddress;
import com.rendato.util.xml.XmlHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A {@link CriteriaDefinition CriteriaDefinition} for an OSPF Area that may be used for
 * registering components with a {@link DistributedServerManager DistributedServerManager}.
 * 
 */
public class OSPFArea implements CriteriaDefXmlParser, CriteriaDefinition
{

	/**
	 * Shared parser; its areaID stays 0.
	 */
	private static final OSPFArea parser = new OSPFArea();

	public static final String XML_OSPF_AREA_TAG = "area", XML_ID_ATTR = "id";

	private int areaID;

	/**
	 * Parser instance creator
	 */
	private OSPFArea()
	{
	}

	/**
	 * Creates an OSPF Area criteria for registering a component.
	 * 
	 * @param areaID
	 *        the ID of the OSPF area.
	 */
	public OSPFArea( int areaID )
	{
		this.areaID = areaID;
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
		manager.registerParser( OSPFArea.XML_OSPF_AREA_TAG, parser );
	}

	/**
	 * Parses an area ID as the XML and the form give it. The decimal text is parsed as long and
	 * narrowed to int, so values up to 4294967295 are accepted and larger ones refused.
	 *
	 * @param id the decimal area ID
	 * @return the area ID as an int
	 * @exception NumberFormatException if the text is not a decimal number of at most 32 bits
	 */
	public static int parseAreaID( String id )
	{
		long value = Long.parseLong( id );
		if ( value < Integer.MIN_VALUE || value > 0xFFFFFFFFL )
			throw new NumberFormatException( id );
		return ( int ) value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefXmlParser#fromXml(org.w3c.dom.Element, java.lang.String)
	 */
	public CriteriaDefinition fromXml( Element element, String msgGroup )
	{
		CriteriaDefinition def = null;
		String id = XmlHelper.getElementAttrValue( element,
				OSPFArea.XML_ID_ATTR, msgGroup );
		if ( id != null )
		{
			try
			{
				// "4294967295" becomes -1, which toXml writes back as "-1", and equalsXml then no
				// longer matches the original text.
				def = new OSPFArea( parseAreaID( id ) );
			}
			catch ( Throwable e )
			{
				// Any failure, including text outside the long range, is reported as an invalid
				// attribute, and null is returned.
				XmlHelper.invalidAttr( OSPFArea.XML_ID_ATTR, id, element,
						msgGroup );
			}
		}
		return def;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefXmlParser#toXml(org.w3c.dom.Document, com.rendato.util.distributed.CriteriaDefinition)
	 */
	public Element toXml( Document doc, CriteriaDefinition critDef )
	{
		Element elem = null;
		if ( critDef instanceof OSPFArea )
		{
			OSPFArea a = ( OSPFArea ) critDef;
			elem = doc.createElement( OSPFArea.XML_OSPF_AREA_TAG );
			elem.setAttribute( OSPFArea.XML_ID_ATTR, Integer.toString( a.areaID ) );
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
		if ( critDef instanceof OSPFArea )
		{
			OSPFArea a = ( OSPFArea ) critDef;
			String id = element.getAttribute( OSPFArea.XML_ID_ATTR );
			if ( Integer.toString( a.areaID ).equals( id ) )
				result = true;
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
		return OSPFArea.class;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefinition#definesIPAddress(com.rendato.util.net.IPAddress)
	 */
	public int definesIPAddress( IPAddress ipAddr )
	{
		// Area criteria never claim an address; the result is always -1.
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj )
	{
		// obj must not be null, because its class is read first. Instances of a subclass are never
		// equal to an OSPFArea.
		boolean result = getClass().equals( obj.getClass() );
		if ( result )
			result = areaID == ( ( OSPFArea ) obj ).areaID;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return areaID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "OSPF Area " + areaID;
	}

}
