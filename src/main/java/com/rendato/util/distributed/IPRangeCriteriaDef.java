package com.rendato.util.distributed;

import com.rendato.util.net.IPAddress;
import com.rendato.util.net.IPRange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A {@link CriteriaDefinition CriteriaDefinition} for IP address ranges that may be used for
 * registering components with a {@link DistributedServerManager DistributedServerManager}.
 * 
 */
public class IPRangeCriteriaDef implements CriteriaDefXmlParser,
		CriteriaDefinition
{

	/**
	 * Shared parser built by the private constructor. Its range is null, so it claims no address,
	 * equals nothing, and serves only for parsing and serializing.
	 */
	private static final IPRangeCriteriaDef parser = new IPRangeCriteriaDef();

	public static final String XML_RANGE_TAG = "range", XML_LOW_ATTR = "low",
			XML_HIGH_ATTR = "high";

	private IPRange range = null;

	/**
	 * Parser instance creator
	 */
	private IPRangeCriteriaDef()
	{
	}

	/**
	 * Creates an IP address range criteria for registering a component.
	 * 
	 * @param range
	 *        the range that defines the registration criteria.
	 */
	public IPRangeCriteriaDef( IPRange range )
	{
		this.range = range;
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
		manager.registerParser( IPRangeCriteriaDef.XML_RANGE_TAG, parser );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefXmlParser#fromXml(org.w3c.dom.Element, java.lang.String)
	 */
	public CriteriaDefinition fromXml( Element element, String msgGroup )
	{
		CriteriaDefinition def = null;
		// Both attributes must parse; if either comes back null, null is returned.
		IPAddress low = XmlDistributedServerManager.parseIP( element,
				IPRangeCriteriaDef.XML_LOW_ATTR, msgGroup ), high = XmlDistributedServerManager
				.parseIP( element, IPRangeCriteriaDef.XML_HIGH_ATTR, msgGroup );

		if ( low != null && high != null )
			try
			{
				// An IllegalArgumentException from IPRange is swallowed, so a rejected pair of
				// addresses also yields null.
				def = new IPRangeCriteriaDef( new IPRange( low, high ) );
			}
			catch ( IllegalArgumentException e )
			{
				// cannot create range, return null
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
		// Null is returned for another criteria type or for a definition without a range.
		Element elem = null;
		if ( critDef instanceof IPRangeCriteriaDef )
		{
			IPRange r = ( ( IPRangeCriteriaDef ) critDef ).range;
			if ( r != null )
			{
				elem = doc.createElement( IPRangeCriteriaDef.XML_RANGE_TAG );
				elem.setAttribute( IPRangeCriteriaDef.XML_LOW_ATTR, r
						.getLowAddress().toString() );
				elem.setAttribute( IPRangeCriteriaDef.XML_HIGH_ATTR, r
						.getHighAddress().toString() );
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
		if ( critDef instanceof IPRangeCriteriaDef )
		{
			IPRange r = ( ( IPRangeCriteriaDef ) critDef ).range;
			if ( r != null )
			{
				String low = element
						.getAttribute( IPRangeCriteriaDef.XML_LOW_ATTR ), high = element
						.getAttribute( IPRangeCriteriaDef.XML_HIGH_ATTR );
				// This compares text, not addresses. Attribute text naming the same address in a
				// form other than what toString produces does not match.
				if ( r.getLowAddress().toString().equals( low )
						&& r.getHighAddress().toString().equals( high ) )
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
		return IPRangeCriteriaDef.class;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendato.util.distributed.CriteriaDefinition#definesIPAddress(com.rendato.util.net.IPAddress)
	 */
	public int definesIPAddress( IPAddress ipAddr )
	{
		// Specificity 0 ranks a matching range below any matching subnet criteria whose mask has a
		// nonzero prefix; -1 means the address is not claimed.
		int result = -1;

		// check to see if the address is in range
		// we return 0 since it has no mask
		if ( range != null && range.isInRange( ipAddr ) )
			result = 0;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return ( range != null ? "IP Range: " + range.toString() : getClass()
				.getName() );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj )
	{
		// A definition with a null range, such as the parser instance, is never equal to anything,
		// itself included.
		if ( range != null && obj instanceof IPRangeCriteriaDef )
		{
			IPRangeCriteriaDef other = ( IPRangeCriteriaDef ) obj;
			return other.range != null && range.equals( other.range );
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
		return ( range != null ? range.hashCode() : 0 );
	}
}
