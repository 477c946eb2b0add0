/*
 * Keeps the server definitions, the slave list and the master entry in one DOM document that
 * mirrors an XML file, and applies the base manager's change callbacks to it. initialize must run
 * first, since every callback does nothing while the document is null. Changing callbacks lock on
 * the document, edit it through the inherited XML helpers, and some write the file at once while
 * others leave that to endChange. Definitions sent to other servers travel as strings holding a
 * defs element with one server element per server.
 */
package com.rendato.util.distributed;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.net.IPAddress;
import com.rendato.util.xml.XmlHelper;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Manages remote servers in an XML file.
 */
public class XmlFileDistributedServerManager extends XmlDistributedServerManager
{
	/**
	 * Both the file read in initialize and the target of every save; it need not exist when the
	 * constructor runs.
	 */
	private File xmlFile = null;
	/**
	 * Null until initialize succeeds; it is also the lock object that every callback synchronizes
	 * on.
	 */
	private Document document = null;


    /**
     * Constructor.
     *
     * @param corbaHelper CORBA helper implementation
     * @param localName Local server name
     * @param localIP Local server IP address
     * @param appName Application name
     * @param xmlFileName Name of file to use for storing remote server definitions
     **/
    public XmlFileDistributedServerManager( CORBAHelper corbaHelper, String localName, IPAddress localIP, String appName, String xmlFileName)
    {
        super( corbaHelper, localName, localIP, appName);

        xmlFile = new File( xmlFileName);
    }


    /** 
     * Loads the server definitions from the XML file if it exists,
     * otherwise creates an empty document.
     *
     * @exception IllegalStateException if the file cannot be read or parsed, so no
     *            document is kept
	 */
	public void initialize()
    {
		// Registers this manager with the CORBA helper under the name makeObjectName builds from
		// localName, before the file is read.
		corbaHelper.activateObject( makeObjectName( localName), this);
		// Order matters: definitions, then slaves, then master. An existing file is saved right
		// back, which stores any timestamps added while parsing. A new document holds only the
		// root and is not written yet. If reading or parsing fails, document stays null and the
		// caller gets an IllegalStateException, since no later change could be stored.
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity settings go on the factory before the builder is made, because a builder
			// takes the factory's settings when it is created.
			disableExternalEntities( factory);
			DocumentBuilder         builder = factory.newDocumentBuilder();
			
			if ( xmlFile.exists())
			{
				document = builder.parse( this.xmlFile);
				// Merges adjacent text nodes, so the child walks in the parse methods meet one
				// text node per run of text.
				document.getDocumentElement().normalize();
				parseDefinitions( document);
				parseSlaveServers();
				setMasterServer( parseMaster( document, xmlFile.getName()));
			}

			if ( document == null)
			{
				document = builder.newDocument();
				document.appendChild( document.createElement( XML_ROOT_TAG));				
			}
			else
				saveDocument();
		}
		catch ( Throwable e)
		{
			// A failure after the file was parsed leaves the partly loaded document in place and
			// is not reported.
			if ( document == null)
				throw new IllegalStateException( "Cannot read " + xmlFile.getPath() + ": " + e, e);
		}
    }


	// Keeps the parser from resolving external entities; unsupported features are skipped.
	private static void disableExternalEntities( DocumentBuilderFactory factory)
	{
		try { factory.setFeature( "http://xml.org/sax/features/external-general-entities", false); }
		catch ( ParserConfigurationException | AbstractMethodError e) { }

		try { factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false); }
		catch ( ParserConfigurationException | AbstractMethodError e) { }

		factory.setExpandEntityReferences( false);
	}


	private void parseDefinitions( Document doc)
	{
		// Finds server elements at any depth, not only under defs; an element missing its ip or
		// name attribute parses to null.
		NodeList list = doc.getElementsByTagName( XML_SERVER_TAG);
		
		for (int i=0; i<list.getLength(); i++)
		{
			updateServer( parseServerDefinitionTag( list.item( i), xmlFile.getName()));
		}
	}
	
	private void parseSlaveServers()
	{
		NodeList list = document.getElementsByTagName( XML_SLAVE_TAG);
		
		for (int i=0; i<list.getLength(); i++)
		{
			addSlaveServer( parseServerTag( list.item( i), xmlFile.getName()));
		}
	}
	

    private void saveDocument()
    {
		if (document == null)
		{
			return;
		}

		// Write errors go to standard error and are not thrown, so the in-memory changes stay even
		// when the file on disk is behind.
		try { XmlHelper.writeDocument(document, xmlFile); } 
		catch (Throwable e) { e.printStackTrace( System.err); }
    }


	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#getServerDefinitions
	 */
	protected Object getServerDefinitions()
	{
		String xmlString = null;

		if (document != null)
		{
			synchronized ( document) {
				// Only the first defs element is serialized; with no document or no defs element
				// the caller gets an empty string.
				NodeList nodes = document.getElementsByTagName( XML_SERVER_DEFS_TAG);

				if ( nodes.getLength() > 0)
				{
					xmlString = XmlHelper.writeNodeAsString( nodes.item( 0), true);
				}
			}
		}

		return( (xmlString != null) ? xmlString : "");
	}

	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#getServerDefinitions
	 */
	protected Object getServerDefinitions( RemoteServer[] servers)
	{
		String xmlString = null;
		
		if ( this.document != null && servers != null)
		{
			synchronized ( document) {
				ArrayList list = new ArrayList( servers.length);

				for ( int i=0; i<servers.length; i++)
				{
					// Servers without a server element are skipped, so the result can hold fewer
					// servers than requested; if none are found it is just an empty defs pair.
					Element serverElem = getServerElem( document, servers[i], null);

					if ( serverElem != null)
						list.add( serverElem);
				}

				xmlString = makeDocAsString( list);
			}
		}
		
		return( (xmlString != null) ? xmlString : "");
	}
	
	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#slaveServerAdded
	 */
	protected void slaveServerAdded( RemoteServer server)
	{
		if ( document != null)
		{
			synchronized ( document) {
				// Appends a slave element under the root with no duplicate check, so adding the
				// same server twice leaves two slave elements.
				document.getDocumentElement().appendChild( createSlaveElementNode( document, server.getServerName(), server.getServerIP()));
				
				saveDocument();
			}
		}
	}

	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#slaveServerRemoved
	 */
	protected void slaveServerRemoved( RemoteServer server)
	{
		if ( document != null)
		{
			synchronized ( document) {
				NodeList list = document.getElementsByTagName( XML_SLAVE_TAG);

				for (int i=0; i<list.getLength(); i++)
				{
					Node tagNode = list.item( i);
					// Each slave element is parsed back into a RemoteServer, so the match goes by
					// server name through equals. The loop stops at the first match, so only one
					// element is removed.
					RemoteServer slave = parseServerTag( tagNode, xmlFile.getName());

					if ( slave != null && slave.equals( server))
					{
						document.getDocumentElement().removeChild( tagNode);
						saveDocument();
						break;
					}
				}
			}
		}
	}

	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#remoteServerRemoved
	 */
	protected void remoteServerRemoved( RemoteServer server)
	{
		if ( document != null)
		{
			synchronized ( document) {
				// Drops the whole server element from defs without saving; the file catches up at
				// the next save, such as endChange.
				removeServerDefs( document, server);
			}
		}
	}
	

	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#updateDefinitions
	 */
	protected void updateDefinitions( Object definitions)
	{
		Document newDoc = null;
		String defStr = (String) definitions;
		
		// The incoming string is parsed only when a document exists and the string is non-empty;
		// if parsing gives null, nothing changes.
		if ( document != null && defStr != null && defStr.length() > 0 && ((newDoc = XmlHelper.createDocumentFromString( defStr))) != null)
		{
			synchronized ( document) {
				RemoteServer local = getLocalServer();
				NodeList list = newDoc.getElementsByTagName( XML_SERVER_TAG);
					
				for (int i=0; i<list.getLength(); i++)
				{
					Node tagNode = list.item( i);
					RemoteServer server = parseServerDefinitionTag( tagNode, xmlFile.getName());
					
					if ( server != null ) {
							// The local server's entry is never replaced from incoming
							// definitions.
							if ( local == null || !server.equals(local)) {
								// When updateServer returns false (the debug text reports an old
								// timestamp), the stored element stays. Otherwise
								// updateServerDefElement removes the element with the same name
								// and imports the incoming one, timestamp included.
								if ( updateServer( server) ) {
									if ( minDebugOn() )
										debug("updateDefinitions: updated for server <tt>" + server + "</tt>");
									
									updateServerDefElement( server, (Element) tagNode, document);
									
								} else {
									if ( minDebugOn() )
										debug("updateDefinitions: not updated for server <b>" + server.getServerName() +
										      "</b> - timestamp (" + server.getTimeStamp() + ") is old");
								}
							} else {
								if ( minDebugOn() )
									debug("updateDefinitions: not updating local defs");
							}
					}
				}
				
				// Saved once after the loop, even when no server was updated.
				saveDocument();						
			}
		}
		
	}
	
	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#endChange
	 */
	protected void endChange()
	{
		if ( document != null)
		{
			synchronized ( document) {
				saveDocument();						
			}
		}	
	}
	
	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#masterServerChanged
	 */
	protected void masterServerChanged( RemoteServer master)
	{
		if ( document != null)
		{
			synchronized ( document) {
				// Replaces the master element under the root, or only removes it when master is
				// null; nothing is saved here.
				changeMasterElem( document, master);
			}
		}	
	}
	
	/**
     * Converts a list of <tt>Element</tt> objects to an XML string.
     *
     * @param list Contains <tt>Element</tt> objects
     * @return The resulting XML string
     */
	private String makeDocAsString( ArrayList list)
	{
		StringBuffer buf = new StringBuffer();
		
		// Wraps the serialized server elements in a defs tag by string concatenation, so the
		// receiver can parse the result with updateDefinitions, which looks for server elements
		// inside it.
		buf.append( '<');
		buf.append( XML_SERVER_DEFS_TAG);
		buf.append( '>');
		
		for ( int i=0; i<list.size(); i++)
		{
			Element elem = (Element) list.get( i);

			buf.append( XmlHelper.writeNodeAsString( elem, true));
		}
		
		buf.append( '<');
		buf.append( '/');
		buf.append( XML_SERVER_DEFS_TAG);
		buf.append( '>');
		
		return( buf.toString());
	}
	
	/**
	 * Gives an empty string for a null element, not an empty defs pair.
	 */
	private String makeDocAsString( Element elem)
	{
		if ( elem != null)
		{
			ArrayList list = new ArrayList( 1);
			list.add( elem);		
		
			return( makeDocAsString( list));
		}
		
		return( "");
	}
	
	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#serverDefinitionRemoved
	 */
	protected Object serverDefinitionRemoved( RemoteServer server, CriteriaDefinition defObj)
	{
		Element serverElem = null;
		
		if ( document != null)
		{
			synchronized ( document) {
				serverElem = removeServerDefTag( document, server, defObj);
			}
		}
		
		// A null element, meaning the server or its definition tag was not found, yields an empty
		// string for the caller.
		String xmlString = makeDocAsString( serverElem);
		
		if ( minDebugOn())
			debug( "serverDefinitionRemoved returning updated XML definition<pre>" + formatXML( xmlString) +"</pre>");
		
		return( xmlString);
	}
	
	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#serverDefinitionAdded
	 */
	protected Object serverDefinitionAdded( RemoteServer server, CriteriaDefinition defObj)
	{
		Element serverElem = null;

		if ( document != null)
		{
			synchronized ( document) {
				// Creates the server element when it is missing and sets its time attribute from
				// the server's timestamp. It gives null when a matching definition tag already
				// exists, and then the caller gets an empty string.
				serverElem = addServerDefTag( document, server, defObj);
			}
		}
		
		String xmlString = makeDocAsString( serverElem);

		if ( minDebugOn())
			debug( "serverDefinitionAdded returning updated XML definition<pre>" + formatXML( xmlString) +"</pre>");

		return( xmlString);
	}
	
	/**
	 * @see com.rendato.util.distributed.DistributedServerManager#localServerChanged
	 */
	protected void localServerChanged( RemoteServer local)
	{
		if ( document != null && local != null)
		{
			synchronized ( document) {
				// Refreshes the m and t attributes of the local server's element, or creates the
				// element when none exists; nothing is saved here.
				updateServerDefElement( document, local);
			}
		}
	}

	
}
