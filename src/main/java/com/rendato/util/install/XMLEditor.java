/*
 * Parses an XML file or reader into a JDOM document, finds elements by slash-separated paths,
 * makes a few edits under the root, and writes the whole document back out. Both constructors
 * resolve DTDs through the shared entity resolver. The static block sets up that resolver with a
 * public-id mapping to a bundled web-app DTD and switches off its debug module. A path lookup
 * starts from a list holding only the root and, for each segment, gathers the matching children of
 * every element found so far, so the first segment names children of the root. Edits change only
 * the in-memory document until WriteFile serializes it.
 */
package com.rendato.util.install;

import com.rendato.util.log.DebugLog;
import com.rendato.util.xml.XmlEntityResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XMLEditor
{
	private String delimiter ="/";
        private Document document = null;
        private Element root_element = null;

        static {
		// Runs once when the class loads, so the mapping is registered before either constructor
		// builds a parser.
		DebugLog.setModuleState (XmlEntityResolver.DEBUG_MODULE_NAME, false);
		DebugLog.setDebugLevel (DebugLog.DEBUG_MAX_VAL);
		XmlEntityResolver.addPublicIdMapping("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN","com/rendato/util/xml/web-app_2_3.dtd");		
	};

        public XMLEditor(String filename) throws IOException, JDOMException
        {
          File xml_file = new File(filename);
	  SAXBuilder builder = new SAXBuilder();
	  builder.setEntityResolver(XmlEntityResolver.getInstance());
          document = builder.build(xml_file);
          root_element = document.getRootElement();

        }

        public XMLEditor(Reader in) throws IOException, JDOMException
        {
	  SAXBuilder builder = new SAXBuilder();
	  builder.setEntityResolver(XmlEntityResolver.getInstance());
          document = builder.build(in);
          root_element = document.getRootElement();

        }

        public Element GetChildInPathWithAttribute(String path, String name, String text)
        {
          Element current_element = null;
          List all_children = GetChildrenInPath(path);
          for (int i =0;i<all_children.size();i++)
          {
            current_element = (Element)all_children.get(i);
            // Returns the first element whose attribute equals the trimmed text; the attribute
            // value itself is not trimmed. If nothing matches, the last element examined is
            // returned, or null for an empty list.
            if (current_element.getAttributeValue(name).equals(text.trim())) break;

          }
          return current_element;


        }

        public Element GetChildInPath(String path, String text)
        {
          Element current_element = null;
          List all_children = GetChildrenInPath(path);
          for (int i =0;i<all_children.size();i++)
          {
            current_element = (Element)all_children.get(i);
            // Both sides are trimmed before comparing. As in the attribute lookup, no match
            // returns the last element examined, and an empty list returns null.
            if (current_element.getTextTrim().equals(text.trim())) break;

          }
          return current_element;

        }

        public Element GetFirstChildInPath(String path)
        {
          Element current_element = null;
          List all_children = GetChildrenInPath(path);
          if (all_children.size() >0)
            current_element = ((Element)all_children.get(0));
          else
            current_element = null;
          return current_element;

        }

        /*
        * Return all children that follow the path; the list is empty if
         * part of the path does not exist.
        */
        public List GetChildrenInPath(String path)
        {
          //break up the key by "/"
          StringTokenizer st = new StringTokenizer(path, delimiter);
          // An empty path or "/" gives zero segments, so the list holding just the root is
          // returned. For "context-param/param-name", the root's context-param children are
          // collected first, then all their param-name children. Segments are trimmed.
          int numberOfTokens = st.countTokens();
          String current_key = null;
          List current_child_list = new java.util.Vector();
          current_child_list.add(root_element);



          for (int i =0;i<numberOfTokens;i++)
          {
            current_key = st.nextToken().trim();
            current_child_list = getChildList(current_child_list, current_key);
          }
          return current_child_list;
        }

        //returns the root element
        public Element GetRoot()
        {
          return root_element;
        }

        private List getChildList(List parent_list, String name)
        {
          List all_children = new java.util.Vector();
          for (int i=0;i< parent_list.size();i++)
          {
             Element current_parent = (Element) parent_list.get(i);
             // Collects the direct children named name of each parent, in parent order and then
             // document order. An empty list propagates, so every later segment yields empty too.
             all_children.addAll(current_parent.getChildren(name));
          }
          return all_children;
        }

        //get sibling that shares same parent as matching "name"
        public Element GetSibling(Element child, String name)
        {
           Element parent = (Element) child.getParent();
           // getChild gives the first child with that name, or null if there is none.
           return parent.getChild(name);
        }

        //get sibling that shares same parent as matching "name" - assumes name is at first level of hierarchy
        public Element GetSibling(String name)
        {
           // Searches only the direct children of the root.
           return root_element.getChild(name);
        }

        //add sibling that shares same parent as matching "name" - assumes name is at first level of hierarchy
        public void AddSibling(String name, String value)
        {
           Element new_child = new Element(name);
           new_child.setText(value);
           // Appends after the existing children of the root.
           root_element.addContent(new_child);
        }

        //update sibling that shares same parent as matching "name" - assumes name is the first child level of root
        public void UpdateSibling(String name, String value)
        {
           // Updates the first root child with this name if one exists; otherwise a new one is
           // appended at the end of the root.
           Element found_child = GetSibling(name);
           if (found_child != null )
           {
              found_child.setText(value);
           }
           else
           {
              AddSibling(name, value);
           }
        }

        public void WriteElement(String x_path, String value)
        {
           String current_key = null;

        }

        public void WriteFile(String filename) throws IOException, JDOMException
        {
          File f = new File(filename);
          try (FileOutputStream fos = new FileOutputStream(f))
          {
	    XMLOutputter xml_outputter = new XMLOutputter();
            // Writes the whole document with XMLOutputter's default formatting, replacing any
            // existing file.
            xml_outputter.output(document,fos);
            fos.close();
          }
        }

        public static void main(String args[]) throws IOException, JDOMException
        {

          // Reads web.xml from the working directory. It finds the param-name element with the
          // given text, sets its sibling param-value to "1234", and writes the result to new.xml.
          XMLEditor xmledit = new XMLEditor("web.xml");

          Element my_element = xmledit.GetChildInPath("context-param/param-name",
                "com.rendato.spectrum.ecds.alarm.pcause.urlPort");
          Element sibling = xmledit.GetSibling(my_element, "param-value");
          sibling.setText("1234");
          xmledit.WriteFile("new.xml");

        }

}
