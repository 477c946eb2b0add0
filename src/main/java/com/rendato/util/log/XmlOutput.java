package com.rendato.util.log;

import com.rendato.util.xml.XmlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Class that formats the output and uses the PrintWriter to do the writing to 
 * the output.
 * 
 */
public class XmlOutput extends FileOutput {
	private static final char TAG_TERM_SEPARATOR = '.';

	static final String HTML_PARA_TAG = "<p>";
	
	static final String EMPTY = "";
	static final String START_TIME_TAG = "start-time";
	static final String END_TIME_TAG   = "end-time";

	static final String TITLE_TAG = "title";
	static final String LOG_TAG = "log";
	static final String LOG_ENTRY_TAG = "log-entry";
	static final String DATE_ATTR = "time";
	static final String TEXT_TAG = "text";
	static final String TAG_ATTR = "tag";
	static final String TRUE = "true";
	static final String DATA_TAG = "data";
	static final String TYPE_ATTR = "type";
    static final String THREAD_NAME_ATTR = "tn";
    static final String MOD_NAME_ATTR = "name";
	
	static final String OPEN_TAG = "<log>";
	static final String CLOSE_TAG = "</log>";
	static final String DATE_TYPE = "date";
	static final String INT_TYPE  = "int";
	static final String LONG_TYPE  = "long";
	static final String SHORT_TYPE  = "short";
	static final String DOUBLE_TYPE = "double";
	static final String FLOAT_TYPE = "float";	

	private Document document = null;
	private String startTime = null;

	/**
	 * The writer that is opened to write to the file name.
	 */
	private PrintWriter fileWriter = null;
	
	private XmlOutput() {}

	/**
	 * Constructs a XmlOutput object.  Sets up the FileWriter and the outut stream.
     *
     * @param path file path to where to put the file.
     * @param logName name of the current log.
	 */
	public XmlOutput(String path, String logName) {
		super(path, logName);
		init();
	}

	// init the writer and stuff
	private void init() {
		try {
			startTime = Long.toString(System.currentTimeMillis());
			fileName = makeFileName();
			
			FileOutputStream fileStream =
				new FileOutputStream(makeFullPath(fileName));
			fileWriter = new PrintWriter(fileStream, true);
			
			createNewDocument();
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the name of the current file. 
	 *
	 * @return name of the current file.
	 */
	@Override
	protected String makeFileName() {
		return makeFileName(startTime);
	}

	private DocumentBuilder createDocumentBuilder() {

		DocumentBuilder builder = null;
		
		try {
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}

		return builder;
	}	
	
	private void createNewDocument() throws IOException {
		// the document builder will be used to create a new XML document
		DocumentBuilder builder = createDocumentBuilder();
		if(builder != null) {
			// Create the document in which we will record the log
			document = builder.newDocument();
			
			// add the start marker
			fileWriter.println(OPEN_TAG);
			Text textNode = document.createTextNode(
				Long.toString(System.currentTimeMillis()));
			Element elemNode = document.createElement(START_TIME_TAG);
			elemNode.appendChild(textNode);
			fileWriter.println(XmlHelper.prettyPrintNodeAsString(elemNode));
		}
	}

	private void appendEndTag() throws IOException {
		if(fileWriter != null && document != null) {
			// add the end marker
			Text textNode = document.createTextNode(
				Long.toString(System.currentTimeMillis()));
			Element elemNode = document.createElement(END_TIME_TAG);
			elemNode.appendChild(textNode);
			fileWriter.println(XmlHelper.prettyPrintNodeAsString(elemNode));
			fileWriter.println(CLOSE_TAG);
		}
	}								 


	private void addData(Element entry, Object obj) {
		String data = null;
		String type = null;
		boolean isString = false;
		
		if( obj instanceof java.util.Date ) {
			type = DATE_TYPE;
			data = Long.toString(((java.util.Date) obj).getTime());
		} else if( obj instanceof Integer) {
			type = INT_TYPE;
			data = Integer.toString(((Integer) obj).intValue());
		} else if (obj instanceof Long) {
			type = LONG_TYPE;
			data = Long.toString(((Long) obj).longValue());
		} else if (obj instanceof Short) {
			type = SHORT_TYPE;
			data = Short.toString(((Short)obj).shortValue());
		} else if (obj instanceof Float) {
			type = FLOAT_TYPE;
			data = Float.toString(((Float) obj).floatValue());
		} else if (obj instanceof Double) {
			type = DOUBLE_TYPE;
			data = Double.toString(((Double) obj).doubleValue());
		} else {
			isString = true;
			data = obj.toString();
		}		

		//
		// add the element.  create cdata for strings and just data for numbers etc.
		//
		Element elem = null;
		
		if(isString)
			elem = XmlHelper.addCDATAElement(document, entry, DATA_TAG, data);
		else
			elem = XmlHelper.addTextElement(document, entry, DATA_TAG, data);
				
		if( type != null)
			elem.setAttribute(TYPE_ATTR, type);
	}


	/**
	 * Creates a new log entry.
	 * 
	 * @param name name of the module to make search for the entry easier
	 * @param text text of the log message
	 * @param xmlTagName tag of the log entry
	 * @param isTag is the message text a property tag
	 * @param data an array of Objects to format and append to the message text
	 */
	private synchronized void logEntry(String name, String text, String xmlTagName,
							    boolean isTag, Object[] data) {

		// nothing is logged without text, a document or an open writer
		if(text == null || document == null || fileWriter == null)
			return;
					
		if(xmlTagName == null || xmlTagName.length() == 0)
			xmlTagName = LOG_ENTRY_TAG;
					    
		Element entry = document.createElement(xmlTagName);
		long time = System.currentTimeMillis();
								   
		entry.setAttribute(DATE_ATTR, Long.toString(time));
		
		Element elem = XmlHelper.addCDATAElement(document, entry, TEXT_TAG, text);
				
		if(isTag)
			elem.setAttribute(TAG_ATTR, TRUE);
		
		if (logThreadName) {
			elem.setAttribute(THREAD_NAME_ATTR, Thread.currentThread().getName());		
		}

		if (name != null && name.length() > 0) {
			elem.setAttribute(MOD_NAME_ATTR, name);
		}

		//
		// add the data objects
		//
		if(data != null) {
			for(int i=0; i<data.length; i++) {
				Object obj = data[i];
				
				if(obj == null)
					obj = EMPTY;
				
				addData(entry, obj);
			}
		}

		//
		// log the entry
		//
		try {
			fileWriter.println(XmlHelper.prettyPrintNodeAsString(entry));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	String constructFullTag(String className,
			String tag) {
		String fullTag = tag;
		if (className != null && className.length() > 0) {
			StringBuffer tagBuffer = new StringBuffer();
			tagBuffer.append(className);
			tagBuffer.append(TAG_TERM_SEPARATOR);
			tagBuffer.append(tag);
			fullTag = tagBuffer.toString();
		}
		
		return fullTag;
	}
	
	/**
	 * Logs a property tag, qualified by the logging class name when given.
	 */
	private void logEntry(String name, Class loggingClass, String propertyTag,
						  String xmlTagName, Object[] data) {

		String fullTag = propertyTag;
		if (loggingClass != null) {
			fullTag = constructFullTag(loggingClass.getName(), propertyTag);
		}
		logEntry(name, fullTag, xmlTagName, true, data);
	}
	

	/**
	 * Write the message data to a one line XML tag
	 *
	 * @param moduleName name of the module to make search for the messages easier
	 * @param msg the message string
	 * @param data This is an array of data objects that will be put into the
	 * data section. This is intended to store all of the parameters
	 */
	@Override
	public void logEntry(String moduleName, String msg, Object[] data) {
		logEntry(moduleName, msg, null, false, data);
	}
	
	/**
	 * Write the message data to a one line XML tag
	 *
	 * @param moduleName name of the module to make search for the message easier
	 * @param loggingClass the Class that is doing the debug logging. A message
	 * property tag is searched for in the corresponding properties file.
	 * @param propertyTag the message's property tag
	 * @param data This is an array of objects that will be put into the data
	 * section.  This intendend to store all of the parameters
	 * 
	 */
	@Override
	public void logEntry(String moduleName, Class loggingClass, String propertyTag,
        				 Object[] data) {
		logEntry(moduleName, loggingClass, propertyTag, null, data);
	}

	
	private static Object parseType(Element dataNode) {
		Object obj = null;

		try {
			String type = dataNode.getAttribute(TYPE_ATTR);
		
			if(type != null && ! type.equals("")) {
				String text = XmlHelper.getElementText(dataNode).trim();
			
				if(type.equals(DATE_TYPE)) { // assume it's a date object
					obj = new Date(Long.parseLong(text));
				} else if (type.equals(INT_TYPE)) {
					obj = Integer.valueOf(text);
				} else if (type.equals(LONG_TYPE)) {
					obj = Long.valueOf(text);
				} else if (type.equals(SHORT_TYPE)) {
					obj = Short.valueOf(text);
				} else if (type.equals(FLOAT_TYPE)) {
					obj = Float.valueOf(text);
				} else if (type.equals(DOUBLE_TYPE)) {
					obj = Double.valueOf(text);
				}
			} else { // it's string and the default type
				obj = XmlHelper.getCDATAText(dataNode).trim();
			}
		} catch (Exception ex) {}

		if(obj == null)
			obj = new String(EMPTY); // throw in an empty object

		return obj;		
	}

	//
	// return the data in the log entry
	//
	static Object[] parseData(Node entry) {
		Object[] dataObjs = null;
		Element dataNode = (Element) XmlHelper.getChildElement(entry, DATA_TAG);
		
		// get the count
		int count=0;
		while(dataNode != null && dataNode.getNodeName().equals(DATA_TAG)) {
			count++;
			dataNode = (Element) XmlHelper.getNextSiblingElement(dataNode);
		}

		if(count > 0) {
			dataObjs = new Object[count];
			count = 0;
			dataNode = (Element) XmlHelper.getChildElement(entry, DATA_TAG);
			while(dataNode != null && dataNode.getNodeName().equals(DATA_TAG)) {
				dataObjs[count++] = parseType(dataNode);
				dataNode = (Element) XmlHelper.getNextSiblingElement(dataNode);
			}
		}

		return dataObjs;
	}


	/**
	 * Create an output for a document.
	 *
	 * @param out the PrintWriter to write to
	 * @param html sets the output to be HTML or not
	 * @param doc a Document instance to format
	 * @param locale the Locale to use for output
	 */
	private void format(PrintWriter out, boolean html, Document doc, Locale locale) {
		// create and run the formatter
		if(doc != null) {
			 
			XmlOutputFormatter formatter = new XmlOutputFormatter(doc);
			
			formatter.format(out, html, locale, false);
			
			out.flush();
		}
	}

	static Date getDateFromDoc(Document doc, String tag) {
		if(doc == null)
			return null;
	
		Date date = null;
		Element root = doc.getDocumentElement();
		Element dateNode = (Element) XmlHelper.getChildElement(root, tag);
		
		if(dateNode != null) {
			try {
				date = new Date(Long.parseLong(XmlHelper.getElementText(dateNode)));
			} catch (Throwable e) {}
		}

		return date;
	}

	/**
	 * Format the log output
	 *
	 * @param out the PrintWriter to write to
	 * @param html sets the output to be HTML or not
	 * @param locale the Locale to use for output
	 *
	 * @see LogOutput#formatOutput
	 */
	@Override
	public void formatOutput(PrintWriter out, boolean html, Locale locale, String logNameExt) {
		Date start = null;
		Date end = null;		

		String suffix = (logNameExt == null) ? startTime : logNameExt;

		try {
			start = new Date(Long.parseLong(suffix));
		} catch (Throwable e) {}
		
		// get the list of files in the directory
		LogSuffixFilter filter = new LogSuffixFilter(suffix);
		File currentDir = new File(path);
		
		String[] fileList = currentDir.list(filter);
		Document doc=null;

		//
		// format the document
		//
		if(fileList!=null && fileList.length > 0 &&
			(doc = loadXmlDocument(fileList[0])) != null) {

			end = getDateFromDoc(doc, END_TIME_TAG);
			XmlOutputFormatter.printRangeHeader(out, start, end, html, locale);
			if (html) 
				out.print(HTML_PARA_TAG);

			format(out, html, doc, locale);			
		}
	}	

    private Document loadXmlDocument(String fileName) {
		Document doc = null;

		// build the XML document
		DocumentBuilder builder = createDocumentBuilder();
		if(builder != null) {
			try {			
				String fullName = makeFullPath(fileName);
				BufferedReader in = new BufferedReader(new FileReader(fullName));
				String line = null;
				boolean gotCloseTag = false;
				StringBuffer buf = new StringBuffer();

				// read the file and note whether it already has a closing tag,
				// since a log that is still open has none
				while( (line = in.readLine()) != null) {
					if(line.indexOf(CLOSE_TAG) >= 0)
						gotCloseTag = true;
					buf.append(line);
					buf.append('\n');
				}

				// close the reader
				in.close();
			
				if(! gotCloseTag)
					buf.append(CLOSE_TAG);

				doc = XmlHelper.createDocumentFromString(buf.toString());
			} catch (Throwable ignore) {}
		}
		
		return doc;
    }

	
	/**
	 * This method clears the log file identified by <code>logNameExt</code>,
	 * When <code>logNameExt</code> is <code>null</code> this method clears the
	 * current log
	 * 
	 * @param logNameExt a String object describing which log to clear
	 */
	@Override
	public void clearLog(String logNameExt) {
		synchronized (this) { // don't operate on the same file that we're writing		
			// close the old file
			if(logNameExt == null)
				close();

			String suffix = (logNameExt == null) ? startTime : logNameExt;
		
			// get the list of files in the directory
			LogSuffixFilter filter = new LogSuffixFilter(suffix);
			File currentDir = new File(path);
		
			String[] fileList = currentDir.list(filter);
		
			//
			// delete the files
			//
			for(int i=0; fileList != null && i<fileList.length; i++) {
				File file = new File(path, fileList[i]);
				file.delete();
			}

			// if we're clearing the current log, start a new one
			if(logNameExt == null) {
				document = null;
				init();
			}		
		
		}
	}
	
	/**
     * Inform the XmlOutput class that there are no logs.  Close the current
     * log.  Reset the startTime.  Create a new log for the current date. 
     *
	 */
	@Override
	public void clearAllLogs() {

		synchronized (this) { // don't operate on the same file that we're writing
			close();
			super.clearAllLogs();
			document = null;
			init();
		}
	}

	/**
	 * This method closes the log for writing.
     * Appends the end marker and the closing tag first.
	 */ 
	@Override
	public void close() {
		if(fileWriter != null) {
			synchronized (this) {
				try {
					appendEndTag();
					fileWriter.close();
					fileWriter = null;
				} catch( Throwable e ) {
				}
			}
		}
	}
}
