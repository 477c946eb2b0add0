package com.rendato.util.xml;

import com.rendato.util.ValueHelper;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.resource.ResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.NodeEx;
import org.apache.crimson.tree.XmlDocument;
import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Static helper methods for reading, comparing and writing XML DOM nodes.
 */
public class XmlHelper
{

  static
  {
    // This runs once when the class loads, before any of the log calls below.
    ResourceManager.addResourceBundle("com.rendato.util.xml.properties.XmlHelper");
  }

  /* Constructors */
  private XmlHelper()
  {
  }

  /* XML helper class methods */
  public static void missingXmlTag(String tag, Node parentNode, String moduleName)
  {
    // Nothing is logged if any argument is null.
    if ((tag != null) && (parentNode != null) && (moduleName != null))
    {
      Object data[] = new Object[3];

      data[0] = tag;
      data[1] = parentNode.getNodeName();
      data[2] = moduleName;

      ErrorLog.log(XmlHelper.class, "error3", data);
    }
  }

  public static void invalidXmlTag(Node tagNode, String moduleName)
  {
    if ((tagNode != null) && (moduleName != null))
    {
      Object data[] = new Object[4];
      String text = getElementText(tagNode);

      // The element text may be absent, so an empty string is logged in its place.
      data[0] = text != null ? text : "";
      data[1] = tagNode.getNodeName();
      data[2] = tagNode.getParentNode().getNodeName();
      data[3] = moduleName;

      ErrorLog.log(XmlHelper.class, "error4", data);
    }
  }

  public static void missingAttr(String attrName, Element node, String moduleName)
  {
    if ((attrName != null) && (node != null) && (moduleName != null))
    {
      Object data[] = new Object[3];

      data[0] = attrName;
      data[1] = node.getNodeName();
      data[2] = moduleName;

      ErrorLog.log(XmlHelper.class, "error6", data);
    }
  }

  public static void invalidAttr(String attrName, String attrValue, Element node, String moduleName)
  {
    if ((attrName != null) && (attrValue != null) && (node != null) && (moduleName != null))
    {
      Object data[] = new Object[4];

      data[0] = attrValue != null ? attrValue : "";
      data[1] = attrName;
      data[2] = node.getNodeName();
      data[3] = moduleName;

      ErrorLog.log(XmlHelper.class, "error7", data);
    }
  }

  public static Node getChildElement(Node parentNode, String tagName, String moduleName)
  {
    Node childNode = parentNode.getFirstChild();

    // Returns the first direct child element whose node name equals tagName. Text, comments and
    // deeper descendants are skipped.
    while ((childNode != null) && ((childNode.getNodeType() != Node.ELEMENT_NODE) || (!childNode.getNodeName().equals(tagName))))
    {
      childNode = childNode.getNextSibling();
    }

    // The missing tag is only logged when a module name is given, so the two-argument form is
    // silent.
    if ((childNode == null) && (moduleName != null))
    {
      missingXmlTag(tagName, parentNode, moduleName);
    }

    return childNode;
  }

  public static Node getChildElement(Node parentNode, String tagName)
  {
    return getChildElement(parentNode, tagName, null);
  }

  public static Node getNextSiblingElement(Node node)
  {
    Node siblingNode = node.getNextSibling();

    // Skips text, comments and other non-element siblings, and returns null after the last
    // element.
    while ((siblingNode != null) && (siblingNode.getNodeType() != Node.ELEMENT_NODE))
    {
      siblingNode = siblingNode.getNextSibling();
    }

    return siblingNode;
  }

  public static Node getChildNodeOfType(Node elementNode, short nodeType)
  {
    Node node = null;
    NodeList childNodes = elementNode.getChildNodes();

    // Only direct children are searched, and the first one of the requested type wins.
    for (int i = 0; i < childNodes.getLength(); i += 1)
    {
      Node childNode = childNodes.item(i);

      if (childNode.getNodeType() == nodeType)
      {
        node = childNode;

        break;
      }
    }

    return node;
  }

  public static String getNodeValue(Node elementNode, short nodeType, String moduleName)
  {
    String text = null;
    Node node = getChildNodeOfType(elementNode, nodeType);

    if (node != null)
    {
      text = node.getNodeValue();
    }

    // Logged as an invalid tag when there is no child of that type or its value is null.
    if ((text == null) && (moduleName != null))
    {
      invalidXmlTag(elementNode, moduleName);
    }

    return text;
  }

  public static String getElementText(Node elementNode, String moduleName)
  {
    // Only the first text child is read, so text split by a comment or an entity reference returns
    // just its first part. The result is trimmed, and null stays null.
    String text = getNodeValue(elementNode, Node.TEXT_NODE, moduleName);

    return (text == null) ? text : text.trim();
  }

  public static String getElementText(Node elementNode)
  {
    return getElementText(elementNode, null);
  }

  public static String getCDATAText(Node node)
  {
    return getNodeValue(node, Node.CDATA_SECTION_NODE, null);
  }

  public static int getElementInt(Node elementNode)
  {
    String text = getElementText(elementNode);

    // Null or non-numeric text throws NumberFormatException.
    return Integer.parseInt(text);
  }

  public static boolean getElementBoolean(Node elementNode) throws ParseException
  {
    String text = getElementText(elementNode);

    return (ValueHelper.parseBoolean(text));

  }

  // The element text holds the date as milliseconds in a long
  public static Date getElementDate(Node elementNode)
  {
    String longString = getElementText(elementNode);
    // For example, the text "1000" gives one second after the epoch. Null or non-numeric text
    // throws NumberFormatException.
    return new Date(Long.parseLong(longString));
  }

  public static int parseULongID(String text) throws ParseException
  {
    return (ValueHelper.parseULongID(text));
  }

  public static int getElementULongID(Node elementNode) throws ParseException
  {
    String text = getElementText(elementNode);

    return (ValueHelper.parseULongID(text));
  }

  public static Class getElementClass(Node elementNode, ClassLoader loader, boolean logError)
  {
    Class newClass  = null;
    String className = null;

    try
    {
      Node classNameNode = elementNode.getFirstChild();

      // Only the first child is examined. If that child is a comment or an element, null is
      // returned and nothing is logged.
      if ((classNameNode != null) && (classNameNode.getNodeType() == Node.TEXT_NODE) && (classNameNode.getNodeValue() != null))
      {
        className = classNameNode.getNodeValue().trim();
        // Throwable is caught below, so both a missing class and a linkage error give null.
        // className is still null in the log entry if the failure came before it was read.
        newClass = loader.loadClass(className);
      }
    }
    catch (Throwable e)
    {
      if (logError)
      {
        Object data[] = new Object[2];

        data[0] = className;
        data[1] = elementNode.getNodeName();

        ErrorLog.logException(XmlHelper.class, "error5", data, e, true);
      }
    }

    return newClass;
  }

  public static Class getElementClass(Node elementNode, ClassLoader loader)
  {
    return getElementClass(elementNode, loader, true);
  }

  public static String getElementAttrValue(Element elementNode, String attrName, String moduleName)
  {
    String value = elementNode.getAttribute(attrName);
    // An empty value counts as absent, since DOM's getAttribute returns "" for a missing
    // attribute.
    value = ((value != null) && (value.length() != 0)) ? value : null;

    if ((value == null) && (moduleName != null))
    {
      missingAttr(attrName, elementNode, moduleName);
    }

    return value;
  }

  public static String getElementAttrValue(Element elementNode, String attrName)
  {
    return getElementAttrValue(elementNode, attrName, null);
  }

  public static boolean equalsAttrNode(Attr node1, Attr node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check Attr nodes are the same
      if (node1.getSpecified() == node2.getSpecified()
       && node1.getName().equals(node2.getName())
       && node1.getValue().equals(node2.getValue()))
      {
        // Check child nodes are the same
        if (equalsChildrenNodes(node1.getFirstChild(), node2.getFirstChild(), doSortListTags))
        {
          areEqual = true;
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two CDATASections nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsCDATASectionNode(CDATASection node1, CDATASection node2, boolean doSortListTags)
  {
    // CDATASection extends Text, so it uses the same data and child comparison.
    return equalsTextNode(node1, node2, doSortListTags);
  }

  /**
   * Compares two Comment nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsCommentNode(Comment node1, Comment node2)
  {
    return equalsCharacterDataNode(node1, node2);
  }

  /**
   * Compares two CharacterData nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsCharacterDataNode(CharacterData node1, CharacterData node2)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else
    {
      try  // The DOM may throw a DOMException for data too large to return as one string
      {
        if ((node1 != null) && (node2 != null))
        {
          // Check lengths are the same
          if (node1.getLength() == node2.getLength())
          {
            // Check data are the same
            if (node1.getData().equals(node2.getData()))
            {
              areEqual = true;
            }
          }
        }
      }
      catch (DOMException except)
      {
        // Only a string-size failure is retried in chunks; any other DOMException leaves the
        // result false.
        if (except.code == DOMException.DOMSTRING_SIZE_ERR) // The data does not fit in one string.
        {
          areEqual = true;  // assume equal until a chunk differs.

          // The chunk loop runs over node1's length. For example, 2500 characters are compared as
          // 1024, 1024 and then 452, with offsets 0, 1024 and 2048.
          int offset = 0,
              remainder = node1.getLength(),
              length = 1024;

          while (areEqual && (remainder > 0))  // compare them in chunks
          {
            if (length > remainder) // Don't try to over compare...
            {
              length = remainder;  // and make sure short strings also work.
            }

            if (!node1.substringData(offset, length).equals(node2.substringData(offset, length)))
            {
              areEqual = false;  // this chunk didn't match.
            }

            remainder -= length;
            offset += length;
          }
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two Document Fragment nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsDocumentFragmentNode(DocumentFragment node1, DocumentFragment node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check child nodes
      if (equalsChildrenNodes(node1.getFirstChild(), node2.getFirstChild(), doSortListTags))
      {
        areEqual = true;
      }
    }

    return areEqual;
  }

  /**
   * Compares two Document nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsDocumentNode(Document node1, Document node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check document type is the same
      if (equalsDocumentTypeNode(node1.getDoctype(), node2.getDoctype(), doSortListTags))
      {
        // Document Elements (first level must be the same!)
        if (equalsElementNode(node1.getDocumentElement(), node2.getDocumentElement(), doSortListTags))
        {
          areEqual = true;
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two Document Type nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsDocumentTypeNode(DocumentType node1, DocumentType node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check document type is the same
      if (node1.getName().equals(node2.getName()))
      {
        // Check entities and notations are the same
        if (equalsNamedNodeMap(node1.getEntities(), node2.getEntities(), doSortListTags)
         && equalsNamedNodeMap(node1.getNotations(), node2.getNotations(), doSortListTags))
        {
          areEqual = true;
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two Element nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsElementNode(Element node1, Element node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check element is the same
      if (node1.getTagName().equals(node2.getTagName()))
      {
        // Check attributes and child nodes are the same
        if (equalsNamedNodeMap(node1.getAttributes(), node2.getAttributes(), doSortListTags)
         && equalsChildrenNodes(node1.getFirstChild(), node2.getFirstChild(), doSortListTags))
        {
          areEqual = true;
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two Entity nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsEntityNode(Entity node1, Entity node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check system/public IDs are the same (either may be absent)
      if (Objects.equals(node1.getPublicId(), node2.getPublicId())
       && Objects.equals(node1.getSystemId(), node2.getSystemId()))
      {
        // Check notation names are the same (NDATA; absent for a parsed entity)
        if (Objects.equals(node1.getNotationName(), node2.getNotationName()))
        {
          // Check child nodes are the same (i.e. replacement text)
          if (equalsChildrenNodes(node1.getFirstChild(), node2.getFirstChild(), doSortListTags))
          {
            areEqual = true;
          }
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two Entity Reference nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsEntityReferenceNode(EntityReference node1, EntityReference node2, boolean doSortListTags)
  {
    boolean areEqual = false;
    
    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check names are the same
      if (node1.getNodeName().equals(node2.getNodeName()))
      {
        // Check child nodes are the same (i.e. actual resolved text)
        if (equalsChildrenNodes(node1.getFirstChild(), node2.getFirstChild(), doSortListTags))
        {
          areEqual = true;
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two Notation nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsNotationNode(Notation node1, Notation node2)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check system/public IDs are the same (either may be absent)
      if (Objects.equals(node1.getPublicId(), node2.getPublicId())
       && Objects.equals(node1.getSystemId(), node2.getSystemId()))
      {
        // Check node names are the same
        if (node1.getNodeName().equals(node2.getNodeName()))
        {
          areEqual = true;
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two Processing Instruction nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsProcessingInstructionNode(ProcessingInstruction node1, ProcessingInstruction node2)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check PI target and data are the same
      if (node1.getTarget().equals(node2.getTarget())
       && node1.getData().equals(node2.getData()))
      {
        areEqual = true;
      }
    }

    return areEqual;
  }

  /**
   * Compares two Text nodes for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsTextNode(Text node1, Text node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((node1 == null) && (node2 == null))
    {
      areEqual = true;
    }
    else if ((node1 != null) && (node2 != null))
    {
      // Check character data is the same
      if (equalsCharacterDataNode(node1, node2))
      {
        // Check child node is the same
        if (equalsChildrenNodes(node1.getFirstChild(), node2.getFirstChild(), doSortListTags))
        {
          areEqual = true;
        }
      }
    }

    return areEqual;
  }

  private static boolean isEqualNodeInMap(Node node, Map map, boolean doSortListTags)
  {
    boolean areEqual = false;

      // Try to find an equal node in the remaining run
      Iterator iter = map.keySet().iterator();
      while (!areEqual && iter.hasNext())
      {
        Node sameTagNode = (Node) iter.next();
        areEqual = equalsNode(sameTagNode, node, doSortListTags);
        if (areEqual)
        {
          iter.remove(); // remove it so we don't look again
        }
      }

      return areEqual;
 }


  /**
   * Compares two children nodes lists for equality.
   *
   * @param   node1   The first node.
   * @param   node2   The second node.
   *
   * @return  'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsChildrenNodes(Node node1, Node node2, boolean doSortListTags)
  {
    boolean areEqual = true;

    // Walk both sibling lists; runs of same-named siblings may be matched regardless of order
    while (areEqual && (node1 != null) && (node2 != null))
    {
      // Both next siblings are saved before comparing, because the run branch below advances node1
      // to the end of its run and the pairwise step must still move on from where each list stood.
      Node nodeNext1 = node1.getNextSibling();

      Node nodeNext2 = node2.getNextSibling();

      // A run is only gathered when sorting is enabled and the next sibling has the same node type
      // and node name as the current one; every other node is compared pairwise in document order.
      if (doSortListTags && (nodeNext1 != null) && (node1.getNodeType() == nodeNext1.getNodeType()) && node1.getNodeName().equals(nodeNext1.getNodeName()))
      {
        Map tagList1 = new HashMap(); // we will attempt to match in here

        tagList1.put(node1, node1);

// put the run of same-named node1 successors into a map keyed by the nodes themselves, since
// elements have no node value and equal values may repeat

        while ((nodeNext1 != null) && (node1.getNodeType() == nodeNext1.getNodeType()) && node1.getNodeName().equals(nodeNext1.getNodeName()))
        {
          tagList1.put(nodeNext1, nodeNext1);

          node1 = nodeNext1;
          nodeNext1 = node1.getNextSibling();
        }

// iterate down the node2 run to find nodes that are in the map
        if ((nodeNext2 != null) && (node2.getNodeType() == nodeNext2.getNodeType()) && node2.getNodeName().equals(nodeNext2.getNodeName()))
        {
            // check first node out
            areEqual = isEqualNodeInMap(node2, tagList1, doSortListTags);

            while (areEqual && (nodeNext2 != null) && (node2.getNodeType() == nodeNext2.getNodeType()) && node2.getNodeName().equals(nodeNext2.getNodeName()))
            {
            node2 = nodeNext2;
            nodeNext2 = node2.getNextSibling();

            areEqual = isEqualNodeInMap(node2, tagList1, doSortListTags);
          }
        }

// If we find them all then the map should have nothing left in it
        if (!tagList1.isEmpty()) // one or more nodes have not been matched we are false
        {
          areEqual = false;
        }
      }
      else // compare the nodes pairwise
      {
        areEqual = equalsNode(node1, node2,  doSortListTags);
      }

// Move both lists to their next node
      node1 = nodeNext1;
      node2 = nodeNext2;
    }

    // Any node left over in either list means the lists differ in length, so they are unequal even
    // if every compared pair matched.
    if ((node1 != null) || (node2 != null))
    {
      areEqual = false;
    }

    return areEqual;
  }

  /**
   * Compares two named node maps for equality.
   *
   * @param   map1   The first named node map.
   * @param   map2   The second named node map.
   *
   * @return  'true' on equality, 'false' on inequality of the maps.
   */
  public static boolean equalsNamedNodeMap(NamedNodeMap map1, NamedNodeMap map2, boolean doSortListTags)
  {
    boolean areEqual = false;

    if ((map1 == null) && (map2 == null))
    {
      areEqual = true;
    }
    else if ((map1 != null) && (map2 != null))
    {
      // Equal lengths are required because the loop only looks up map1's items in map2, so extra
      // items in map2 would otherwise go unnoticed.
      if (map1.getLength() == map2.getLength())
      {
        areEqual = true;

        for (int index = 0; areEqual && (index < map1.getLength()); index += 1)
        {
          Node item1 = map1.item(index);
          // Items are looked up by name, so attribute order does not matter. A name missing from
          // map2 gives null, and equalsNode then returns false.
          Node item2 = map2.getNamedItem(item1.getNodeName());

          areEqual = equalsNode(item1, item2, doSortListTags);
        }
      }
    }

    return areEqual;
  }

  /**
   * Compares two nodes for equality.
   *
   * @param   node1  The first node.
   * @param   node2  The second node.
   *
   * @return 'true' on equality, 'false' on inequality of the nodes.
   */
  public static boolean equalsNode(Node node1, Node node2, boolean doSortListTags)
  {
    boolean areEqual = false;

    // The types must match before dispatch, so a Text node and a CDATASection with the same data
    // are unequal.
    if ((node1 == node2) || ((node1 != null) && (node2 != null) && (node1.getNodeType() == node2.getNodeType())))
    {
      switch (node1.getNodeType())
      {
        case Node.ATTRIBUTE_NODE:
        {
          areEqual = equalsAttrNode((Attr) node1, (Attr) node2, doSortListTags);
          break;
        }
        case Node.CDATA_SECTION_NODE:
        {
          areEqual = equalsCDATASectionNode((CDATASection) node1, (CDATASection) node2, doSortListTags);
          break;
        }
        case Node.COMMENT_NODE:
        {
          areEqual = equalsCommentNode((Comment) node1, (Comment) node2);
          break;
        }
        case Node.DOCUMENT_FRAGMENT_NODE:
        {
          areEqual = equalsDocumentFragmentNode((DocumentFragment) node1, (DocumentFragment) node2, doSortListTags);
          break;
        }
        case Node.DOCUMENT_NODE:
        {
          areEqual = equalsDocumentNode((Document) node1, (Document) node2, doSortListTags);
          break;
        }
        case Node.DOCUMENT_TYPE_NODE:
        {
          areEqual = equalsDocumentTypeNode((DocumentType) node1, (DocumentType) node2, doSortListTags);
          break;
        }
        case Node.ELEMENT_NODE:
        {
          areEqual = equalsElementNode((Element) node1, (Element) node2, doSortListTags);
          break;
        }
        case Node.ENTITY_NODE:
        {
          areEqual = equalsEntityNode((Entity) node1, (Entity) node2, doSortListTags);
          break;
        }
        case Node.ENTITY_REFERENCE_NODE:
        {
          areEqual = equalsEntityReferenceNode((EntityReference) node1, (EntityReference) node2, doSortListTags);
          break;
        }
        case Node.NOTATION_NODE:
        {
          areEqual = equalsNotationNode((Notation) node1, (Notation) node2);
          break;
        }
        case Node.PROCESSING_INSTRUCTION_NODE:
        {
          areEqual = equalsProcessingInstructionNode((ProcessingInstruction) node1, (ProcessingInstruction) node2);
          break;
        }
        case Node.TEXT_NODE:
        {
          areEqual = equalsTextNode((Text) node1, (Text) node2, doSortListTags);
          break;
        }
        // Node types with no case here are logged under error2 with their numeric code and count
        // as unequal.
        default:
        {
          Object data[] = new Object[1];

          data[0] = new Integer(node1.getNodeType());

          ErrorLog.log(XmlHelper.class, "error2", data);

          areEqual = false;
        }
      }
    }

    return areEqual;
  }

  /*
    Generic routine to add an element holding a CDATA section to an existing record.
  */
  public static Element addCDATAElement(Document doc, Element entry,String nodeTagName, String text)
  {
    // The new element is appended as the last child of entry. entry must belong to doc, or the DOM
    // throws a WRONG_DOCUMENT_ERR.
    CDATASection s = doc.createCDATASection(text);
    Element node = doc.createElement(nodeTagName);
    node.appendChild(s);
    entry.appendChild(node);
    return node;
  }

  /*
    Generic routine to add an element holding a text node to an existing record.
  */
  public static Element addTextElement(Document doc, Element entry,String nodeTagName, String text)
  {
    // This works like addCDATAElement, except that characters such as '<' in the text are escaped
    // when written rather than kept in a CDATA section.
    Text t = doc.createTextNode(text);
    Element node = doc.createElement(nodeTagName);
    node.appendChild(t);
    entry.appendChild(node);
    return node;
  }

/**
   * Writes an tree of node as a valid XML string.
   *
   * @return String which holds the XML tree.
   */
  public static String writeNodeAsString(Node node, boolean stripWS)
  {
    String str = null;

    try
    {
      // Needs the Crimson DOM. Nodes of any other implementation fail this cast, and the caller
      // gets "" instead of null.
      NodeEx nodeEx = (NodeEx) node;
      StringWriter writer = new StringWriter();
      nodeEx.writeXml(new XmlWriteContext(writer));

      str = writer.toString();

      if (stripWS)
      {
        str = stripWhiteSpace(str);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace(); // Only drop out to here if there is something fundementally wrong.
    }

    return (str != null) ? str : "";
  }

/**
   * Removes each line break together with the white space that follows it.
   *
   * @return String without line breaks and line indentation
   */
  public static String stripWhiteSpace(String xmlString)
  {
    // Removes every newline together with the whitespace that follows it, including inside text
    // content. For example, "<a>\n  <b/>\n</a>" becomes "<a><b/></a>". A '\r' in front of a '\n'
    // is kept, as are any spaces in front of it.
    StringBuffer buf = new StringBuffer();

    for (int lastIndex = 0, index = 0; lastIndex < xmlString.length(); lastIndex = index)
    {
      index = xmlString.indexOf('\n', lastIndex);

      if (index < 0)
      {
        buf.append(xmlString.substring(lastIndex));

        break;
      }

      buf.append(xmlString.substring(lastIndex, index));

      // When this loop ends, index points at the first non-whitespace character or at the end of
      // the string, and the next segment starts there.
      for (++index; index < xmlString.length(); index += 1)
      {
        if (!Character.isWhitespace(xmlString.charAt(index)))
        {
          break;
        }
      }
    }

    return buf.toString();
  }

/**
   * Writes the children of a node as a valid XML string.
   *
   * @return String which holds the XML of the children.
   */
  public static String writeNodeChildrenAsString(Node node, boolean stripWS)
  {
    String str = null;

    try
    {
      NodeEx nodeEx = (NodeEx) node;
      StringWriter writer = new StringWriter();
      XmlWriteContext ctx = new XmlWriteContext(writer);
      // Writes only the children, so the node's own tag is left out.
      nodeEx.writeChildrenXml(ctx);

      str = writer.toString();

      if (stripWS)
      {
        str = stripWhiteSpace(str);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace(); // Only drop out to here if there is something fundementally wrong.
    }

    return (str != null) ? str : "";
  }

  /**
   * Writes an tree of node as a valid XML string.
   *
   * @return String which holds the XML tree.
   */
  public static String prettyPrintNodeAsString(Node node)
  {
    String str = null;

    try
    {
      NodeEx nodeEx = (NodeEx) node;
      StringWriter writer = new StringWriter();

      // Uses the Crimson context that takes a level, starting at 0. Failures are dropped without
      // any trace, and "" is returned.
      nodeEx.writeXml(new XmlWriteContext(writer, 0));

      str = writer.toString();
    }
    catch (Throwable ignore)
    {
    }

    return (str != null) ? str : "";
  }

  /**
   * Creates a Document from a string
   *
   * @return Document which is produced by the parse.
   */
  public static Document createDocumentFromString(String xmlString)
  {
    if (xmlString == null)
    {
      return null;
    }

    Document doc = null;

    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();

      // Never fetch external entities or DTDs referenced by the string
      builder.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });

      // A parse failure prints the stack trace and returns null, the same result as a null input.
      doc = builder.parse(new InputSource(new StringReader(xmlString)));
    }
    catch (Throwable e)
    {
      e.printStackTrace(); // Only drop out to here if there is something fundementally wrong.
    }

    return doc;
  }

  /**
   * Writes a Document to a writer.
   *
   * @param doc The document to write out
   * @param writer The writer to write to
   */
  public static void writeDocument(Document doc, Writer writer) throws IOException
  {
    if ((doc != null) && (writer != null))
    {
      ((XmlDocument) doc).write(writer);
    }
  }

  public static void writeDocument(Document doc, OutputStream out) throws IOException
  {
    if ((doc != null) && (out != null))
    {
      ((XmlDocument) doc).write(out);
    }
  }

  public static void writeDocument(Document doc, File file) throws FileNotFoundException, IOException
  {
    if (file != null)
    {
      OutputStream out = null;

      try
      {
        // The file is opened, and so created or truncated, before doc is checked, so a null doc
        // leaves an empty file behind.
        out = new FileOutputStream(file);

        writeDocument(doc, out);
      }
      catch (IOException e)
      {
        throw e;
      }
      finally
      {
        // The stream is closed on every path, including when writing fails.
        if (out != null)
        {
          out.close();
        }
      }
    }
  }

  public static void writeDocument(Document doc, String fileName) throws FileNotFoundException, IOException
  {
    // A null file name writes nothing and does not throw.
    if (fileName != null)
    {
      writeDocument(doc, new File(fileName));
    }
  }

  public static Node importNode(Document doc, Node node)
  {
    try
    {
      // Makes a deep copy owned by doc and leaves the source node unchanged. Any failure, such as
      // a null doc or a node type that cannot be imported, returns null.
      return doc.importNode(node, true);
    }
    catch (Throwable e)
    {
      e.printStackTrace();  // Can only happen if something fundementally wrong.
    }
    return null;
  }

}
