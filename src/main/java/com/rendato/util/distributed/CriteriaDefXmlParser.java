package com.rendato.util.distributed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An interface implemented to define a parser for custom criteria definitions.
 * 
 */
public interface CriteriaDefXmlParser {
	/**
	 * Parse the XML-based representation of a custom criteria definition.
	 * 
	 * @param element
	 *            the XML element that represents the custom criteria
	 * @param msgGroup
	 *            the classname of the Msg class where the XmlParseError
	 *            messages for this parser are defined.
	 * 
	 * @return the parsed criteria definition, or <code>null</code> if there
	 *         was a parse error.
	 */
	public CriteriaDefinition fromXml(Element element, String msgGroup);

	/**
	 * Build the XML-based representation of a criteria definition.
	 * 
	 * @param doc
	 *            the XML document to use to serialize the criteria definition.
	 * @param critDef
	 *            the criteria definition to serialize.
	 * 
	 * @return the XML element that represents the custom criteria
	 */
	public Element toXml(Document doc, CriteriaDefinition critDef);

	/**
	 * Compare the XML-based representation of a custom criteria definition with
	 * a criteria definition and determine if the two definitions define the
	 * same criteria.
	 * 
	 * @param critDef
	 *            the criteria definition.
	 * @param element
	 *            the XML element that represents the custom criteria
	 * 
	 * @return <code>true</code> if the XML and definition define the same
	 *         criteria, <code>false</code> otherwise.
	 */
	public boolean equalsXml(CriteriaDefinition critDef, Element element);

	/**
	 * Get the class used by this parse for criteria definitions.
	 * 
	 * @return the class used by this parse for criteria definitions.
	 */
	public Class getCriteriaDefinitionClass();
}
