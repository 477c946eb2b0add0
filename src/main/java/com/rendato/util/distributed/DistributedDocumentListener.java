package com.rendato.util.distributed;

import org.w3c.dom.Document;

/**
 * An interface implemented by classes that listen for document-based
 * configuration changes.
 * 
 */
public interface DistributedDocumentListener extends DistributedListener
{
	/**
	 * Get the XML document for a component configuration.
	 * 
	 * @param id
	 *        the component ID
	 * 
	 * @return the configuration document.
	 */
	public Document getDocument( String id );

	/**
	 * Inform a component that its configuration has changed
	 * 
	 * @param id
	 *        the component ID
	 * @param doc
	 *        the component configuration document.
	 */
	public void documentUpdated( String id, Document doc );
}
