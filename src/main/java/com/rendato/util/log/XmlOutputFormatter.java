/*
 * Renders a log DOM document, as written by XmlOutput, into plain text or an HTML list. The static
 * initializer registers the resource bundle that supplies the date-range header texts. format
 * walks the root's children and prints each entry's time, optional thread and module names, then
 * its message. A message marked as a property tag is looked up through ResourceManager, and any
 * data values are filled in with MessageFormat. printRangeHeader is static so XmlOutput can print
 * the header itself and then call format with printRangeHeader false.
 */
package com.rendato.util.log;

import com.rendato.util.resource.ResourceManager;
import com.rendato.util.xml.XmlHelper;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlOutputFormatter {
    static final String HTML_LIST_BTAG = "<ul>";
    static final String HTML_LIST_ETAG = "</ul>";

    static final String HTML_DATE_BTAG = "<i>";
    static final String HTML_DATE_ETAG = "</i>";

    static final String HTML_ITEM_BTAG = "<li>";
    static final String HTML_ITEM_ETAG = "</li>";

    static final String HTML_BTAG = "<h3>";
    static final String HTML_ETAG = "</h3>";

    static final String BOLD_BTAG = "<b>";
    static final String BOLD_ETAG = "</b>";

    // HTML escapes.
    static final String HTML_AMP_ESC = "&amp;"; 
    static final String HTML_LT_ESC  = "&lt;";
    static final String HTML_GT_ESC  = "&gt;";
    static final String HTML_DQ_ESC  = "&quot;";

    private Document document = null;

	static {
        // Runs once when the class loads, so the "range" and "range1" keys used by
        // printRangeHeader can be resolved.
        ResourceManager.addResourceBundle(
            "com.rendato.util.log.properties.XmlOutputFormatter"
        );
    }    

    /**
     * Set the DOM document to format.
     *
     * @param document the DOM document to extract information from
     */
    public XmlOutputFormatter(Document document) {
        this.document = document;        
    }

    // Escape '&', '"' and doubled '<' or '>' with their HTML codes.
    private String formatHTML(String message) { 
        StringBuffer buf = null;
        String escape = null;
        String sub = null;
        int lastIndex = 0;    
        int nextIndex = 0;

        // The step is nextIndex + 1 so that a doubled '<' or '>' consumes both characters. For
        // example, "a<<b & c" gives "a&lt;b &amp; c": the pair at index 1 becomes one &lt;, then
        // "b " is copied before &amp; and " c" is appended after the loop.
        for(int i = 0; i < message.length(); i = nextIndex + 1) {          
            nextIndex = i;
            char c = message.charAt(i);
            escape = null;
        
            if(c == '&') {
                escape = HTML_AMP_ESC;
            } else if(c == '<' || c == '>') {
                // A single '<' or '>' is left as it is; only a doubled one is escaped.
                if(i + 1 < message.length() && 
                        message.charAt(i + 1) == c) {
                    escape = (c == '<') ? HTML_LT_ESC : HTML_GT_ESC;
                    nextIndex = i + 1;
                }
            } else if(c == '"') {
                escape = HTML_DQ_ESC;
            }
                    
            if(escape != null) {
                if(buf == null)
                    buf = new StringBuffer();
                
                // Copies the run of plain text between the previous escape and this character, if
                // there is any.
                if(lastIndex <= i - 1) {
                    sub = message.substring(lastIndex, i);
                    buf.append(sub);
                }
            
                buf.append(escape);
            
                lastIndex = nextIndex + 1;
            }
        }
    
        if(buf != null && lastIndex < message.length()) {
            sub = message.substring(lastIndex);
            buf.append(sub);
        }
        
        // If nothing needed escaping, the original string is returned without building a copy.
        return ((buf != null) ? buf.toString() : message); 
    }	

	static void printRangeHeader(PrintWriter out, Date start, Date end, 
							     boolean html, Locale locale) {
		// With no start date, no header line is printed at all, but in HTML mode the paragraph tag
		// below is still written.
		if(start != null) {
			if(html)
				out.print(HTML_BTAG);
			
			Object[] objs = {start, end};
			
			// "range" takes both dates; "range1" is used for a log with no end marker yet, and its
			// array still carries a null second element.
			if (end != null) {
				out.println(ResourceManager.formatString(XmlOutputFormatter.class,
														 "range", objs, locale));
			} else {
				out.println(ResourceManager.formatString(XmlOutputFormatter.class, 
														 "range1", objs, locale));
			}
			
			if(html)
				out.print(HTML_ETAG);
		}
		
		if (html) {
			out.print(XmlOutput.HTML_PARA_TAG);
		}
			
	}

	/**
	 * This method creates an output for the document.
	 *
	 * @param out the PrintWriter to write to
	 * @param html sets the output to be HTML or not
	 * @param locale the Locale to use for output
	 * @param printRangeHeader print the date range at the beginning of the 
     * output optionally.
	 */
	public void format(PrintWriter out, boolean html, Locale locale, boolean printRangeHeader) {
		// One formatter and one mutable Date are reused for every entry in the loop.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
													 locale);
		Date date = new Date();
		String dateAttr = null;
		Element textNode = null;
		Element root = document.getDocumentElement();
	    
		//
		// print the date range
		//
		if(printRangeHeader) {
			Date start = XmlOutput.getDateFromDoc(document, XmlOutput.START_TIME_TAG);
			Date end = XmlOutput.getDateFromDoc(document, XmlOutput.END_TIME_TAG);
			printRangeHeader(out, start, end,  html, locale);
		}

		if(html)
			out.println(HTML_LIST_BTAG);

		// Created once with an empty pattern and reused through applyPattern. The locale is set
		// first so the number and date formats in the patterns follow it.
		MessageFormat messageFormat = new MessageFormat(XmlOutput.EMPTY);
		messageFormat.setLocale(locale);

		//
		// for each of the messages
		//
		for(Node entry = root.getFirstChild(); entry != null;
			entry = entry.getNextSibling()) {

			// Only element children that have a text child are printed; comments, whitespace and
			// start/end markers without one are passed over.
			if(entry.getNodeType() == Node.ELEMENT_NODE &&
			   (dateAttr = ((Element)entry).getAttribute(XmlOutput.DATE_ATTR)) != null &&
			   (textNode = (Element) XmlHelper.getChildElement(entry, XmlOutput.TEXT_TAG)) != null) {
				try {
					if(html) {
						out.print(HTML_ITEM_BTAG);
						out.print(HTML_DATE_BTAG);
					}

					date.setTime(Long.parseLong(dateAttr));
					
					out.print(df.format(date));
					out.print(' ');

                    Attr attr = textNode.getAttributeNode(XmlOutput.THREAD_NAME_ATTR);
                    if (attr != null) {
                        out.print('(');
                        out.print(attr.getValue());
                        out.print(')');
                        out.print(' ');
                    }

                    attr = textNode.getAttributeNode(XmlOutput.MOD_NAME_ATTR);
                    if (attr != null) {
                        out.print('(');
                        if (html) out.print(BOLD_BTAG);
                        out.print(attr.getValue());
                        if (html) out.print(BOLD_ETAG);
                        out.print(')');
                        out.print(' ');
                    }
                    
                    if (html) {
						out.print(HTML_DATE_ETAG);
					}

					out.print('-');
					out.print(' ');

					// get the text of the message					
					String text = XmlHelper.getCDATAText(textNode).trim();
					String formatStr = text;

					// is the message a property tag
					String tagAttr = textNode.getAttribute(XmlOutput.TAG_ATTR);
					// XmlOutput writes "true" here, but any non-empty value marks the text as a
					// property tag.
					boolean isTag = (tagAttr != null && !tagAttr.equals(XmlOutput.EMPTY));

					if(isTag) {
						formatStr = ResourceManager.getString(text, locale);
					}

					//
					// format the objects to the string
					//
					Object[] formatObjs = XmlOutput.parseData(entry);
					String message = formatStr;

					// With no data values, the text is printed verbatim, so braces or quotes in
					// plain messages are never read as MessageFormat syntax.
					if(formatObjs != null) {
						messageFormat.applyPattern(formatStr);
						message = messageFormat.format(formatObjs, new StringBuffer(), null).toString();
					}

					if(html) {
						// Escaping covers only the message, not the date, thread or module prefix
						// printed above.
						out.print(formatHTML(message));
						out.println(HTML_ITEM_ETAG);
					} else {
						out.println(message);
					}
				} catch (Exception ex) {}
			}
		}
		if(html)
			out.println(HTML_LIST_ETAG);
	}	
}
