package com.rendato.util.distributed;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.net.IPAddress;
import com.rendato.util.xml.XmlHelper;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract class for managing remote servers as Xml.
 */
public abstract class XmlDistributedServerManager extends DistributedServerManager
{
	//
	// The following static final constants define the XML schema
	//

	/**
	 * {@value}
	 */
	final static String XML_ROOT_TAG	= "root";

	/**
	 * {@value}
	 */
	final static String XML_MASTER_TAG	= "master";

	/**
	 * {@value}
	 */
	final static String XML_SLAVE_TAG		= "slave";

	/**
	 * {@value}
	 */
	final static String XML_SERVER_DEFS_TAG = "defs";

	/**
	 * {@value}
	 */
	final static String XML_SERVER_TAG = "server";


	/**
	 * {@value}
	 */
	final static String XML_NAME_ATTR   = "name";

	/**
	 * {@value}
	 */
	final static String XML_IP_ATTR   = "ip";

    /**
     * Holds the server timestamp as decimal milliseconds.
     */
    final static String XML_TIME_ATTR = "t";

    /**
     * Holds the name of the master server.
     */
    final static String XML_MASTER_ATTR = "m";


	/**
	 * Maps a definition tag name to the parser that reads and writes it.
	 */
	private HashMap parserMap = new HashMap();


	/**
	 * XmlDistibutedServerManager constructor.
	 *
	 * @param corbaHelper CORBA Helper implementation class.
	 * @param localName Local server name.
	 * @param localIP Local server IP address.
	 * @param appName Application name.
	 */
	public XmlDistributedServerManager( CORBAHelper corbaHelper, String localName, IPAddress localIP, String appName)
	{
		super( corbaHelper, localName, localIP, appName);
	}


	/**
	 * Registers the XML parser for a CriteriaDefinition.
	 *
	 * @param xmlTagName Definition tag name.
	 * @param parser Definition XML parser
	 */
	public void registerParser( String xmlTagName, CriteriaDefXmlParser parser)
	{
		// The first parser registered for a tag wins; later registrations for the same tag are
		// ignored.
		if ( parserMap.get( xmlTagName) == null)
			parserMap.put( xmlTagName, parser);
	}

	
	/**
	 * Parses an Internet address from an attribute of the Xml element.
	 *
	 * @param tagNode Xml node to parse.
	 * @param attrName Name of IP address attribute.
	 * @return Internet address (IPAddress)
	 * @param moduleName Module name
	 */
	public static IPAddress parseIP (Element tagNode, String attrName, String moduleName) 
	{
		// Returns null when the attribute is missing or the address cannot be resolved; the second
		// case is also reported through invalidAttr.
		IPAddress ip = null;
		String ipStr = XmlHelper.getElementAttrValue( tagNode, attrName, moduleName);

		if ( ipStr != null)
		{
			try { ip = new IPAddress( ipStr); } 
            catch ( UnknownHostException uhe) 
            {
				XmlHelper.invalidAttr( attrName, ipStr, tagNode, moduleName);
            }
		}
		
		return( ip);
	}
	
	/**
	 * Parses a remote server definition from the XML tag.
	 *
	 * @param tagNode Remote server definition tag node.
	 * @param moduleName Dataserver name
	 * @return Parsed remote server definition.
	 */
	protected RemoteServer parseServerDefinitionTag( Node tagNode, String moduleName)
	{
		// Returns null unless both IP and name are present. A missing or empty timestamp attribute
		// is written back into the element with the creation time, so this call can change the
		// element. An unparsable timestamp keeps the creation time. Child elements without a
		// registered parser are skipped.
		RemoteServer server = null;
		Element elem = (Element) tagNode;

		IPAddress serverIP = parseIP( elem, XML_IP_ATTR, moduleName);
		String nameStr = XmlHelper.getElementAttrValue( elem, XML_NAME_ATTR, moduleName);
		
		if ( serverIP != null && nameStr != null)
		{
			server = new RemoteServer( nameStr, serverIP);
			
			String timeStr = XmlHelper.getElementAttrValue( elem, XML_TIME_ATTR);
			
			if ( timeStr != null && timeStr.length() > 0) {
				 // an unparsable timestamp is ignored
				try { 
					server.setTimeStamp( Long.parseLong( timeStr));
				} catch ( Throwable e) { }
			}
			else
				elem.setAttribute( XML_TIME_ATTR, Long.toString( server.getTimeStamp())); 
			
			String master = XmlHelper.getElementAttrValue( elem, XML_MASTER_ATTR);
			
			if ( master != null && master.length() > 0)
				server.setMasterName( master);
			
			NodeList children = elem.getChildNodes();

			for ( int i=0; i<children.getLength(); i++) 
			{
				Node child = children.item( i);
				if (child.getNodeType() == Node.ELEMENT_NODE) 
				{
					CriteriaDefXmlParser parser = (CriteriaDefXmlParser) parserMap.get( child.getNodeName());

					if ( parser != null)
					{
						CriteriaDefinition def = parser.fromXml( (Element) child, moduleName);
						
						if ( def != null)
							server.addDefinition( def);
					}
				}
			}
			
		}
			
		return( server);
	}
	
	
	/**
	 * Reads only name and IP; timestamp, master and definitions are not parsed.
	 */
	protected RemoteServer parseServerTag( Node serverNode, String moduleName)
	{
		RemoteServer server = null;
		Element elem = (Element) serverNode;
		
		IPAddress serverIP = parseIP( elem, XML_IP_ATTR, moduleName);
		String nameStr = XmlHelper.getElementAttrValue( elem, XML_NAME_ATTR, moduleName);
		
		if ( serverIP != null && nameStr != null)
			server = new RemoteServer( nameStr, serverIP);
		
		return( server);
	}

	/**
	 * Uses the master child of the root; null when there is none or it lacks name or IP.
	 */
	protected RemoteServer parseMaster( Document doc, String moduleName)
	{
		RemoteServer master = null;
		Element masterElem = (Element) XmlHelper.getChildElement( doc.getDocumentElement(), XML_MASTER_TAG);
		
		if ( masterElem != null)
			master = parseServerTag( masterElem, moduleName);
		
		return( master);
	}
	

	/**
	 * Creates a new remote server XML Element node.
	 *
	 * @param doc The document
	 * @param serverName The server name.
	 * @param serverIP The server IP address.
	 * @return The resulting remote server document object.
	 */
	protected Element createSlaveElementNode( Document doc, String serverName, IPAddress serverIP)
	{
		// The element is created but not attached; the caller appends it.
		Element entry = doc.createElement( XML_SLAVE_TAG);

		entry.setAttribute( XML_IP_ATTR, serverIP.toString());
		entry.setAttribute( XML_NAME_ATTR, serverName);

		return( entry);
	}

	/**
	 * Uses the first defs element anywhere in the document. If there is none, one is created and
	 * appended to the root, so the document changes.
	 */
	protected Element getServerDefTag( Document doc)
	{
		Element serverDefs = null;
		NodeList nodes = doc.getElementsByTagName( XML_SERVER_DEFS_TAG);
		
		if ( nodes.getLength() > 0)
			serverDefs = (Element) nodes.item( 0);				
		else
		{
			serverDefs = doc.createElement( XML_SERVER_DEFS_TAG);
			doc.getDocumentElement().appendChild( serverDefs);
		}

		return( serverDefs);
	}
	
	/**
	 * Searches direct children only and matches by name attribute alone. Returns null when the
	 * loop runs out.
	 */
	protected Element getServerElem( Document doc, RemoteServer server, Element serverDefs)
	{
		if ( serverDefs == null)
			serverDefs = getServerDefTag( doc);
		
		Node childNode;
		for (childNode=serverDefs.getFirstChild(); childNode != null; childNode=childNode.getNextSibling())
		{
			if (childNode.getNodeType() == Node.ELEMENT_NODE && 
			    childNode.getNodeName().equals( XML_SERVER_TAG))
			{
				String name = ((Element)childNode).getAttribute( XML_NAME_ATTR);
				
				if ( name != null && name.equals( server.getServerName()))
					break;
			}
		}
		
		return( childNode != null ? (Element) childNode : null);
	}
	
	/**
	 * The old element is removed and the new one appended at the end, so the server's position
	 * among its siblings can change.
	 */
	protected void updateServerDefElement( RemoteServer server, Element newElem, Document doc)
	{
		Element serverDefs = getServerDefTag( doc);
		Element serverElem = getServerElem( doc, server, serverDefs);
		
		if ( serverElem != null)
			serverDefs.removeChild( serverElem);
		
		// newElem belongs to another document and must be imported before it can be appended here.
		Node newNode = XmlHelper.importNode( doc, newElem);
		
		if ( newNode != null)
			serverDefs.appendChild( newNode);
	}
	
	/**
	 * At most one master element is kept. A null master only removes the old one.
	 */
	protected void changeMasterElem( Document doc, RemoteServer newMaster)
	{
		Node old = XmlHelper.getChildElement( doc.getDocumentElement(), XML_MASTER_TAG);
		
		if ( old != null)
			doc.getDocumentElement().removeChild( old);
		
		if ( newMaster != null) {
			Element node = doc.createElement( XML_MASTER_TAG);
			node.setAttribute( XML_NAME_ATTR, newMaster.getServerName());
			node.setAttribute( XML_IP_ATTR, newMaster.getServerIP().toString());
			
			doc.getDocumentElement().appendChild( node);
		}
		
	}

	/** 
     * Finds the definition tag within the server element that matches the
     * given criteria definition, using the parser registered for each tag.
     *
	 * @param serverElem The server XML element
	 * @param defObj The criteria definition object to search for in the server element.
     * @return The definition tag matching the criteria definition, or <code>null</code>.
     */
	protected Element findServerDefTag( Element serverElem, CriteriaDefinition defObj)
	{
		// Returns the first child whose registered parser reports it equal to defObj. Children
		// with no parser are never matched.
		if ( serverElem != null && defObj != null)
		{
			Node childNode;
			
			for (childNode=serverElem.getFirstChild(); childNode != null; childNode=childNode.getNextSibling())
			{
				if (childNode.getNodeType() == Node.ELEMENT_NODE)
				{
					CriteriaDefXmlParser parser = (CriteriaDefXmlParser) parserMap.get( childNode.getNodeName());

					if ( parser != null && parser.equalsXml( defObj, (Element) childNode))
					{
						return( (Element) childNode);
					}
				}
			}
			
			return( null);
		}
		
		return( null);
	}

	/**
	 * Writes the server's current in-memory timestamp; the server object itself is not restamped.
	 */
	private void updateTimeStamp( Element serverElem, RemoteServer server)
	{
		String timeStr = Long.toString( server.getTimeStamp());
		Attr timeAttr = serverElem.getAttributeNode( XML_TIME_ATTR);
		
		if ( timeAttr != null)
			timeAttr.setValue( timeStr);
		else
			serverElem.setAttribute( XML_TIME_ATTR, timeStr);
	}
	
	/**
     * Deletes the <tt>CriteriaDefintion</tt> and updates the time stamp for
     * the server.
     *
     * @param doc <tt>Document</tt> object
     * @param server <tt>RemoteServer</tt> object
     * @param defObj <tt>CriteriaDefinition</tt> object
     */
	protected Element removeServerDefTag( Document doc, RemoteServer server, CriteriaDefinition defObj)
	{
		// Returns the server element only when a definition was actually removed, otherwise null.
		if ( doc != null && server != null && defObj != null)
		{
			Element serverElem = getServerElem( doc, server, null);
			
			if ( serverElem != null)
			{
				Element defElem = findServerDefTag( serverElem, defObj);
				
				if ( defElem != null)
				{
					serverElem.removeChild( defElem);

					updateTimeStamp( serverElem, server);
				}
				else
					serverElem = null;
			}
			
			return( serverElem);
		}
		
		return( null);
	}
	
	
	/**
	 * Appends a server element carrying name, IP and master but no timestamp and no definitions.
	 */
	protected Element createServerDefElem( Document doc, RemoteServer server)
	{
		Element serverDefs = getServerDefTag( doc);
		Element serverElem = doc.createElement( XML_SERVER_TAG);
		
		serverElem.setAttribute( XML_NAME_ATTR, server.getServerName());
		serverElem.setAttribute( XML_IP_ATTR, server.getServerIP().toString());
		serverElem.setAttribute( XML_MASTER_ATTR, server.getMasterName());
		serverDefs.appendChild( serverElem);
		
		return( serverElem);
	}
	
	/**
     * Adds a <tt>CriteriaDefintion</tt> to the specified server and updates the
     * time stamp for the server.
     *
     * @param doc <tt>Document</tt> to add definition to
     * @param server <tt>RemoteServer</tt> to which the definition is added
     * @param defObj <tt>CriteriaDefinition</tt> to add
     * @return The server definition object if successful
     */
	protected Element addServerDefTag( Document doc, RemoteServer server, CriteriaDefinition defObj)
	{
		// Creates the server element if needed. Returns null when an equal definition is already
		// present. The timestamp is written before a parser is looked for, so a definition with no
		// matching parser still changes the timestamp.
		if ( doc != null && server != null && defObj != null)
		{
			Element defElem;
			Element serverElem = getServerElem( doc, server, null);
			
			if ( serverElem == null)
				serverElem = createServerDefElem( doc, server);
			
			defElem = findServerDefTag( serverElem, defObj);
			
			if ( defElem == null)
			{
				updateTimeStamp( serverElem, server);
				
				CriteriaDefXmlParser parser;
				
				for ( Iterator i = parserMap.values().iterator(); i.hasNext();)
				{
					parser = (CriteriaDefXmlParser) i.next();
					// The parser is chosen by exact class, so a subclass of its definition class
					// does not match.
					if ( defObj.getClass().equals( parser.getCriteriaDefinitionClass()))
					{
						defElem = parser.toXml( doc, defObj);
						if (defElem != null)
							serverElem.appendChild( defElem);
						
						return( serverElem);
					}
				}
				
			}
			else
				serverElem = null;

			return( serverElem);
		}
		
		return( null);
	}
	
	protected void removeServerDefs( Document doc, RemoteServer server)
	{
		Element serverDefs = getServerDefTag( doc);
		Element serverElem = getServerElem( doc, server, serverDefs);		

		if ( serverElem != null)
			serverDefs.removeChild( serverElem);				
	}
	
	/**
	 * Updates the master attribute and timestamp, creating the element if absent.
	 * createServerDefElem already sets master, so only the timestamp is added then.
	 */
	protected void updateServerDefElement( Document doc, RemoteServer server)
	{
		Element serverElem = getServerElem( doc, server, null);
		
		if ( serverElem != null) {
			Attr mastAttr = serverElem.getAttributeNode( XML_MASTER_ATTR);
			
			if ( mastAttr != null)
				mastAttr.setValue( server.getMasterName());
			else
				serverElem.setAttribute( XML_MASTER_ATTR, server.getMasterName());
		}
		else
			serverElem = createServerDefElem( doc, server);
		
		updateTimeStamp( serverElem, server);
	}
	
}
