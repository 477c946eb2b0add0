package com.rendato.util.xml;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A utility program that will merge an updated XML config file into
 * an existing previously installed file. The updated file is not saved,
 * instead every element in the new file that does not exist in the old
 * file is added to the old file, and existing elements get the attributes
 * of the new file. This keeps the install process from replacing the
 * settings customers have made on their systems.
 */

public class XmlConfigFileMerger {
    
    /**
     * Set the attributes from newElem upon oldElem, except the no-display,
     * time and distribute attributes.
     * @param oldElem Element to set attributes upon.
     * @param newElem Element to copy attributes from.
     */
    private static void setAttributes(Element oldElem, Element newElem) {
	// Copy the attributes from the new node over the old node.
	NamedNodeMap attrMap = newElem.getAttributes();
	// Attributes from the new file override old ones, such as a changed type or delim. No-display,
	// time and distribute keep their installed values, and attributes found only on the old
	// element stay. Element text is never copied, so the installed value survives.
	for (int i = 0; i < attrMap.getLength(); i++) {
	    Attr attr = (Attr)attrMap.item(i);
	    String name = attr.getName();
	    if (!name.equals(XmlConfig.NO_DISPLAY_ATTR) &&
		!name.equals(XmlConfig.TIME_ATTR) &&
		!name.equals(XmlConfig.DISTRIBUTE_ATTR))
	      oldElem.setAttribute(name, attr.getValue());
	}
	// Remove the type from the old element if the new one has none.
	Attr typeAttr = newElem.getAttributeNode(XmlConfig.TYPE_ATTR);
	// Without this, an old type would remain after the new file dropped it. Once it is removed,
	// XmlConfig falls back to its tagTypes map when reading the setting.
	if (typeAttr == null && oldElem.getAttributeNode(XmlConfig.TYPE_ATTR) != null)
	    oldElem.removeAttribute(XmlConfig.TYPE_ATTR);
    }


    /**
     * Read the new config file and merge it into the old file.
     * @param args args[0] the original installed config file, args[1] the new file.
     */
    public static void main(String[] args) {
	if (args.length < 2) {
	    System.out.println("Usage: merge_config <original> <new> \nwhere:\n" +
		"    original is the previously installed config file\n" +
		"    new is the new config file\n\n" +
		"This utility merges a new XML config file with a previously\n" + 
		"installed file. This allows install to preserve customer settings.\n");
	} else {
	     try {
		//Create a basic Document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		// Parse the original file
		Document origDoc = null;
		Element origRoot = null;
		
		try {
		    // A missing or unparseable original leaves origDoc null, and the new file is then
		    // written in its place.
		    origDoc = builder.parse(args[0]);
		    origRoot = origDoc.getDocumentElement();
		    origRoot.normalize();
		} catch (FileNotFoundException e) {
		}  catch (Throwable e) {
		    System.out.println("Error parsing original file " + args[0] +
			": " + e + "\n" +
			args[0] + " will be replaced with " + args[1]);
		} 
		
		// Now parse the new file
		Document newDoc = null;
		Element newRoot = null;
		
		try {
		    // If the new file is missing or does not parse, the method returns before writing,
		    // leaving the original untouched.
		    newDoc = builder.parse(args[1]);
		    newRoot = newDoc.getDocumentElement();
		    newRoot.normalize();
		} catch (FileNotFoundException e) {
		    System.out.println("New file " + args[1] + " does not exist");
		   return;
		}  catch (Throwable e) {
		  System.out.println("Error parsing new file " + args[1] +
		    ": " + e + "\n" +
		    "File will be replaced");
		  return;
		} 
	 
	 
		// Now do the actual copying. Walk through the children of the new file.
		if (origDoc == null) {
		   origDoc = newDoc;
		} else {
		    Node lastComment = null;
		    Node newNode = null;
		    for (Node childNode = newRoot.getFirstChild(); childNode != null; 
		      childNode = childNode.getNextSibling()) {
			// A comment is carried only to the next element. Whitespace text between them does not
			// clear it, but any element does, whether or not that element is copied.
			if (childNode.getNodeType()  == Node.COMMENT_NODE) 
			    lastComment = childNode;
			else if (childNode.getNodeType()  == Node.ELEMENT_NODE) {
			    // If not found, copy the entire node from the new file to
			    // the old file, otherwise only copy the attributes from
			    // the new file
			    Element oldElem =
				(Element) XmlHelper.getChildElement(origRoot, childNode.getNodeName());
			    // Elements that exist only in the original are never removed.
			    if (oldElem == null) {
				// Copy the comment and node.
				if (lastComment != null) {
				    // Nodes owned by newDoc must be imported into origDoc before they can be
				    // appended to it.
				    newNode = XmlHelper.importNode(origDoc, lastComment);
				    origRoot.appendChild(newNode);
				}
			    
				// Copy the config setting over from the new file to the
				// old file.
				newNode = XmlHelper.importNode(origDoc, childNode);
				origRoot.appendChild(newNode);
			    } else {
				setAttributes(oldElem, (Element)childNode);
			    }
			    // The comment is lost once it is used
			    lastComment = null;
			}
		    }
		}
		// The result always overwrites the original path, including when the new document replaced
		// it.
		XmlHelper.writeDocument(origDoc, args[0]);
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	}
    }
}
